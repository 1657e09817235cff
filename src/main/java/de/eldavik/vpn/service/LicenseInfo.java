package de.eldavik.vpn.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class storing details about the license information.
 */

public class LicenseInfo {

    /**
     * Eagerly created singleton. The constructor reads the debug flag once; call refreshDebugFlag
     * to see later changes.
     */
    private static LicenseInfo instance = new LicenseInfo();

    private boolean debugEnabled = false;

    private boolean standardEdition = true;
    private boolean secureVpnClient = false;
    private boolean enterpriseClient = false;
    private boolean premiumVariant = false;
    private boolean carrierClient = false;
    private boolean exclusiveClient = false;

    private boolean partnerBrand = false;

    private int appVersionCode = 0;

    // Version info
    public int versionMajor = 0;
    public int versionMinor = 0;
    public int versionPatch = 0;
    public boolean spareFlag = false;
    public boolean extraFeature = false;

    private LicenseInfo() {
        refreshDebugFlag();
    }

    public static LicenseInfo getInstance() {
        return instance;
    }

    /**
     * Debug mode is on exactly while debugDir exists on disk, so create or delete that directory
     * to toggle it.
     */
    public void refreshDebugFlag() {
        if (VpnUtils.fileExists(VpnUtils.debugDir)) {
            debugEnabled = true;
        } else {
            debugEnabled = false;
        }
    }

    public boolean isSupported() {
        return true;
    }

    public void setVersion(int major, int minor, int patch) {
        this.versionMajor = major;
        this.versionMinor = minor;
        this.versionPatch = patch;
    }

    public void setExtraFeature(boolean extraFeature) {
        this.extraFeature = extraFeature;
    }

    // Check the package name and hash to see what kind of license/valid are we
    public void checkPackageLicense(Context context) {
        PackageInfo pInfo = null;
        String packageName = context.getPackageName();
        try {
            pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            appVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Ncp VerInfo", "Get pkg name failed");
            standardEdition = true;
            secureVpnClient = false;
            enterpriseClient = false;
            carrierClient = false;
            exclusiveClient = false;
            premiumVariant = false;
            return;
        }
        String h = sha256Hex(packageName);
        if (h.equals("")) {
            Log.e("Ncp VerInfo", "Get h failed");
            standardEdition = true;
            secureVpnClient = false;
            enterpriseClient = false;
            carrierClient = false;
            exclusiveClient = false;
            premiumVariant = false;
            partnerBrand = false;
            return;
        }
        // Map the package name hash to the edition flags
        if (h.equals("1227abaf83c5784325a95164c4b80dd9ee8a79f976be2eb51c3e94ace377f03a")) {
            standardEdition = false;
            secureVpnClient = false;
            enterpriseClient = false;
            carrierClient = false;
            exclusiveClient = false;
            premiumVariant = false;
            partnerBrand = false;

        } else if (h.equals("9ce9d2b6b78aac658a4304835f29be410985f453fa8fe0dc63d5e802cb213903")) {
            standardEdition = true;
            secureVpnClient = false;
            enterpriseClient = false;
            carrierClient = false;
            exclusiveClient = false;
            premiumVariant = false;
            partnerBrand = false;

        } else if (h.equals("c9661b9846cdd56773fa5398745b19e6c82fe124db1ce111b9c59535b2cd0180")) {
            standardEdition = false;
            secureVpnClient = true;
            enterpriseClient = false;
            carrierClient = false;
            exclusiveClient = false;
            premiumVariant = false;
            partnerBrand = false;

        } else if (h.equals("30f328da5585b19c4bd9d2f9d25ca2f897525541f6a26326a3114e83a1ee9b7a")) {
            standardEdition = true;
            secureVpnClient = true;
            enterpriseClient = false;
            carrierClient = false;
            exclusiveClient = false;
            premiumVariant = false;
            partnerBrand = false;

        } else if (h.equals("54c46aa56faa8b7d09ad7122d71abd975421ce8d9c815603983f50e33acca286")) {
            // Enterprise client
            standardEdition = false;
            secureVpnClient = false;
            enterpriseClient = true;
            carrierClient = false;
            exclusiveClient = false;
            premiumVariant = false;
            partnerBrand = false;

        } else if (h.equals("3b33f40310d2563ace0478bae31d7282f95d2b182b6b19e53fd7896e450805e1")) {
            // Carrier client
            standardEdition = false;
            secureVpnClient = false;
            enterpriseClient = true;
            carrierClient = true;
            exclusiveClient = false;
            premiumVariant = false;
            partnerBrand = false;

        } else if (h.equals("a9cd8bdd0b0eda27a4b6a5e2e40d9d1111da2fd63aade434fc5e74dce1beb82b")) {
            // Enterprise client with premium variant
            standardEdition = false;
            secureVpnClient = false;
            enterpriseClient = true;
            carrierClient = false;
            exclusiveClient = false;
            premiumVariant = true;
            partnerBrand = false;

        } else if (h.equals("d09250ef7e71d4d83f0336a8cb29eb744634303d399f2400fa436444805bbbb2")) {
            // Exclusive client
            standardEdition = false;
            secureVpnClient = false;
            enterpriseClient = true;
            carrierClient = false;
            exclusiveClient = true;
            premiumVariant = false;
            partnerBrand = false;

        } else if (h.equals("7e40b429108b8ffcca049345f17f7414377a1bc2d13820bbcccd90b0f085bccb")) {
            // Partner-branded client
            standardEdition = false;
            secureVpnClient = false;
            enterpriseClient = false;
            carrierClient = false;
            exclusiveClient = false;
            premiumVariant = false;
            partnerBrand = true;

        } else {
            standardEdition = true;
            secureVpnClient = false;
            enterpriseClient = false;
            carrierClient = false;
            exclusiveClient = false;
            premiumVariant = false;
            partnerBrand = false;

        }
    }

    /**
     * Hex is lowercase, two digits per byte, 64 characters, matching the constants compared above.
     * Returns "" if SHA-256 is unavailable. getBytes uses the platform default charset.
     */
    private String sha256Hex(String data) {
        // Compute SHA-256 hash and return as hex string
        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        digest.update(data.getBytes());
        byte messageDigest[] = digest.digest();

        // Create Hex String
        StringBuffer hexString = new StringBuffer();
        for (int i=0; i<messageDigest.length; i++) {
            String h = Integer.toHexString(0xFF & messageDigest[i]);
            while (h.length() < 2) {
                h = "0" + h;
            }
            hexString.append(h);
        }
        return hexString.toString();
    }

    /**
     * Order matters: carrier and exclusive builds also have enterpriseClient set, so they must be
     * checked before the enterprise case. A partner build falls through to "".
     */
    public String getLicenseUrl() {
        // Get a URL to the correct license terms depending on license type
        if (isCarrierBuild()) {
            return "https://eula.vendor.example/android/en/carrier_client/license_terms_carrier_client_en.pdf";

        } else if (isExclusiveBuild()) {
            return "https://eula.vendor.example/android/en/exclusive_client/license_terms_exclusive_client_en.pdf";

        } else if (isEnterpriseBuild()) {
            return "https://eula.vendor.example/android/en/enterprise_client/license_terms_enterprise_client_en.pdf";

        } else if (isSecureVpnClientBuild() || isFreeVersion()) {
            return "https://eula.vendor.example/android/en/vpn_client/license_terms_vpn_client_en.pdf";

        }
        return "";
    }

    public String getOpenSourceUrl() {
        // Get a URL to the correct open source license terms depending on license type
        if (isPartnerBuild()) {
            return "https://support.partner.example/support/downloads/?p=android-client";

        } else {
            // Identical for all other editions
            return "https://eula.vendor.example/general/en/open_source_license_terms_en.pdf";

        }
    }

    public String getPrivacyUrl() {
        // Get a URL to the correct privacy statement depending on license type
        if (isPartnerBuild()) {
            return "https://www.partner.example/privacy-policy/";
        } else {
            // Same for all other editions
            return "https://www.vendor.example/en/privacy-policy/";
        }
    }

    public boolean isLicensed() {
        // Non-short-circuit OR of booleans, with the same result as hasFullLicense.
        return secureVpnClient|enterpriseClient|partnerBrand;
    }

    /*
    * Functions to check the valid type and customize some features and strings
    */
    public boolean hasFullLicense() {
        return secureVpnClient || enterpriseClient || partnerBrand;
    }

    public boolean isNonExclusive() {
        return (secureVpnClient || enterpriseClient) && !exclusiveClient;
    }

    public boolean hasPremiumFeatures() {
        return secureVpnClient || enterpriseClient || partnerBrand;
    }

    public boolean hasVariantSupport() {
        return secureVpnClient || enterpriseClient || partnerBrand;
    }

    public boolean hasEnterpriseTerms() {
        return secureVpnClient || enterpriseClient || partnerBrand;
    }

    /**
     * A partner build counts as free here, even though it is licensed.
     */
    public boolean isFreeVersion() {
        return !secureVpnClient && !enterpriseClient;
    }

    public boolean isSecureVpnClientBuild() {
        return secureVpnClient;
    }

    public boolean isEnterpriseBuild() {
        return enterpriseClient;
    }

    public boolean isStandardEdition() {
        return standardEdition;
    }

    public boolean isPremiumVariant() {
        return premiumVariant;
    }

    public int getVersionCode() {
        return appVersionCode;
    }

    public boolean isCarrierBuild() {
        return carrierClient;
    }

    public boolean isExclusiveBuild() {
        return exclusiveClient;
    }

    public boolean isPartnerBuild() {
        return partnerBrand;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    // The exclusive edition is the Juniper build: it gets the Juniper profile defaults
    // (ncpmonlibProfileSettings), the gateway-URL entry and the configuration download
    // (MainScreenJsc); isJscBuild, isJuniperBuild and isConfigDownloadBuild name this one build.
    public boolean isJscBuild() {
        return exclusiveClient;
    }

    public boolean isJuniperBuild() {
        return exclusiveClient;
    }

    public boolean isConfigDownloadBuild() {
        return exclusiveClient;
    }

    // The configuration download build takes its profiles from the gateway, not from an import.
    public boolean hidesConfigImport() {
        return exclusiveClient;
    }

    // The configuration download build keeps the XAuth credentials entered for the download and
    // answers the engine's XAuth request with them.
    public boolean hasPresetCredentials() {
        return exclusiveClient;
    }

    // The partner-branded edition has no licence URL of its own and shows the bundled EULA.
    public boolean isOemBuild() {
        return partnerBrand;
    }

    /**
     * Takes the engine's licence data once the service is bound; null when the engine has none.
     * The edition flags stay those of checkPackageLicense: an enterprise package whose engine
     * licence is the Android premium one gets the premium layout, which only takes controls away
     * (MainScreen); nothing is granted.
     */
    public void applyLicenseInfo(ncpmonlibLicInfo ncpmonlibLicinfo) {
        if (ncpmonlibLicinfo != null && enterpriseClient && ncpmonlibLicinfo.isAndroidPremium) {
            premiumVariant = true;
        }
    }
}
