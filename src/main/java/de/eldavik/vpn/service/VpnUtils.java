/*
 * Keeps the app's file locations as static strings derived from two roots, plus stateless helpers
 * for files, logs, IPv4/IPv6 text, file-type filters, an asset parameter list, proxy settings, the
 * top activity, the device ID and bit counting. The path fields are shared mutable state: filesDir
 * and baseDirName are set through setFilesDir and setBaseDirName, which recompute every path built
 * from them, and later callers such as deleteOldLogs read logDir and fileExists is handed
 * debugDir. LicenseInfo reads debugDir when its singleton is built, so a later setFilesDir reaches
 * its debug flag only after refreshDebugFlag runs again.
 */
package de.eldavik.vpn.service;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class including common utilities.
 */
public class VpnUtils {

    public static String baseDirName = "NCP";

    /**
     * Import and export paths are relative and carry no leading root; setBaseDirName rebuilds both
     * whenever baseDirName changes.
     */
    public static String importDir = baseDirName + "/Import";
    public static String exportDir = baseDirName + "/Export";
    public static String filesDir = "/data/data/de.eldavik.vpn/files";
    public static String logDir = filesDir + "/logs";
    public static String certDir = filesDir + "/certs";
    public static String caCertDir = filesDir + "/cacerts";
    public static String rsuDataDir = filesDir + "/rsudata";
    public static String tmpDir = filesDir + "/tmp";
    public static String dbFile = filesDir + "/ncp.db";
    public static String configFile = filesDir + "/ncpphone.cfg";
    public static String configFileCnf = filesDir + "/ncpphone.cnf";
    public static String configTemplateFile = filesDir + "/ncpphone.cfg.template";
    public static String pkiConfFile = filesDir + "/ncppki.conf";
    public static String fullTraceDir = filesDir + "/fulltrace";
    public static String outImportFile = filesDir + "/outimport.ini";
    public static String debugDir = filesDir + "/ncpdebug";
    public static String clientConfFile = filesDir + "/ncpclnt.conf";

    /**
     * Recomputes every path derived from filesDir, so a new root takes effect for later reads;
     * strings already copied out by callers keep the old location.
     */
    public static void setFilesDir(String filesDirName) {
        filesDir = filesDirName;
        logDir = filesDir + "/logs";
        certDir = filesDir + "/certs";
        caCertDir = filesDir + "/cacerts";
        rsuDataDir = filesDir + "/rsudata";
        tmpDir = filesDir + "/tmp/";
        dbFile = filesDir + "/ncp.db";
        configFile = filesDir + "/ncpphone.cfg";
        configFileCnf = filesDir + "/ncpphone.cnf";
        configTemplateFile = filesDir + "/ncpphone.cfg.template";
        pkiConfFile = filesDir + "/ncppki.conf";
        fullTraceDir = filesDir + "/fulltrace";
        outImportFile = filesDir + "/outimport.ini";
        debugDir = filesDir + "/ncpdebug";
        clientConfFile = filesDir + "/ncpclnt.conf";
    }

    public static void setBaseDirName(String newBaseDirName) {
        baseDirName = newBaseDirName;
        importDir = baseDirName + "/Import";
        exportDir = baseDirName + "/Export";
    }

    /**
     * True for both read-write and read-only mounts, so a true result does not mean the storage
     * can be written.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Only a read-write mount counts; a read-only mount and every other state give false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return false;
        }
        return false;
    }

    // Checks if a file exists
    public static boolean fileExists(String fileFullname) {
        File file = new File(fileFullname);
        return file.exists();
    }

    // Deletes a file if it exists
    public static boolean deleteFile(String fileFullname) {
        // Returns true when the file is absent as well, so false means only that an existing file
        // could not be deleted.
        File file = new File(fileFullname);
        if (file.exists()) {
            if (!file.delete()) {
                Log.e("NcpUtils", "Delete file \"" + fileFullname + "\" failed");
                return false;
            }
        }
        return true;
    }

    // Copy a file and either keep or delete the target
    public static boolean copyFile(String srcFilename, String destFilename, boolean keepTarget) {
        // Deleting first is skipped when keepTarget is true, but the output stream below opens
        // without append mode in both cases, so the copy replaces any existing destination
        // content.
        Log.v("NcpUtils","Copy file \"" + srcFilename + "\" to \"" + destFilename + "\"");
        if (!keepTarget) {
            deleteFile(destFilename);
        }
        try (FileInputStream inStream = new FileInputStream(srcFilename);
             FileOutputStream outStream = new FileOutputStream(destFilename)) {
            // Copies in 1 KB chunks and writes only the bytes actually read, because the last read
            // is usually shorter than the buffer.
            byte[] buffer = new byte[1024];
            int length;
            //copy the file content in bytes
            while ((length = inStream.read(buffer)) != -1){
                outStream.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            Log.e("NcpUtils", "Copy file exception (" + e + ")");
            return false;
        }
    }

    /**
     * Accepts names that start with "ncpmon" and end in "log", ignoring case, so both
     * "NCPMON240310.LOG" and "ncpmon.backlog" pass; directories with such names pass too.
     */
    public static class LogFileFilter implements FileFilter {
        private final String[] okFileExtensions = new String[] {"log"};

        @Override
        public boolean accept(File file) {
            for (String extension : okFileExtensions) {
                if (file.getName().toLowerCase().endsWith(extension) && file.getName().toLowerCase().startsWith("ncpmon")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Deletes every ncpmon log except today's and yesterday's, for example keeping
     * ncpmon240310.log and ncpmon240309.log on 10 March 2024. Returns true if at least one file
     * was deleted; false when logDir is missing or not a directory.
     */
    public static boolean deleteOldLogs() {
        boolean ok = false;
        // Uses the same "yyMMdd" naming as currentLogFileName, in the default time zone.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMdd");
        GregorianCalendar logFileDateTime = new GregorianCalendar();
        Date now = new Date();
        String todayLogFileName = "ncpmon" + sdfDate.format(now) + ".log";
        logFileDateTime.setTime(now);
        // Calendar.add carries across month and year ends, so on 1 January 2024 yesterday's name
        // is ncpmon231231.log.
        logFileDateTime.add(Calendar.DAY_OF_YEAR, -1);
        String lastLogFileName = "ncpmon" + sdfDate.format(logFileDateTime.getTime()) + ".log";

        FileFilter filter = new LogFileFilter();
        File logDirectory = new File(VpnUtils.logDir);
        File[] logFiles = logDirectory.listFiles(filter);
        // listFiles returns null when logDir is missing, is not a directory or cannot be read.
        if (logFiles == null)
            return ok;

        for (File logFile : logFiles) {
            String logFileName = logFile.getName();
            if ((!logFileName.equals(todayLogFileName)) && (!logFileName.equals(lastLogFileName))) {
                // deleteFile also returns true for a file that disappeared after listing, so ok
                // can be set without an actual deletion.
                if (VpnUtils.deleteFile(VpnUtils.logDir + "/" + logFileName)) {
                    ok = true;
                }
            }
        }
        return ok;
    }

    public static String currentLogFileName() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMdd");
        Date now = new Date();
        return "ncpmon" + sdfDate.format(now) + ".log";
    }

    public static String intToIp(int i) {
        return ( i >> 24 & 0xFF) + "." + (i >> 16 & 0xFF) + "." + (i >> 8 & 0xFF) + "." + (i & 0xFF);
    }

    public static int ipToInt(String ipAddress) {
        String[] parts = ipAddress.split("\\.");
        if (parts.length != 4)
            return 0;
        int tempIP = 0;
        for (int i = 1; i <= 4; i++) {
            int curr_ip_part = Integer.parseInt(parts[i - 1]);
            tempIP |= (curr_ip_part & 0xff) << ((4 - i) * 8);
        }
        return tempIP;
    }

    /**
     * Sets the top iPrefix bits, so "24" gives 0xFFFFFF00 and "0" or a negative prefix gives 0;
     * non-numeric text throws NumberFormatException.
     */
    public static int prefixToNetmask(String prefix) {
        int tempNetmask = 0;
        int iPrefix = Integer.parseInt(prefix);
        for (int i = 0; i < iPrefix; i++) {
            tempNetmask |= (1 << (31 - i)); // Shift '1' to the left
        }
        return tempNetmask;
    }

    public static boolean isValidCidrV4(String addressPrefix) {
        String[] parts = addressPrefix.split("/");
        if (parts.length != 2)
            return false;
        if (!isValidIpv4(parts[0]))
            return false;
        int ipPrefix;
        try {
            ipPrefix = Integer.parseInt(parts[1]);
        } catch (NumberFormatException ex) {
            return false;
        }
        return (ipPrefix >= 0) && (ipPrefix <= 32);
    }

    public static boolean isValidIpv4(String addr) {
        String[] parts = addr.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        for (String s : parts) {
            int i;
            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return false;
            }
            if ((i < 0) || (i > 255)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidCidrV6(String addressPrefix) {
        String[] parts = addressPrefix.split("/");
        if (parts.length != 2)
            return false;
        if (!isValidIpv6(parts[0]))
            return false;
        // Rejects prefix texts longer than three characters before parsing, for example "0128",
        // even though their numeric value lies in range.
        if (parts[1].length() > 3)
            return false;
        int ipPrefix;
        try {
            ipPrefix = Integer.parseInt(parts[1]);
        } catch (NumberFormatException ex) {
            return false;
        }
        return (ipPrefix >= 0) && (ipPrefix <= 128);
    }

    /**
     * Splitting on "::" rejects an address with more than one compression, such as "1::2::3"; the
     * patterns then decide the rest.
     */
    public static boolean isValidIpv6(String addr) {
        String parts[] = addr.split("::");
        if (parts.length > 2) {
            return false;
        }
        // Address has to match either full or compressed pattern!
        return matchesIpv6Full(addr) || matchesIpv6Compressed(addr);
    }

    /**
     * Exactly eight colon-separated groups of one to four hex digits; no "::" and no embedded
     * dotted IPv4 tail.
     */
    public static boolean matchesIpv6Full(String addr) {
        String PATTERN = "^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$";
        return addr.matches(PATTERN);
    }

    /**
     * Either side of "::" may be empty, so "::" and "::1" match. The lookahead allows at most seven
     * groups beside the "::", which stands for at least one.
     */
    public static boolean matchesIpv6Compressed(String addr) {
        // For example "fe80::1" matches, with "fe80" before and "1" after the "::", while
        // "1:2:3:4:5:6:7::8", with eight groups, fails the lookahead.
        String PATTERN = "^(?=(?::*[0-9A-Fa-f]+){0,7}:*$)((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$"; // Pattern for IPv6 address in short format (with :: notation)
        return addr.matches(PATTERN);
    }

    /**
     * Matches names ending in "p12" in any case; no dot is required before the extension.
     */
    public static class P12FileFilter implements FileFilter {
        private final String[] p12FileExtensions = new String[] {"p12"};

        @Override
        public boolean accept(File file) {
            for (String extension : p12FileExtensions) {
                if (file.getName().toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Accepts names ending in crt, cer, der or pem, ignoring case and without requiring a dot.
     */
    public static class CertFileFilter implements FileFilter {
        private final String[] okFileExtensions =  new String[] {"crt", "cer", "der", "pem"};

        @Override
        public boolean accept(File file) {
            for (String extension : okFileExtensions) {
                if (file.getName().toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }
    }

    // Checks if a file extension is llslic
    public static class LlslicFileFilter implements FileFilter {
        private final String[] okFileExtensions = new String[] {"llslic"};

        @Override
        public boolean accept(File file) {
            for (String extension : okFileExtensions) {
                if (file.getName().toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Profile formats recognised for import: names ending in ini, wgx, spd or pcf, ignoring case.
     */
    public static class ProfileFileFilter implements FileFilter {
        private final String[] okFileExtensions = new String[] {"ini", "wgx", "spd", "pcf"};

        @Override
        public boolean accept(File file) {
            for (String extension : okFileExtensions) {
                if (file.getName().toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads the asset pkcparams.inf and maps each section's "text" value to its "id" value,
     * keeping file order. Sections lacking either key are skipped. A later duplicate text
     * overwrites the earlier entry. Returns null on IOException.
     */
    public static Map<String,String>loadPkcParams(Context context) {
        Map<String, String> pkcParams = new LinkedHashMap<String, String>();
        // A header is a bracketed name with optional surrounding whitespace, such as "  [Card1] ".
        Pattern sectionPattern = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");
        // The key is the text before the first '='; the value is everything after it, including
        // any further '=' signs.
        Pattern propertyPattern = Pattern.compile("\\s*([^=]*)=(.*)");
        String line = "";
        String textValue = "";
        String idValue = "";
        String section = "";
        String name = "";
        String value = "";

        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open("pkcparams.inf")))) {
            while ((line = br.readLine()) != null) {
                Matcher matcher = sectionPattern.matcher(line);
                if (matcher.matches()) {
                    section = matcher.group(1).trim();
                    // A new header closes the previous section, so its id/text pair is stored
                    // here, and both values are cleared before the new section's lines are read.
                    if (!idValue.equals("") && !textValue.equals("")) {
                        pkcParams.put(textValue, idValue);
                    }
                    idValue = "";
                    textValue = "";
                } else if (section != null) {
                    matcher = propertyPattern.matcher(line);
                    if (matcher.matches()) {
                        name = matcher.group(1).trim();
                        value = matcher.group(2).trim();
                        // When a section repeats id or text, the last value read wins.
                        if (name.equals("id")) {
                            idValue = value;
                        }
                        if (name.equals("text")) {
                            textValue = value;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The final section has no following header to close it, so its pair is stored after the
        // loop.
        if (!idValue.equals("") && !textValue.equals("")) {
            pkcParams.put(textValue, idValue);
        }
        return pkcParams;
    }

    public static String getProxyHost() {
        // Empty string when the http.proxyHost system property is not set.
        String httpProxyHost = System.getProperty("http.proxyHost");
        if (httpProxyHost == null) {
            httpProxyHost = "";
        }
        return httpProxyHost;
    }

    public static int getProxyPort() {
        // "0" stands in for an unset port; a non-numeric property value makes parseInt throw
        // NumberFormatException.
        String httpProxyPort = System.getProperty("http.proxyPort");
        if (httpProxyPort == null) {
            httpProxyPort = "0";
        }
        return Integer.parseInt(httpProxyPort);
    }

    /**
     * From Android M on, walks the app's own tasks and keeps the top activity of the last one,
     * giving null when there are none; older releases take the top activity of the first running
     * task.
     */
    public static String getTopActivityClass(Context mContext) {
        String topActivityClass = null;
        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<ActivityManager.AppTask> appTasks = mActivityManager.getAppTasks();
            for (ActivityManager.AppTask appTask : appTasks) {
                topActivityClass = appTask.getTaskInfo().topActivity.getClassName();
            }
        } else {
            List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo aInfo = runningTasks.get(0);
            topActivityClass = aInfo.topActivity.getClassName();
        }
        return topActivityClass;
    }

    // Needs android.permission.READ_PHONE_STATE !
    public static String getImei(Context context) {
        // Returns an empty string both when the ID is unavailable (null) and when the permission
        // is missing.
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
            if (imei == null) {
                imei = "";
            }
        } catch (SecurityException e) {
            Log.e("Utils", "getIMEI failed - missing permission");
            Log.e("Utils", e.getMessage());
            imei = "";
        }
        return imei;
    }

    // Count all set bits in an integer
    public static int countSetBits(int n) {
        // Counts bits in parallel: per pair, then per nibble, then per byte, then folds the byte
        // sums together; unsigned shifts make negative inputs work.
        n = n - ((n >>> 1) & 0x55555555);
        n = (n & 0x33333333) + ((n >>> 2) & 0x33333333);
        n = (n + (n >>> 4)) & 0x0F0F0F0F;
        n = n + (n >>> 8);
        n = n + (n >>> 16);
        // At most 32 bits can be set, so six bits hold the count; for example -1 gives 32 and
        // 0b1011 gives 3, the same as Integer.bitCount.
        return n & 0x0000003F;
    }
}
