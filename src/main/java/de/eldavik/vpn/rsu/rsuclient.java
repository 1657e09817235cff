/*
 * Wraps a native library for Java: the static block loads it, the constructor stores the service
 * and initializes the library, and each public method forwards to a private native method. Most
 * calls pass m_NativeHandle, so CreateRsuClientObject must succeed before them; the config-object
 * calls and the file-based license reads and writes take no handle. In the other direction, the
 * callback-style methods route logging, download prompts, credentials and message boxes to the
 * RwsrsuService, and return false when none is set.
 */
package de.eldavik.vpn.rsu;

import android.util.Log;

public class rsuclient {
    static {
        // Runs once, when the class is initialized; if the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown there and no native method here can be used.
        System.loadLibrary("rsuclientjni");
    }

    public void PrintTestMessage() {
        PrintMessage();
    }

    public rsuclient(RwsrsuService rwsrsu) {
        // Stored before Init and PrintMessage, so any callback method reached during those native
        // calls already finds the service instead of null.
        this.rwsrsu = rwsrsu;
        Init();
        PrintMessage();
        Log.w("rsuclient", "constructor");
    }

    public void rsuclientExit() {
        Exit();
    }

    /**
     * No handle is involved; the config object lives on the native side, and Java keeps no state
     * for it.
     */
    public boolean CreateRsuClientConfigObject(String path) {
        return CreateRsuClientConfigObjectJni(path);
    }

    public void DeleteRsuClientConfigObject() {
        DeleteRsuClientConfigObjectJni();
    }

    public boolean CreateRsuClientObject(int debugLevel, int checkInterval) {
        // The returned handle replaces m_NativeHandle whatever its old value; a result of 0 is the
        // only failure signal, so success means any nonzero value.
        m_NativeHandle = CreateRsuClientObjectJni(debugLevel, checkInterval);
        if (m_NativeHandle != 0)
            return true;
        return false;
    }

    public void DeleteRsuClientObject() {
        // m_NativeHandle keeps its value after this call.
        DeleteRsuClientObjectJni(m_NativeHandle);
    }

    public boolean ConnectRsuClient(String host, int port, boolean secure) {
        return ConnectRsuClientJni(m_NativeHandle, host, port, secure);
    }

    public boolean DisconnectRsuClient(boolean urgent) {
        return DisconnectRsuClientJni(m_NativeHandle, urgent);
    }

    public boolean LogonEx(String user, String password, int lastEventTime, String rsuId, rsuclientLogonExData cb, String cfgId) {
        // The callback data object goes to native code typed only as Object, so its field names
        // and types must match what the library expects.
        return LogonExJni(m_NativeHandle, user, password, lastEventTime, rsuId, cb, cfgId);
    }

    public int GetDebugLevel() {
        return GetDebugLevelJni(m_NativeHandle);
    }

    public int GetCheckInterval() {
        return GetCheckIntervalJni(m_NativeHandle);
    }

    public int GetCheckIntervalLan() {
        return GetCheckIntervalLanJni(m_NativeHandle);
    }

    public boolean SendPackageReturnMessagesFromFile() {
        return SendPackageReturnMessagesFromFileJni(m_NativeHandle);
    }

    public int GetLastErrId() {
        return GetLastErrIdJni(m_NativeHandle);
    }

    public int GetServerVersion() {
        return GetServerVersionJni(m_NativeHandle);
    }

    public boolean GetIsInitialUser() {
        return GetIsInitialUserJni(m_NativeHandle);
    }

    public int GetReqMaskLogFile() {
        return GetReqMaskLogFileJni(m_NativeHandle);
    }

    public void SetInstalledVerNr(int major, int minor, int update, int flag) {
        SetInstalledVerNrJni(m_NativeHandle, major, minor, update, flag);
    }

    public void ResetLastErrId() {
        ResetLastErrIdJni(m_NativeHandle);
    }

    public boolean UploadFile(String localFile, String downloadFile, int flag) {
        return UploadFileJni(m_NativeHandle, localFile, downloadFile, flag);
    }

    public boolean SendUploadFileFinish() {
        return SendUploadFileFinishJni(m_NativeHandle);
    }

    public boolean ClearAndCreateEmptyUpdateList(int cnt) {
        return ClearAndCreateEmptyUpdateListJni(m_NativeHandle, cnt);
    }

    public boolean AddPackageToUpdateList(int index, String packageName, String packageVersion, int flag) {
        return AddPackageToUpdateListJni(m_NativeHandle, index, packageName, packageVersion, flag);
    }

    public boolean RequestPackageFromUpdateList(int index, StringBuffer packageName, StringBuffer packageVersion) {
        // Both buffers are emptied first, so after the call they hold only what the native side
        // put in them and never leftovers from an earlier index.
        packageName.delete(0, packageName.length());
        packageVersion.delete(0, packageVersion.length());
        return RequestPackageFromUpdateListJni(m_NativeHandle, index, packageName, packageVersion);
    }

    public int RequestPackage(String targetDir, int mask, rsuclientRequestPkgRet data, boolean newRsuClient) {
        return RequestPackageJni(m_NativeHandle, targetDir, mask, data, newRsuClient);
    }

    public int RequestPackageEx(String targetDir, int mask, String pkgName, rsuclientRequestPkgRet data, boolean newRsuClient) {
        return RequestPackageExJni(m_NativeHandle, targetDir, mask, pkgName, data, newRsuClient);
    }

    public boolean RequestLicenseEp(rsuclientRequestLicEpData data) {
        // The four input fields are unpacked into separate arguments, and the same object is
        // passed whole as well; its ret-prefixed fields are the ones not sent as arguments.
        return RequestLicenseEpJni(m_NativeHandle, data.semId, data.swVerNr, data.curSerial, data.curKey, data);
    }

    public boolean WriteEpLicInfo(rsuclientRequestLicEpData data) {
        // Works on the data object alone, with no client handle, so it does not need
        // CreateRsuClientObject first.
        return WriteEpLicInfoJni(data);
    }

    public boolean ReadLlsInfo(rsuclientLlsData data) {
        return ReadLlsInfoJni(data);
    }

    public boolean WriteLlsInfo(rsuclientLlsData data, int flag) {
        return WriteLlsInfoJni(data, flag);
    }

    public boolean RequestLicense(rsuclientLlsData data) {
        // The five secrets are passed in order, llsSecret1 to llsSecret5, as the five ticket
        // arguments, followed by the whole data object.
        return RequestLicenseJni(m_NativeHandle, data.llsSecret1, data.llsSecret2, data.llsSecret3, data.llsSecret4, data.llsSecret5, data);
    }

    public boolean SendNewLicSecretOkMsg() {
        return SendNewLicSecretOkMsgJni(m_NativeHandle);
    }

    public boolean ReadProductInfo(rsuclientProductInfoData data) {
        return ReadProductInfoJni(m_NativeHandle, data);
    }

    public int WriteLicFileDataToNcpDb(String machineId, String licenseFile) {
        return WriteLicFileDataToNcpDbJni(m_NativeHandle, machineId, licenseFile);
    }

    public String GetPhonebookPath() {
        return GetPhonebookPathJni(m_NativeHandle);
    }

    public String GetRsuDataPath() {
        return GetRsuDataPathJni(m_NativeHandle);
    }

    public boolean CopyRenameRsuP12s(String oldBase, String newBase, boolean flag) {
        return CopyRenameRsuP12sJni(m_NativeHandle, oldBase, newBase, flag);
    }

    public int CfReadInt(String section, String key) {
        // Reads a value by section and key through the client handle; the Cf methods below all
        // take the same pair and all need a valid handle.
        return CfReadIntJni(m_NativeHandle, section, key);
    }

    public boolean CfWriteInt(String section, String key, int value) {
        return CfWriteIntJni(m_NativeHandle, section, key, value);
    }

    public String CfReadString(String section, String key) {
        return CfReadStringJni(m_NativeHandle, section, key);
    }

    public boolean CfWriteString(String section, String key, String value) {
        return CfWriteStringJni(m_NativeHandle, section, key, value);
    }

    public boolean CfDelValue(String section, String key) {
        return CfDelValueJni(m_NativeHandle, section, key);
    }

    public void LogFunc(int level, String message) {
        // With no service set, the message is dropped without any error.
        if (rwsrsu != null)
            rwsrsu.log(level, message);
    }

    public void ProgressFunc(int current, int total, int percent) {
        // Progress notice: only logged; the three counts are ignored, as in SwupdFunc and
        // UploadProgressFunc.
        Log.w("rsuclient Callback", "ProgressFunc");
        LogFunc(1, "rsuclient Callback: ProgressFunc not implemented");
    }

    public void SwupdFunc(int progress, int total, int percent) {
        Log.w("rsuclient Callback", "SwupdFunc");
        LogFunc(1, "rsuclient Callback: SwupdFunc not implemented");
    }

    public boolean DlNowFunc(String packageName, int fileSizeInByte) {
        Log.w("rsuclient Callback", "DlNowFunc");
        // Returns whatever the service answers; without a service the result is false.
        if (rwsrsu != null)
            return rwsrsu.askUserDownload(packageName, fileSizeInByte);
        Log.w("rsuclient Callback", "DlNowFunc: rwsrsu = null, return false");
        return false;
    }

    public boolean PasswordFunc(StringBuffer user, StringBuffer password, int pwMaxSize, int userMaxSize, int retryCount) {
        Log.w("rsuclient Callback", "PasswordFunc");
        if (rwsrsu != null)
            return rwsrsu.logonCredentials(user, password, pwMaxSize, userMaxSize, retryCount);
        Log.w("rsuclient Callback", "PasswordFunc: rwsrsu = null, return false");
        return false;
    }

    public boolean ShowMsgBoxCommandFunc(String text, String title, String buttons, String defaultButton, String icon, String language, String commandPath, String commandFile, String commandParams, String cancelCommand, int lastCommand, int flags) {
        Log.w("rsuclient Callback", "ShowMsgBoxCommandFunc");
        if (rwsrsu != null)
            return rwsrsu.showMessageBox(text, title, buttons, defaultButton, icon, language, commandPath, commandFile, commandParams, cancelCommand, lastCommand, flags);
        Log.w("rsuclient Callback", "ShowMsgBoxCommandFunc: rwsrsu = null, return false");
        return false;
    }

    public int ExecGuiCommandFunc(String commandFile, int mask) {
        Log.w("rsuclient Callback", "ExecGuiCommandFunc");
        LogFunc(1, "rsuclient Callback: ExecGuiCommandFunc not implemented (return 0)");
        // Always returns 0, whatever the command file or mask.
        return 0;
    }

    public boolean BeforeCopyFunc(String srcFile, String dstFile) {
        Log.w("rsuclient Callback", "BeforeCopyFunc");
        LogFunc(1, "rsuclient Callback: BeforeCopyFunc not implemented (return true)");
        // Always returns true, for any source and destination.
        return true;
    }

    public void UploadProgressFunc(int progress, int total) {
        Log.w("rsuclient Callback", "UploadProgressFunc");
        LogFunc(1, "rsuclient Callback: UploadProgressFunc not implemented");
    }

    private native int Exit();

    private native boolean Init();

    private native int PrintMessage();

    private native boolean CreateRsuClientConfigObjectJni(String rsucfgId);

    private native void DeleteRsuClientConfigObjectJni();

    /**
     * The long result is the handle that CreateRsuClientObject stores, with 0 meaning failure.
     */
    private native long CreateRsuClientObjectJni(int checkLastLogEvent, int forceFullUpdate);

    private native void DeleteRsuClientObjectJni(long handle);

    private native boolean ConnectRsuClientJni(long ptrRsuClient, String pszServer, int ipPort, boolean useSSL);

    private native boolean DisconnectRsuClientJni(long ptrRsuClient, boolean dlCancel);

    private native boolean LogonExJni(long ptrRsuClient, String user, String password, int mode, String additional, Object cb, String profileName);

    private native int GetDebugLevelJni(long ptrRsuClient);

    private native int GetCheckIntervalJni(long ptrRsuClient);

    private native int GetCheckIntervalLanJni(long ptrRsuClient);

    private native boolean SendPackageReturnMessagesFromFileJni(long ptrRsuClient);

    private native int GetLastErrIdJni(long ptrRsuClient);

    private native int GetServerVersionJni(long ptrRsuClient);

    private native boolean GetIsInitialUserJni(long ptrRsuClient);

    private native int GetReqMaskLogFileJni(long ptrRsuClient);

    private native void SetInstalledVerNrJni(long ptrRsuClient, int major, int minor, int update, int flag);

    private native void ResetLastErrIdJni(long ptrRsuClient);

    private native boolean UploadFileJni(long ptrRsuClient, String localFile, String downloadFile, int mask);

    private native boolean SendUploadFileFinishJni(long ptrRsuClient);

    private native boolean ClearAndCreateEmptyUpdateListJni(long ptrRsuClient, int reqId);

    private native boolean AddPackageToUpdateListJni(long ptrRsuClient, int reqId, String packageName, String packageVersion, int mask);

    private native boolean RequestPackageFromUpdateListJni(long ptrRsuClient, int reqId, Object info, Object result);

    private native int RequestPackageJni(long ptrRsuClient, String targetDir, int reqMask, Object data, boolean newRsuClient);

    private native int RequestPackageExJni(long ptrRsuClient, String targetDir, int reqMask, String pkgName, Object data, boolean newRsuClient);

    private native boolean RequestLicenseEpJni(long ptrRsuClient, String actSerial, int renew, String oldSerial, String oldKey, Object data);

    private native boolean WriteEpLicInfoJni(Object data);

    private native boolean ReadLlsInfoJni(Object data);

    private native boolean WriteLlsInfoJni(Object data, int flag);

    private native boolean RequestLicenseJni(long ptrRsuClient, String bundleTicket, String licTicket, String hardwareTicket, String genericTicket, String pwdTicket, Object data);

    private native boolean SendNewLicSecretOkMsgJni(long ptrRsuClient);

    private native boolean ReadProductInfoJni(long ptrRsuClient, Object data);

    private native int WriteLicFileDataToNcpDbJni(long ptrRsuClient, String licKey, String licSerial);

    private native String GetPhonebookPathJni(long ptrRsuClient);

    private native String GetRsuDataPathJni(long ptrRsuClient);

    private native boolean CopyRenameRsuP12sJni(long ptrRsuClient, String newName, String oldName, boolean removeOld);

    private native int CfReadIntJni(long ptrRsuClient, String group, String key);

    private native boolean CfWriteIntJni(long ptrRsuClient, String group, String key, int value);

    private native String CfReadStringJni(long ptrRsuClient, String group, String key);

    private native boolean CfWriteStringJni(long ptrRsuClient, String group, String key, String value);

    private native boolean CfDelValueJni(long ptrRsuClient, String group, String key);

    /**
     * Holds 0 until CreateRsuClientObject succeeds; wrappers pass it to native code without
     * checking it.
     */
    private long m_NativeHandle = 0;
    /**
     * Null only if the constructor was given null; every callback that uses it checks for null
     * first.
     */
    private RwsrsuService rwsrsu = null;
}
