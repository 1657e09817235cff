/*
 * Plain JUnit checks, without Robolectric, of the IPv4 and IPv6 validators, the address and
 * netmask conversions, and of deleteOldLogs when the log folder is missing, done by swapping the
 * static logDir.
 */
package de.eldavik.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The address rules that the profile editor's split-tunnel and DNS fields rest on, and the log clean-up. */
public class VpnUtilsAddressTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ipv4AndCidr() {
        assertTrue(VpnUtils.isValidIpv4("192.168.0.255"));
        // 256 exceeds the 0 to 255 range of an octet.
        assertFalse(VpnUtils.isValidIpv4("1.2.3.256"));
        assertFalse(VpnUtils.isValidIpv4("1.2.3"));
        assertFalse(VpnUtils.isValidIpv4("1.2.x.4"));
        assertTrue(VpnUtils.isValidCidrV4("10.0.0.0/8"));
        // 33 exceeds the 32 bits of an IPv4 address, and a prefix is required.
        assertFalse(VpnUtils.isValidCidrV4("10.0.0.0/33"));
        assertFalse(VpnUtils.isValidCidrV4("10.0.0.0"));
    }

    @Test
    public void ipv6AndCidr() {
        assertTrue(VpnUtils.isValidIpv6("fe80::1"));
        assertTrue(VpnUtils.isValidIpv6("2001:db8:0:0:0:0:0:1"));
        // Two "::" runs make the address ambiguous.
        assertFalse(VpnUtils.isValidIpv6("1::2::3"));
        assertFalse(VpnUtils.isValidIpv6("2001:db8:g::1"));
        assertTrue(VpnUtils.isValidCidrV6("2001:db8::/32"));
        // 129 exceeds the 128 bits of an IPv6 address.
        assertFalse(VpnUtils.isValidCidrV6("2001:db8::/129"));
    }

    @Test
    public void conversions() {
        // The octets C0, A8, 00 and 01 are packed with the first one in the highest byte.
        assertEquals(0xC0A80001, VpnUtils.ipToInt("192.168.0.1"));
        assertEquals("192.168.0.1", VpnUtils.intToIp(0xC0A80001));
        // A malformed address yields 0 rather than an exception.
        assertEquals(0, VpnUtils.ipToInt("1.2.3"));
        // Prefix 24 gives 24 one bits followed by 8 zero bits.
        assertEquals(0xFFFFFF00, VpnUtils.prefixToNetmask("24"));
    }

    @Test
    public void deleteOldLogsWithoutLogFolder() {
        String logDir = VpnUtils.logDir;
        // The logs folder is never created, so the clean-up finds no folder; the finally block
        // restores the static field for other tests.
        VpnUtils.logDir = new File(tmp.getRoot(), "logs").getPath();
        try {
            assertFalse(VpnUtils.deleteOldLogs());
        } finally {
            VpnUtils.logDir = logDir;
        }
    }
}
