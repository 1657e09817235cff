/*
 * Hands the app managed restrictions through the RestrictionsManager shadow: a configuration text
 * plus a user certificate and a CA certificate, both Base64 encoded. When the main screen starts,
 * the configuration's profiles show up and the first becomes active. The decoded certificates are
 * written byte for byte under the files folder. A changed configuration followed by
 * ACTION_APPLICATION_RESTRICTIONS_CHANGED reloads the profile list while the screen is shown.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eldavik.vpn.TestHost;

/** A managed configuration (app restrictions) is written through the engine and the phonebook reloads. */
@RunWith(RobolectricTestRunner.class)
public class ManagedConfigurationTest
{
	@Test
	public void restrictionsReachTheEngineAndThePhonebook() throws Exception
	{
		// This class has no tearDown, so the host is closed in the finally block.
		TestHost host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		try {
			// These bytes are only compared for equality after the round trip through Base64 and
			// the file.
			byte[] userCert = {0x30, (byte) 0x82, 0x01, 0x0a, 0x02, 0x01, 0x03};
			byte[] caCert = "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n".getBytes(StandardCharsets.US_ASCII);
			Bundle restrictions = new Bundle();
			restrictions.putString("key_config_restriction", "[Managed]\ngateway=managed.example.com\n");
			// Base64 strings under these keys; the app decodes them into the files checked below.
			restrictions.putString("key_certificate_restriction", Base64.getEncoder().encodeToString(userCert));
			restrictions.putString("key_ca_certificate_restriction", Base64.getEncoder().encodeToString(caCert));
			RestrictionsManager manager = (RestrictionsManager) host.app.getSystemService(Context.RESTRICTIONS_SERVICE);
			shadowOf(manager).setApplicationRestrictions(restrictions);

			MainScreen main = host.start(MainScreen.class, null).get();
			assertEquals(List.of("Managed"), TestHost.profiles(main));
			// The only managed profile becomes the engine's active profile.
			assertEquals("Managed", host.core.getActiveUserName());
			File files = host.app.getFilesDir();
			assertArrayEquals(userCert, Files.readAllBytes(new File(files, "certs/user-certificate.p12").toPath()));
			assertArrayEquals(caCert, Files.readAllBytes(new File(files, "cacerts/ca-certificate.crt").toPath()));

			// a changed configuration while the screen is shown
			restrictions.putString("key_config_restriction", "[Managed]\ngateway=managed.example.com\n[Branch]\ngateway=branch.example.com\n");
			shadowOf(manager).setApplicationRestrictions(restrictions);
			// The broadcast makes the shown screen read the restrictions again; idle delivers it.
			host.app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
			TestHost.idle();
			// The reloaded list is sorted by name, so "Branch" comes before "Managed".
			assertEquals(List.of("Branch", "Managed"), TestHost.profiles(main));
		} finally {
			host.close();
		}
	}
}
