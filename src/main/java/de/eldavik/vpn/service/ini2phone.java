/*
 * Bridges profile import to the ini2phone JNI library, which the static initializer loads when the
 * class is first used. open obtains a native handle; compareProfiles lets the native side fill
 * ProfileComparisonResult entries for a profile file; the caller adjusts them and
 * integrateProfiles sends them back as a binary record; getConfiguration returns the resulting
 * configuration bytes with a status; close releases the handle. Logfunc passes messages on to the
 * registered LogCallback.
 */
package de.eldavik.vpn.service;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class ini2phone {
    public static class ProfileComparisonResult {
        public String  name        = ""; // Name of the profile
        public boolean alreadyExists = false; // Profile with same name already exists
        public boolean useXauth    = false;
        public String  xauthId     = "";
        public String  xauthPwd    = "";
        public boolean importProfile  = false;
        public boolean xauthIdFromIni = false; // Was already imported from the profile
        public boolean xauthPwFromIni = false; // Was already imported from the profile
    }

    public static class ProfileConfiguration {
        public int status;
        public byte[] configData;
    }

    public interface LogCallback {
        int onLog(int level, String message);
    }

    /**
     * Zero means not opened or already closed; every native call receives this value.
     */
    private long nativeHandle = 0L;
    private LogCallback logCallback = null;

    public boolean open() {
        nativeHandle = InitJni();
        return (nativeHandle != 0);
    }

    public void close() {
        // Passes the handle even when it is zero, then resets it to zero.
        ExitJni(nativeHandle);
        nativeHandle = 0;
    }

    public int compareProfiles(String profileFileName, byte[] profileData, List<ProfileComparisonResult> results) {
        return CompareProfilesJni(nativeHandle, profileFileName, profileData, results);
    }

    public int integrateProfiles(List<ProfileComparisonResult> data) {
        ByteBuffer buf = encodeProfiles(data);
        return IntegrateJni(nativeHandle, buf);
    }

    /**
     * The native code reports its status in status[0]; rc.status is 0 on success.
     */
    public ProfileConfiguration getConfiguration() {
        // A one-element array lets the native call return a status alongside the byte array.
        final int[] status = {0};
        ProfileConfiguration rc = new ProfileConfiguration();
        rc.configData = GetConfigurationJni(nativeHandle, status);
        rc.status = status[0];
        return rc;
    }

    public void setLogCallback(LogCallback lcb) {
        logCallback = lcb;
    }

    public int Logfunc(int level, String msg) {
        if (logCallback != null) {
            return logCallback.onLog(level, msg);
        } else {
            return 0;
        }
    }

    private native long InitJni();
    private native void ExitJni(long handle);
    private native int CompareProfilesJni(long handle, String nativeInifileName, byte[] nativeProfileData, List<ProfileComparisonResult> nativeStatusList);
    private native int IntegrateJni(long handle, ByteBuffer data);
    private native byte[] GetConfigurationJni(long handle, int[] status);

    /**
     * Little-endian record per profile: tag 1, a two-byte length, then tag-length-value fields: 1
     * name, 2 alreadyExists and 10 useXauth as 4-byte ints, 11 xauthId and 12 xauthPwd when not
     * null, and -1 to close the profile. A final -1 ends the list. importProfile and the FromIni
     * flags are not written. Strings use the platform default charset. More than 2048 bytes in
     * total throws BufferOverflowException.
     */
    private ByteBuffer encodeProfiles(List<ProfileComparisonResult> data) {
        // build the output profile data
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(2048);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (ProfileComparisonResult info : data) {
            byteBuffer.putShort((short) 1); // profile section
            int backpatch_len = byteBuffer.position();
            byteBuffer.putShort((short) 0); // length later backpatched
            byteBuffer.putShort((short) 1);
            byteBuffer.putShort((short) info.name.getBytes().length);
            byteBuffer.put(info.name.getBytes());
            byteBuffer.putShort((short) 2);
            byteBuffer.putShort((short) 4);
            byteBuffer.putInt(info.alreadyExists ? 1 : 0);
            byteBuffer.putShort((short) 10);
            byteBuffer.putShort((short) 4);
            byteBuffer.putInt(info.useXauth ? 1 : 0);
            if (info.xauthId != null) {
                byteBuffer.putShort((short) 11);
                byteBuffer.putShort((short) info.xauthId.getBytes().length);
                byteBuffer.put(info.xauthId.getBytes());
            }
            if (info.xauthPwd != null) {
                byteBuffer.putShort((short) 12);
                byteBuffer.putShort((short) info.xauthPwd.getBytes().length);
                byteBuffer.put(info.xauthPwd.getBytes());
            }
            byteBuffer.putShort((short) -1);
            // backpatch profile length
            byteBuffer.putShort(backpatch_len, (short) (byteBuffer.position() - (backpatch_len + 2)));
        }
        byteBuffer.putShort((short) -1);
        return byteBuffer;
    }

    static {
        System.loadLibrary("ini2phonejni");
    }  }
