/*
 * Holds one VPN profile as public fields with defaults and converts it between an Android Bundle
 * and a nested JSON document. SaveToBundle and LoadFromBundle copy every field under a fixed
 * string key, so the two key lists must stay identical for a round trip to work.
 * setValuesFromJsonKnox reads only a subset of the fields, deriving useXAuth, exchangeMode,
 * ikeIdType and pfsGroup from combinations of JSON values, and getJsonKnoxString writes that same
 * subset back using the reverse derivations. The constructor can replace the negotiation defaults
 * with the values set in setJuniperDefaultValues.
 */
package de.eldavik.vpn.service;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in public mutable fields with no locking, so callers that share one instance
 * across threads must coordinate access themselves.
 */
public class ncpmonlibProfileSettings {

    /**
     * Java runs the field initializers before this body, so when
     * LicenseInfo.getInstance().isExclusiveBuild() returns true, setJuniperDefaultValues
     * overwrites those initial values; otherwise the initializer values stay as they are.
     */
    public ncpmonlibProfileSettings(){
        if (LicenseInfo.getInstance().isExclusiveBuild())
            setJuniperDefaultValues();
    }

    /**
     * Writes every field, including password, presharedKey and dveSecret, as plain values under
     * fixed keys; a value already in the bundle under the same key is replaced. LoadFromBundle
     * must read exactly these keys back.
     */
    public void SaveToBundle(Bundle bundle) {
        bundle.putString("profileName", profileName);
        bundle.putBoolean("defaultAfterRestart", defaultAfterRestart);
        bundle.putInt("connectionMedium", connectionMedium);
        bundle.putString("gateway", gateway);
        bundle.putString("userName", userName);
        bundle.putString("password", password);
        bundle.putInt("certConfigId", certConfigId);
        bundle.putString("presharedKey", presharedKey);
        bundle.putBoolean("usePathFinder", usePathFinder);
        bundle.putInt("useXAuth", useXAuth);
        bundle.putBoolean("enableLocalAuth", enableLocalAuth);
        bundle.putInt("vpnIdSrc", vpnIdSrc);
        bundle.putInt("timeout", timeout);
        bundle.putBoolean("compression", compression);
        bundle.putInt("connectionMode", connectionMode);
        bundle.putInt("useOtpToken", useOtpToken);
        bundle.putInt("tunnelIPVersion", tunnelIPVersion);
        bundle.putInt("ikeIdType", ikeIdType);
        bundle.putString("ikeId", ikeId);
        bundle.putInt("exchangeMode", exchangeMode);
        bundle.putInt("authentication", authentication);
        bundle.putInt("addrAssignment", addrAssignment);
        bundle.putInt("addrAssignmentMask", addrAssignmentMask);
        bundle.putInt("pfsGroup", pfsGroup);
        bundle.putInt("ikeDhGroup", ikeDhGroup);
        bundle.putBoolean("addrAssignmentManualSelected", addrAssignmentManualSelected);
        bundle.putInt("ikeLifetime", ikeLifetime);
        bundle.putInt("ipsecLifetime", ipsecLifetime);
        bundle.putInt("ipsecLifetimeType", ipsecLifetimeType);
        bundle.putBoolean("enableDpd", enableDpd);
        bundle.putBoolean("useHa", useHa);
        bundle.putString("haAddr1", haAddr1);
        bundle.putString("haAddr2", haAddr2);
        bundle.putString("dveSecret", dveSecret);
        bundle.putBoolean("useLastGateway", useLastGateway);
        bundle.putBoolean("vpnAllThruTunnelIPv4", vpnAllThruTunnelIPv4);
        bundle.putInt("vpnNetwork1", vpnNetwork1);
        bundle.putInt("vpnNetwork1Mask", vpnNetwork1Mask);
        bundle.putInt("vpnNetwork2", vpnNetwork2);
        bundle.putInt("vpnNetwork2Mask", vpnNetwork2Mask);
        bundle.putInt("vpnNetwork3", vpnNetwork3);
        bundle.putInt("vpnNetwork3Mask", vpnNetwork3Mask);
        bundle.putInt("vpnNetwork4", vpnNetwork4);
        bundle.putInt("vpnNetwork4Mask", vpnNetwork4Mask);
        bundle.putInt("vpnNetwork5", vpnNetwork5);
        bundle.putInt("vpnNetwork5Mask", vpnNetwork5Mask);
        bundle.putBoolean("tunRelay", tunRelay);
        bundle.putBoolean("vpnAllThruTunnelIPv6", vpnAllThruTunnelIPv6);
        // The key is spelled "vpnNetworkIpv61" while the field is vpnNetworkIPv61; LoadFromBundle
        // uses the same key spelling, so both methods must change together.
        bundle.putString("vpnNetworkIpv61", vpnNetworkIPv61);
        bundle.putInt("vpnNetworkIpv61Mask", vpnNetworkIpv61Mask);
        bundle.putString("vpnNetworkIpv62", vpnNetworkIPv62);
        bundle.putInt("vpnNetworkIpv62Mask", vpnNetworkIpv62Mask);
        bundle.putString("vpnNetworkIpv63", vpnNetworkIPv63);
        bundle.putInt("vpnNetworkIpv63Mask", vpnNetworkIpv63Mask);
        bundle.putString("vpnNetworkIpv64", vpnNetworkIPv64);
        bundle.putInt("vpnNetworkIpv64Mask", vpnNetworkIpv64Mask);
        bundle.putString("vpnNetworkIpv65", vpnNetworkIPv65);
        bundle.putInt("vpnNetworkIpv65Mask", vpnNetworkIpv65Mask);
        bundle.putInt("semAddr1", semAddr1);
        bundle.putInt("semAddr2", semAddr2);
        bundle.putInt("dnsAddr1", dnsAddr1);
        bundle.putInt("dnsAddr2", dnsAddr2);
        bundle.putInt("locks1", locks1);
        bundle.putInt("locks2", locks2);
        bundle.putInt("locks3", locks3);
        bundle.putInt("locks4", locks4);
        bundle.putInt("locks5", locks5);
        bundle.putInt("locks6", locks6);

        bundle.putInt("knoxVpnRouteType", knoxVpnRouteType);
        bundle.putInt("knoxPhase1Mode", knoxPhase1Mode);
        bundle.putInt("knoxSplittunnelType", knoxSplittunnelType);
        bundle.putBoolean("knoxMobIkeEnabled", knoxMobIkeEnabled);
        bundle.putString("knoxConType", knoxConType);

        bundle.putInt("ipsecPolIndex", ipsecPolIndex);
        bundle.putInt("ipsecPolProtocol", ipsecPolProtocol);
        bundle.putInt("ipsecPolEncryption", ipsecPolEncryption);
        bundle.putInt("ipsecPolAuthentication", ipsecPolAuthentication);
        bundle.putInt("ipsecPolKeylen", ipsecPolKeylen);

        bundle.putInt("ikePolIndex", ikePolIndex);
        bundle.putInt("ikePolAuthentication", ikePolAuthentication);
        bundle.putInt("ikePolEncryption", ikePolEncryption);
        bundle.putInt("ikePolHash", ikePolHash);
        bundle.putInt("ikePolKeylen", ikePolKeylen);

        bundle.putInt("ikeV2PolEncryption", ikeV2PolEncryption);
        bundle.putInt("ikeV2PolRandom", ikeV2PolRandom);
        bundle.putInt("ikeV2PolAlgorithm", ikeV2PolAlgorithm);
        bundle.putInt("ikeV2PolKeylen", ikeV2PolKeylen);
    }

    /**
     * A key missing from the bundle loads as 0, false or null through the Bundle getters, not as
     * the field initializer. A bundle not produced by SaveToBundle can therefore leave String
     * fields null.
     */
    public void LoadFromBundle(Bundle bundle) {
        profileName = bundle.getString("profileName");
        defaultAfterRestart = bundle.getBoolean("defaultAfterRestart");
        connectionMedium = bundle.getInt("connectionMedium");
        gateway = bundle.getString("gateway");
        userName = bundle.getString("userName");
        password = bundle.getString("password");
        certConfigId = bundle.getInt("certConfigId");
        presharedKey = bundle.getString("presharedKey");
        usePathFinder = bundle.getBoolean("usePathFinder");
        useXAuth = bundle.getInt("useXAuth");
        enableLocalAuth = bundle.getBoolean("enableLocalAuth");
        vpnIdSrc = bundle.getInt("vpnIdSrc");
        timeout = bundle.getInt("timeout");
        compression = bundle.getBoolean("compression");
        connectionMode = bundle.getInt("connectionMode");
        useOtpToken = bundle.getInt("useOtpToken");
        tunnelIPVersion = bundle.getInt("tunnelIPVersion");
        ikeIdType = bundle.getInt("ikeIdType");
        ikeId = bundle.getString("ikeId");
        exchangeMode = bundle.getInt("exchangeMode");
        authentication = bundle.getInt("authentication");
        addrAssignment = bundle.getInt("addrAssignment");
        addrAssignmentMask = bundle.getInt("addrAssignmentMask");
        // The read order differs from SaveToBundle here, which does no harm because each value is
        // looked up by key.
        addrAssignmentManualSelected = bundle.getBoolean("addrAssignmentManualSelected");
        pfsGroup = bundle.getInt("pfsGroup");
        ikeDhGroup = bundle.getInt("ikeDhGroup");
        ikeLifetime = bundle.getInt("ikeLifetime");
        ipsecLifetime = bundle.getInt("ipsecLifetime");
        ipsecLifetimeType = bundle.getInt("ipsecLifetimeType");
        enableDpd = bundle.getBoolean("enableDpd");
        useHa = bundle.getBoolean("useHa");
        haAddr1 = bundle.getString("haAddr1");
        haAddr2 = bundle.getString("haAddr2");
        dveSecret = bundle.getString("dveSecret");
        useLastGateway = bundle.getBoolean("useLastGateway");
        vpnAllThruTunnelIPv4 = bundle.getBoolean("vpnAllThruTunnelIPv4");
        vpnNetwork1 = bundle.getInt("vpnNetwork1");
        vpnNetwork1Mask = bundle.getInt("vpnNetwork1Mask");
        vpnNetwork2 = bundle.getInt("vpnNetwork2");
        vpnNetwork2Mask = bundle.getInt("vpnNetwork2Mask");
        vpnNetwork3 = bundle.getInt("vpnNetwork3");
        vpnNetwork3Mask = bundle.getInt("vpnNetwork3Mask");
        vpnNetwork4 = bundle.getInt("vpnNetwork4");
        vpnNetwork4Mask = bundle.getInt("vpnNetwork4Mask");
        vpnNetwork5 = bundle.getInt("vpnNetwork5");
        vpnNetwork5Mask = bundle.getInt("vpnNetwork5Mask");
        tunRelay = bundle.getBoolean("tunRelay");
        vpnAllThruTunnelIPv6 = bundle.getBoolean("vpnAllThruTunnelIPv6");
        vpnNetworkIPv61 = bundle.getString("vpnNetworkIpv61");
        vpnNetworkIpv61Mask = bundle.getInt("vpnNetworkIpv61Mask");
        vpnNetworkIPv62 = bundle.getString("vpnNetworkIpv62");
        vpnNetworkIpv62Mask = bundle.getInt("vpnNetworkIpv62Mask");
        vpnNetworkIPv63 = bundle.getString("vpnNetworkIpv63");
        vpnNetworkIpv63Mask = bundle.getInt("vpnNetworkIpv63Mask");
        vpnNetworkIPv64 = bundle.getString("vpnNetworkIpv64");
        vpnNetworkIpv64Mask = bundle.getInt("vpnNetworkIpv64Mask");
        vpnNetworkIPv65 = bundle.getString("vpnNetworkIpv65");
        vpnNetworkIpv65Mask = bundle.getInt("vpnNetworkIpv65Mask");
        semAddr1 = bundle.getInt("semAddr1");
        semAddr2 = bundle.getInt("semAddr2");
        dnsAddr1 = bundle.getInt("dnsAddr1");
        dnsAddr2 = bundle.getInt("dnsAddr2");
        locks1 = bundle.getInt("locks1");
        locks2 = bundle.getInt("locks2");
        locks3 = bundle.getInt("locks3");
        locks4 = bundle.getInt("locks4");
        locks5 = bundle.getInt("locks5");
        locks6 = bundle.getInt("locks6");

        knoxVpnRouteType = bundle.getInt("knoxVpnRouteType");
        knoxPhase1Mode = bundle.getInt("knoxPhase1Mode");
        knoxSplittunnelType = bundle.getInt("knoxSplittunnelType");
        knoxMobIkeEnabled = bundle.getBoolean("knoxMobIkeEnabled");
        knoxConType = bundle.getString("knoxConType");

        ipsecPolIndex = bundle.getInt("ipsecPolIndex");
        ipsecPolProtocol = bundle.getInt("ipsecPolProtocol");
        ipsecPolEncryption = bundle.getInt("ipsecPolEncryption");
        ipsecPolAuthentication = bundle.getInt("ipsecPolAuthentication");
        ipsecPolKeylen = bundle.getInt("ipsecPolKeylen");

        ikePolIndex = bundle.getInt("ikePolIndex");
        ikePolAuthentication = bundle.getInt("ikePolAuthentication");
        ikePolEncryption = bundle.getInt("ikePolEncryption");
        ikePolHash = bundle.getInt("ikePolHash");
        ikePolKeylen = bundle.getInt("ikePolKeylen");

        ikeV2PolEncryption = bundle.getInt("ikeV2PolEncryption");
        ikeV2PolRandom = bundle.getInt("ikeV2PolRandom");
        ikeV2PolAlgorithm = bundle.getInt("ikeV2PolAlgorithm");
        ikeV2PolKeylen = bundle.getInt("ikeV2PolKeylen");
    }

    /**
     * Initializer defaults remain in effect until a Bundle, the JSON import or the constructor
     * overrides them. The JSON import never touches the route, address, DNS, lock or policy
     * fields, so those keep their current values across it.
     */
    public String profileName = "";
    public boolean defaultAfterRestart = false;
    public int connectionMedium = 0x08;
    public String gateway = "";
    public String userName = "";
    public String password = "";
    public int certConfigId = 0;
    public String presharedKey = "";
    public boolean usePathFinder = false;
    public int useXAuth = 0;
    public boolean enableLocalAuth = false;
    public int vpnIdSrc = 0;
    public int timeout = 0;
    public boolean compression = false;
    public int connectionMode = 0;
    public int useOtpToken = 0;
    public int tunnelIPVersion = 0;
    public int ikeIdType = 1;
    public String ikeId = "";
    /**
     * Holds either the phase-1 mode copied from JSON p1Mode or 0x22 for IKE version 2;
     * getJsonKnoxString tests for exactly 0x22 to choose between the two.
     */
    public int exchangeMode = 2;
    /**
     * authentication has no JSON key, so it always keeps this value after a JSON import.
     */
    public int authentication = 1;
    public int addrAssignment = 0;
    public int addrAssignmentMask = 0;
    public int pfsGroup = 0;
    public int ikeDhGroup = 0;
    public boolean addrAssignmentManualSelected = false;
    public int ikeLifetime = 28800;
    public int ipsecLifetime = 3600;
    public int ipsecLifetimeType = 1;
    public boolean enableDpd = true;
    public boolean useHa = false;
    public String haAddr1 = "";
    public String haAddr2 = "";
    public String dveSecret = "";
    public boolean useLastGateway = false;
    public boolean vpnAllThruTunnelIPv4 = false;
    /**
     * IPv4 networks are held as five int address/mask pairs, while the IPv6 ones below use
     * strings. Neither the Bundle code nor the JSON code validates them.
     */
    public int vpnNetwork1 = 0;
    public int vpnNetwork1Mask = 0;
    public int vpnNetwork2 = 0;
    public int vpnNetwork2Mask = 0;
    public int vpnNetwork3 = 0;
    public int vpnNetwork3Mask = 0;
    public int vpnNetwork4 = 0;
    public int vpnNetwork4Mask = 0;
    public int vpnNetwork5 = 0;
    public int vpnNetwork5Mask = 0;
    public boolean tunRelay = false;
    public boolean vpnAllThruTunnelIPv6 = false;
    public String vpnNetworkIPv61 = "::";
    public int vpnNetworkIpv61Mask = 0;
    public String vpnNetworkIPv62 = "::";
    public int vpnNetworkIpv62Mask = 0;
    public String vpnNetworkIPv63 = "::";
    public int vpnNetworkIpv63Mask = 0;
    public String vpnNetworkIPv64 = "::";
    public int vpnNetworkIpv64Mask = 0;
    public String vpnNetworkIPv65 = "::";
    public int vpnNetworkIpv65Mask = 0;
    public int semAddr1 = 0;
    public int semAddr2 = 0;
    public int dnsAddr1 = 0;
    public int dnsAddr2 = 0;
    public int locks1 = 0;
    public int locks2 = 0;
    public int locks3 = 0;
    public int locks4 = 0;
    public int locks5 = 0;
    public int locks6 = 0;

    public int knoxVpnRouteType = 0;
    public int knoxPhase1Mode = 0;
    public int knoxSplittunnelType = 0;
    public boolean knoxMobIkeEnabled = false;
    public String knoxConType = "";

    /**
     * The three policy groups that follow travel only through the Bundle; the JSON methods neither
     * read nor write them.
     */
    public int ipsecPolIndex = -1;
    public int ipsecPolProtocol = 0x03;
    public int ipsecPolEncryption = 0x0C;
    public int ipsecPolAuthentication = 0x01;
    public int ipsecPolKeylen = 128;

    public int ikePolIndex = -1;
    public int ikePolAuthentication = 0x01;
    public int ikePolEncryption = 0x07;
    public int ikePolHash = 0x01;
    public int ikePolKeylen = 128;

    public int ikeV2PolEncryption = 0x0C;
    public int ikeV2PolRandom = 0x05;
    public int ikeV2PolAlgorithm = 0x0C;
    public int ikeV2PolKeylen = 128;


    /**
     * Overwrites only the IKE and IPsec negotiation fields; the profile name, gateway,
     * credentials, routes and locks keep their current values. Calling it on an already loaded
     * profile therefore replaces only its negotiation settings.
     */
    public void setJuniperDefaultValues()
    {
        timeout = 0;
        ikeIdType = 3;
        addrAssignment = 0;
        addrAssignmentMask = 0;
        addrAssignmentManualSelected = false;
        exchangeMode = 0x22; //IKEv2
        ikeLifetime = 28800;
        ipsecLifetime = 3600; //1 hour
        ipsecLifetimeType = 1;
        addrAssignment = 0;
        addrAssignmentMask = 0;
        addrAssignmentManualSelected = false;
        pfsGroup = 19; //GROUP19
        ikeDhGroup = 19; //GROUP19

        ipsecPolIndex = -1;
        ipsecPolProtocol = 0x03; //esp
        ipsecPolEncryption = 0x14; //aes256
        ipsecPolAuthentication = 0;
        // All three key lengths become 256 here, compared with 128 in the field initializers.
        ipsecPolKeylen = 256;

        ikePolIndex = -1;
        ikePolAuthentication = 0x01;
        ikePolEncryption = 0x07; //aes256cbc
        ikePolHash = 0x04; //sha2-384
        ikePolKeylen = 256;

        ikeV2PolEncryption = 0x14; //aes256
        ikeV2PolRandom = 0x06; //dh20
        ikeV2PolAlgorithm = 0;
        ikeV2PolKeylen = 256;
    }

    /**
     * Fills fields from a JSON string rooted at "KNOX_VPN_PARAMETERS". Returns false on unparsable
     * JSON, a missing root, profile_attribute, ipsec, basic, advanced or vendor object, or an empty
     * profileName.
     * Fields assigned before a failing check keep their new values, so a false return can leave
     * the object partly updated.
     */
    public boolean setValuesFromJsonKnox(String jsonString)
    {
        // Values are first collected into locals so that useXAuth can be derived from the
        // credentials before the fields are assigned.
        JSONObject profApp  = null;
        JSONObject ipsecObj  = null;
        JSONObject basicObj  = null;
        JSONObject advancedObj  = null;
        JSONObject knoxObj  = null;
        JSONObject vendorObj  = null;

        JSONObject profileSettingsObj = null;
        int p1Mode = 0;
        int ikeVersion = 0;
        int authType = 0;
        int dhGroup = 0;
        String username = "";
        // This local shadows the password field, which is why the field is assigned through
        // this.password further down.
        String password = "";

        try {
            // Text that cannot be parsed makes this constructor throw JSONException, and the catch
            // below turns that into a false return.
            JSONObject rootObject = new JSONObject(jsonString);
            // optJSONObject returns null when the key is missing or its value is not an object, so
            // both cases take the "no config object" branch.
            profileSettingsObj = rootObject.optJSONObject("KNOX_VPN_PARAMETERS");
            if (profileSettingsObj != null) {
                profApp = profileSettingsObj.optJSONObject("profile_attribute");
                if (profApp == null)
                {
                    Log.e("NCP profile", "Error read json - no profile attributes object");
                    return false;
                }
                ipsecObj = profileSettingsObj.optJSONObject("ipsec");
                if (ipsecObj == null)
                {
                    Log.e("NCP profile", "Error read json - no ipsec object in config");
                    return false;
                }
                basicObj = ipsecObj.optJSONObject("basic");
                if (basicObj == null)
                {
                    Log.e("NCP profile", "Error read json - no ipsec basic object in config");
                    return false;
                }
                advancedObj = ipsecObj.optJSONObject("advanced");
                // The knox object is optional; when it is absent, knoxConType falls back to ""
                // further down instead of failing the import.
                knoxObj = profileSettingsObj.optJSONObject("knox");
                vendorObj = profileSettingsObj.optJSONObject("vendor");
                if (advancedObj == null || vendorObj == null)
                {
                    Log.e("NCP profile", "Error read json - no ipsec advanced or vendor object in config");
                    return false;
                }

                // The opt getters yield 0, "" or false for an absent key. Those values then
                // overwrite the fields instead of leaving the previous ones in place.
                p1Mode = basicObj.optInt("p1Mode");
                ikeVersion = basicObj.optInt("ikeVersion");
                authType = basicObj.optInt("authentication_type");
                dhGroup = basicObj.optInt("dhGroup");
                username = basicObj.optString("username");
                password = basicObj.optString("password");

                // The early returns above change no field. An empty name, however, has already
                // overwritten profileName with "" before returning false.
                profileName = profApp.optString("profileName");
                if (profileName.equals(""))
                {
                    Log.e("NCP profile", "Error read json - profile name missing");
                    return false;
                }
                gateway = profApp.optString("host");

                // Example: ikeVersion 1 copies isUserAuthEnabled as an int. ikeVersion 2 with
                // username "u" and password "p" gives 1, and with either one empty gives 0.
                if (ikeVersion == 1)
                    useXAuth = profApp.optInt("isUserAuthEnabled");
                else if (!username.equals("") && !password.equals(""))
                    useXAuth = 1;
                else
                    useXAuth = 0;

                knoxVpnRouteType = profApp.optInt("vpn_route_type");
                userName = username;
                this.password = password;
                presharedKey = basicObj.optString("psk");
                // Example: ikeVersion 2 with p1Mode 1 gives exchangeMode 0x22 and knoxPhase1Mode
                // 1. A missing ikeVersion reads as 0, so it falls to the else branch and
                // exchangeMode becomes p1Mode.
                if (ikeVersion == 2)
                  exchangeMode = 0x22;
                else
                    exchangeMode = p1Mode;
                // The raw p1Mode is kept even for version 2, because exchangeMode then holds 0x22
                // and getJsonKnoxString needs this field to write p1Mode back.
                knoxPhase1Mode = p1Mode;

                int identityType = basicObj.optInt("identity_type");
                // identity_type 0 means a default chosen from authentication_type: 2 maps to 9,
                // anything else to 1. getJsonKnoxString maps 9 (with authentication_type 2), or 1
                // with a non-empty preshared key, back to 0.
                if (identityType == 0)
                {
                    if (authType == 2)
                        ikeIdType = 9;
                    else
                        ikeIdType = 1;
                }
                else
                   ikeIdType = identityType;

                ikeId = basicObj.optString("identity");
                knoxSplittunnelType = basicObj.optInt("splitTunnelType");

                // The "pfs" and "dhGroup" values only set pfsGroup; ikeDhGroup is not changed by
                // this import.
                knoxMobIkeEnabled = advancedObj.optBoolean("mobikeEnabled");
                // With pfs on and dhGroup 0, pfsGroup becomes -1; with pfs off it becomes 0.
                // getJsonKnoxString writes "pfs" false only for 0.
                if (advancedObj.optBoolean("pfs") )
                {
                    if (dhGroup == 0)
                        pfsGroup = -1;
                    else
                        pfsGroup = dhGroup;
                }
                else
                    pfsGroup = 0;
                // A missing lifetime key sets the lifetime to 0; for example, an advanced object
                // without ike_lifetime replaces the default 28800 with 0.
                ikeLifetime = advancedObj.optInt("ike_lifetime");
                ipsecLifetime = advancedObj.optInt("ipsec_lifetime");
                enableDpd = advancedObj.optBoolean("deadPeerDetect");

                // Without a knox object, the connection type becomes "" instead of keeping its
                // previous value.
                knoxConType = (knoxObj != null) ? knoxObj.optString("connectionType") : "";

                // HA and pathfinder settings come only from vendor, which the check above
                // requires, so these reads always run against a real object.
                usePathFinder = vendorObj.optBoolean("pathfinder");
                useHa = vendorObj.optBoolean("haEnable");
                haAddr1 = vendorObj.optString("haPrimaryServer");
                haAddr2 = vendorObj.optString("haSecondaryServer");
                dveSecret = vendorObj.optString("haSecret");
                useLastGateway = vendorObj.optBoolean("haUseLastGw");

            }
            else
            {
                Log.e("NCP profile", "Error read json - no config object");
                return false;
            }

        } catch (JSONException e) {
            // Only the parse at the top can throw here, because the opt getters do not; this path
            // therefore returns false with every field unchanged.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds the inverse of setValuesFromJsonKnox; "vpn_type", "uidpid_search_enabled" and
     * "chaining_enabled" are written but never read back.
     */
    public String getJsonKnoxString()
    {
        // Leaf objects are filled in the first try block and nested in the second. A JSONException
        // in either block yields "" instead of a partial document.
        JSONObject profApp = new JSONObject();
        JSONObject basic = new JSONObject();
        JSONObject advanced = new JSONObject();
        JSONObject knoxObj = new JSONObject();
        JSONObject vendor = new JSONObject();
        try {
            profApp.put("profileName", profileName);
            profApp.put("host", gateway);

            // The type of isUserAuthEnabled depends on the mode: a boolean computed from the
            // credentials for 0x22, otherwise the int useXAuth. The reader converts it back only
            // for ikeVersion 1, where it is an int.
            if (exchangeMode == 0x22)
            {
                if (!userName.equals("") && !password.equals(""))
                    profApp.put("isUserAuthEnabled", true);
                else
                    profApp.put("isUserAuthEnabled", false);
            }
            else
                profApp.put("isUserAuthEnabled", useXAuth);
            profApp.put("vpn_type", "ipsec");
            profApp.put("vpn_route_type", knoxVpnRouteType);

            basic.put("username", userName);
            basic.put("password", password);
            basic.put("psk", presharedKey);
            // Only exchangeMode 0x22 maps to ikeVersion 2; every other value, including 0, is
            // written as version 1.
            if (exchangeMode == 0x22)
                basic.put("ikeVersion", 2);
            else
                basic.put("ikeVersion", 1);

            // For version 2, the stored knoxPhase1Mode is written, because exchangeMode no longer
            // holds the phase-1 mode.
            if (exchangeMode == 0x22)
                basic.put("p1Mode", knoxPhase1Mode);
            else
                basic.put("p1Mode", exchangeMode);
            // dhGroup comes from pfsGroup, not ikeDhGroup. A pfsGroup of -1 is written as -1, and
            // on reading back pfs is true and dhGroup is nonzero, so pfsGroup becomes -1 again.
            basic.put("dhGroup", pfsGroup);

            // Example: ikeIdType 1 with presharedKey "abc" writes identity_type 0 without
            // authentication_type; the reader then sees authType 0 and restores 1. With an empty
            // key, identity_type 1 is written and read back directly.
            if (ikeIdType == 9)
            {
                basic.put("identity_type", 0);
                basic.put("authentication_type", 2);
            }
            else if (ikeIdType == 1 && !presharedKey.equals(""))
                basic.put("identity_type", 0);
            else
                basic.put("identity_type", ikeIdType);
            basic.put("identity", ikeId);
            basic.put("splitTunnelType", knoxSplittunnelType);

            advanced.put("mobikeEnabled", knoxMobIkeEnabled);
            // Any nonzero pfsGroup, including -1, is written as pfs true.
            if (pfsGroup == 0)
                advanced.put("pfs", false);
            else
                advanced.put("pfs", true);
            advanced.put("ike_lifetime", ikeLifetime);
            advanced.put("ipsec_lifetime", ipsecLifetime);
            advanced.put("deadPeerDetect", enableDpd);

            knoxObj.put("connectionType", knoxConType);
            knoxObj.put("uidpid_search_enabled", 0);
            knoxObj.put("chaining_enabled", -1);

            vendor.put("pathfinder", usePathFinder);
            vendor.put("haEnable", useHa);
            vendor.put("haPrimaryServer", haAddr1);
            vendor.put("haSecondaryServer", haAddr2);
            vendor.put("haSecret", dveSecret);
            vendor.put("haUseLastGw", useLastGateway);
        }
        catch (JSONException e)
        {
            // Returning "" signals failure; passing it to setValuesFromJsonKnox fails the parse
            // and returns false.
            e.printStackTrace();
            return "";
        }

        // The layout produced here contains every object that setValuesFromJsonKnox requires
        // (profile_attribute, ipsec.basic, ipsec.advanced and vendor), so the output passes the
        // reader's checks whenever profileName is not empty.
        JSONObject rootObj = new JSONObject();

        JSONObject configObj = new JSONObject();
        JSONObject ipSecObj = new JSONObject();
        try {
            configObj.put("profile_attribute", profApp);

            ipSecObj.put("basic", basic);
            ipSecObj.put("advanced", advanced);
            configObj.put("ipsec", ipSecObj);

            configObj.put("knox", knoxObj);
            configObj.put("vendor", vendor);

            rootObj.put("KNOX_VPN_PARAMETERS", configObj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
        // The document is returned as a single compact string under the root key, ready to be
        // passed back to setValuesFromJsonKnox.
        return rootObj.toString();
    }
}
