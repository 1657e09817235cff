/*
 * Wraps a native VPN monitor library in Java methods and passes its events to the rest of the app
 * through the ServiceHost and broadcasts limited to this app's package. createObject must succeed
 * first: it stores the native handle in monlibHandle. Most wrappers then return false, null or
 * nothing while that handle is 0, and the rest forward it as stored. List and settings calls give
 * the native side an empty Java object to fill and return it only on success. The Set*, Show* and
 * mif32* methods turn state into notifications, broadcasts, dialogs or calls on the rwsga driver,
 * and a static lastConnectionState lets SetButtonState skip states it has already sent.
 */
package de.eldavik.vpn.service;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ncpmonlib
{
	// class members
	public StringBuffer logBuffer;
	/**
	 * Opaque value from CreateMonlibObject; 0 means there is no object, whether before
	 * createObject, after deleteObject or after a failed create.
	 */
	private long monlibHandle;
	private ServiceHost serviceHost;
	/**
	 * May be null; the mif32 wrappers then do nothing or return 0.
	 */
	private rwsga mif32Driver;
	
	public ncpmonlibGuiFlags gFlags = null;
	public ncpmonlibXAuthData xAuthData = null;
	public ncpmonlibStatisticData statData = null;
	
	/**
	 * Makes the next SetButtonState call broadcast even when the state has not changed; that call
	 * clears it again.
	 */
	public boolean forceStateUpdate = false;
	
	/**
	 * These default to a single space; username and password are copied into xAuthData when
	 * ShowXauthDialog takes the preset-credentials path.
	 */
	public String username = " ";
	public String password = " ";
	public String url = " ";
	public String trustedFingerprint = " ";
	public boolean ignoreCrlDlError = false;
	public int iLink = 0;
	
	// last state passed to SetButtonState
	static int lastConnectionState = 99;
	
	static {
		// Runs once when the class loads; if the library cannot be loaded the error surfaces then,
		// so no instance can be created and no native method below is reachable.
		System.loadLibrary("ncpmonlibjni");
	}
	
	/**
	 * Only allocates the shared data holders and the log buffer; no native object exists until
	 * createObject is called.
	 */
	public ncpmonlib(ServiceHost serviceHost, rwsga mifDriver)
	{
		this.serviceHost = serviceHost;
		this.mif32Driver = mifDriver;
		this.gFlags = new ncpmonlibGuiFlags();
		this.xAuthData = new ncpmonlibXAuthData();
		this.statData = new ncpmonlibStatisticData();
		logBuffer = new StringBuffer();
		
		Log.w("ncpmonlib", "constructor");
	}
	
	// some native calls | JNI
	// public
	
	
	public boolean initJni(){
		// Init, Exit and DeleteProfileFromCfg take no handle, so they can run before createObject
		// and after deleteObject.
		return Init();
	}
	
	public void CallTestFunction(){
		Test();
	}
	
	public boolean exitJni(){
		return Exit();
	}
	
	public boolean deleteEntryFromPhonebook(String profile, String file){
		return DeleteProfileFromCfg(profile, file);
	}
	
	public boolean createObject(int objectType, int objectFlags, boolean initFlag)
	{
		// A zero handle from the native side counts as failure and leaves the guarded wrappers
		// disabled.
		monlibHandle = CreateMonlibObject(objectType, objectFlags, initFlag);
		if(monlibHandle != 0) 
			return true; 
		else
			return false;
	}
		
	public boolean deleteObject()
	{
		// Can be called more than once: the native delete runs only for a nonzero handle, and the
		// reset to 0 makes later wrappers return early instead of passing a deleted handle. Always
		// returns true.
		if(monlibHandle != 0)
			DeleteMonlibObject(monlibHandle);
		
		monlibHandle = 0;
		
		return true;
	}
	
	public void Timer(){
		if(monlibHandle == 0)
			return;
		
		CallTimer(monlibHandle);
	}
	
	public boolean Connect(){
		// A false result here means either that there is no handle or that the native call
		// refused; callers cannot tell which.
		if(monlibHandle == 0)
			return false;
		
		return CallConnect(monlibHandle);
	}
	
	public boolean ConnectAfterLocalAuthentication(){
		if(monlibHandle == 0)
			return false;
		
		return CallConnectAfterLocalAuthentication(monlibHandle);
	}
	
	public boolean Disconnect(){
		if(monlibHandle == 0)
			return false;
		
		return CallDisconnect(monlibHandle);
	}
	
	public boolean SelectProfile(String name){
		if(monlibHandle == 0)
			return false;
		
		return CallSelectProfile(monlibHandle, name);
	}
	
	public List<String> GetProfileList(){
		if(monlibHandle == 0)
			return null;
		
		// The native call fills this list; on failure null is returned rather than a partial list,
		// so null (failure or no handle) differs from an empty list (success, no profiles).
		List<String> profileNames = new ArrayList<String>();
		if(GetProfileList(monlibHandle, profileNames))
			return profileNames;
		else
			return null;
		
	}
	
	public List<ncpmonlibProfileConfInfo> GetProfileConfList(){
		if(monlibHandle == 0)
			return null;
		
		// Same fill-or-null contract as GetProfileList, with one config entry per element.
		List<ncpmonlibProfileConfInfo> profileConf = new ArrayList<ncpmonlibProfileConfInfo>();
		if(GetProfileConfList(monlibHandle, profileConf))
			return profileConf;
		else
			return null;
	}
	
	public void Log(int level, String msg){
		if(monlibHandle == 0)
			return;
		
		CallLog(monlibHandle, level, msg);
	}
	
	public boolean EnterPin(String pin){
		if(monlibHandle == 0)
			return false;
		
		if(CallEnterPin(monlibHandle, pin))
			return true;
		else
			return false;
	}
	
	public boolean ChangePin(String oldPin, String newPin){
		if(monlibHandle == 0)
			return false;
		
		if(CallChangePin(monlibHandle, oldPin, newPin))
			return true;
		else 
			return false;
	}
	
	public void ResetPin(){
		if(monlibHandle == 0)
			return;
		
		CallResetPin(monlibHandle);
	}

	public void PinDlgClosed(int closedCode, String pin){
		if(monlibHandle == 0)
			return;
		
		CallPinDlgClosed(monlibHandle, closedCode, pin);
	}
	
	public String GetActiveUserName(){
		if(monlibHandle == 0)
			return null;
	
		return GetActiveUser(monlibHandle);
	}
	
	public String GetDownloadUrlForProfileName(String name){
		if(monlibHandle == 0)
			return null;
	
		return GetDownloadUrlForProfile(monlibHandle, name);
	}
	
	public boolean DeleteAllProfilesForUrl(String url)
	{
		// Two steps: the native call collects the names of profiles tied to url, then each is
		// removed through DeleteProfile. This method has no handle check, so the first call
		// receives monlibHandle even when it is 0, while each DeleteProfile call checks it. The
		// loop stops at the first failure, leaving earlier profiles deleted and later ones in
		// place; an empty name list returns true.
		List<String> profileNames = new ArrayList<String>();
		if(DeleteProfilesForUrl(monlibHandle, url, profileNames))
		{
			for(int i=0; i<profileNames.size(); i++)
			{
				if(!DeleteProfile(profileNames.get(i)))
				{
					return false;
				}
			}
		}
		else
			return false;
		
		return true;
	}
	
	public boolean UpdateActiveUserAndSendToService(String userName, String password){
		if(monlibHandle == 0)
			return false;
		else
			return UpdateActiveUserAndSendToServ(monlibHandle, userName, password);
	}
	
	public boolean ResetActiveUser(){
		if(monlibHandle == 0)
			return false;
		else {
			if(CallResetActiveUser(monlibHandle))
				return true;
			else
				return false;
		}	
	}
	
	// get the profile settings from phonebook
	public ncpmonlibProfileSettings GetProfileSettings(String pName){
		// Returns null for no handle, a null name, or when the native side cannot fill the new
		// settings object; otherwise it returns the filled object.
		if(monlibHandle == 0 || pName == null)
			return null;
		
		ncpmonlibProfileSettings settings = new ncpmonlibProfileSettings();
		if(GetSettingsFromProfile(monlibHandle, pName, settings)){
			return settings;
		}
		
		return null;
	}
	
	// write the profile settings to phonebook
	public boolean SaveProfileSettings(String name, ncpmonlibProfileSettings settings){
		// Null arguments are rejected before the native call, which then decides the result.
		if(monlibHandle == 0 || name == null || settings == null)
			return false;
		
		return WriteSettingsToProfile(monlibHandle, name, settings);
	}
	
	public boolean CopyProfile(String name, ncpmonlibProfileSettings settings){
		if(monlibHandle == 0 || name == null || settings == null)
			return false;
		
		// Overload resolution picks the private native method taking the long handle, so this is
		// not a recursive call; the same holds for AddNewProfile, DeleteProfile, ReloadPhonebook
		// and the later same-named wrappers.
		return CopyProfile(monlibHandle, name, settings);
	}
	
	public boolean AddNewProfile(ncpmonlibProfileSettings settings){
		if(monlibHandle == 0 || settings == null)
			return false;
		
		return AddNewProfile(monlibHandle, settings);
	}
	
	public boolean DeleteProfile(String name){
		if(monlibHandle == 0 || name == null)
			return false;
		
		return DeleteProfile(monlibHandle, name);
	}
	
	public boolean ClearSavedProfilePasswords(){
		// From here on, apart from GetLicInfo and XAuthDialogClosed, the wrappers do not check
		// monlibHandle and pass it to the native side as stored, including 0.
		return ClearAllSavedProfilePasswords(monlibHandle);
	}
	
	public List<ncpmonlibCertConfInfo> GetCertConfigInfos(){
		List<ncpmonlibCertConfInfo> certConfInfos = new ArrayList<ncpmonlibCertConfInfo>();
		// Fill-or-null again: the list is returned only when the native call reports success.
		if(GetCertConfigList(monlibHandle, certConfInfos))
			return certConfInfos;
		
		return null;
	}
	
	public int CreateNewCertConfig(String configName, String fileName){
		return CreateNewCertConfigJni(monlibHandle, configName, fileName);
	}
	
	public boolean DeleteCertConfig(int configId){
		return DeleteCertConfigJni(monlibHandle, configId);
	}
	
	/**
	 * Chooses the entry by name instead of by numeric id; each overload reaches a different native
	 * method.
	 */
	public boolean DeleteCertConfig(String configName){
		return DeleteCertConfigWithNameJni(monlibHandle, configName);
	}
	
	public boolean UpdateCertConfig(int configId, String configName, String fileName){
		return UpdateCertConfigJni(monlibHandle, configId, configName, fileName);
	}
	
	public boolean SetCertConfigForProfile(String profileName, String certConfigName)
	{
		return SetCertConfigForProfileJni(monlibHandle, profileName, certConfigName);
	}
	
	public boolean SaveCertPinToProfile(String profileName, String certPin){
		return SaveCertificatePinToProfile(monlibHandle, profileName, certPin);
	}
	
	public String GetCertPinForProfile(String profileName){
		return GetCertificatePinForProfile(monlibHandle, profileName);
	}

	public ncpmonlibLicInfo GetLicInfo(){
		if(monlibHandle == 0)
			return null;
		
		ncpmonlibLicInfo licInfo = new ncpmonlibLicInfo();
		// The new object is returned only if the native side reports that it filled it.
		if(GetLicenseInfo(monlibHandle, licInfo))
			return licInfo;
		else
			return null;
	}	
	
	public boolean XAuthDialogClosed(ncpmonlibXAuthData xauth)
	{
		if(monlibHandle == 0)
			return false;
		
		if(CallXauthDlgClosed(monlibHandle, xauth))
			return true;
		else
			return false;
	}
	
	public boolean GetLocalAuthState(String profileName){
		if(GetLocalAuthStateJni(monlibHandle, profileName))
			return true;
		else
			return false;
	}
	
	public int GetConnectionMode(String profileName)
	{
		return GetConnectionModeJni(monlibHandle, profileName);
	}
	
	public boolean ReloadPhonebook(){
		return ReloadPhonebook(monlibHandle);
	}
		
	/**
	 * Argument order here is (data, fileName); all three pass their first argument into the
	 * native fileName slot.
	 */
	public boolean WriteToPhonebook(String encryptedData, String fileName){
		// None of the three writers passes monlibHandle, so they work without a monitor object.
		return DecodeAndWriteToNcpPhonebook(encryptedData, fileName);
		
	}
	
	public boolean WriteToCertDir(String certData, String fileName){
		return DecodeAndWriteCertToImportDir(certData, fileName);
	}
	
	public boolean WriteToCaCertDir(String caCertData, String fileName){
		return DecodeAndWriteCaCertToImportDir(caCertData, fileName);
	}
	
	public boolean CheckAndReadCnfFile(){
		return CheckAndReadCnfFile(monlibHandle);
	}
	
	public void CheckRenewCert(){
		CheckRenewCert(monlibHandle);
	}
	
	public byte[] GetPhonebookData(){
		return GetPhonebookData(monlibHandle);
	}
	
	public boolean SetNewPhonebookData(byte[] phonebook, int size){
		return SetNewPhonebookData(monlibHandle, phonebook, size);
	}
	
	public List<ncpmonlibPathFinderProxyData> GetPathFinderProxyData(){
		List<ncpmonlibPathFinderProxyData> proxyData = new ArrayList<ncpmonlibPathFinderProxyData>();
		// Same pattern as GetCertConfigInfos: a filled list on success, null on failure.
		if(GetPathFinderProxySettings(monlibHandle, proxyData))
			return proxyData;
		
		return null;
	}
	
	public int GetActivePathFinderProxyIdx(){
		return GetActivePathFinderProxyIdx(monlibHandle);
	}
	
	public boolean SetActivePathFinderProxyIdx(int proxyIndex){
		return SetActivePathFinderProxyIdx(monlibHandle, proxyIndex);
	}
	
	public boolean DeleteAllPathFinderProxys(){
		return DeleteAllPathFinderProxySettings(monlibHandle);
	}
	
	public boolean AddNewPathFinderProxySetting(ncpmonlibPathFinderProxyData data){
		// data must be non-null; its getters are unpacked into separate native arguments, with the
		// port passed as a String.
		return AddPathFinderProxySetting(monlibHandle, data.getIndex(), data.getFlags(),
				data.getName(), data.getIpAddress(), data.getPort(),
				data.getUserId(), data.getPassword());
	}
	
	public ncpmonlibParamLocks GetParamLocks(){
		
		ncpmonlibParamLocks paramLocks = new ncpmonlibParamLocks();
		
		// Returns null when the native side cannot fill the lock object.
		if(!GetParamLocks(monlibHandle, paramLocks))
			return null;
		
		return paramLocks;
	}
	
	public boolean CheckUnlockParams(String userId, String password){
		return CheckUnlockParams(monlibHandle, userId, password);
	}

	public boolean CheckRwsconfMifPresent(){
		return CheckRwsconfMifPresent(monlibHandle);
	}
	
	public byte[] GetReadNcpDbBuf(){
		// Both buffer getters take no handle and return the native array as it is.
		return GetReadNcpDbBufJni();
	}
	
	public byte[] GetSendErrBuf(int size){
		return GetSendErrBufJni(size);
	}
	
	public boolean UpdateLicInfo(){
		return UpdateLicInfoJni(monlibHandle);
	}

	public String GetConfiguredProxyAddr(){
		// Address and port come from VpnUtils, not from the native library's own path-finder proxy
		// list.
		return VpnUtils.getProxyHost();
	}
	
	public int GetConfiguredProxyPort(){
		return VpnUtils.getProxyPort();
	}

	public int LicCheckKey(String keyOflic, String password){
		return CheckKey(monlibHandle, keyOflic, password);
	}
	
	public boolean LicEnterNewLicense(String key, String pw){
		return EnterNewLicense(monlibHandle, key, pw);
	}
	
	public boolean ResetLicenseFromSem(){
		return ResetLicenseFromSem(monlibHandle);
	}
	
	public boolean SendLicToDriver(int nonblocking){
		return SendLicToDriver(monlibHandle, nonblocking);
	}
	
	// internal logic
	public void SetConnectionState(int state)
	{	
		// Records the state in the ServiceHost first, then broadcasts it under CONNSTATE_VALUE;
		// setPackage limits delivery to receivers in this app's own package.
		serviceHost.setConnectState(state);
		
		Intent intent = new Intent();
		intent.setAction("de.eldavik.vpn.monservice.custom.intent.action.CONNSTATE");
		intent.putExtra("CONNSTATE_VALUE", state);
		intent.setPackage(serviceHost.getContext().getPackageName());
		serviceHost.getContext().sendBroadcast(intent);
	}
	
	public void SetGuiFlags(){
		// Carries no extras, so receivers get only the action.
		Intent intent = new Intent();
		intent.setAction("de.eldavik.vpn.monservice.custom.intent.action.GUIFLAGS");
		intent.setPackage(serviceHost.getContext().getPackageName());
		serviceHost.getContext().sendBroadcast(intent);
	}
	
	public void SetStatisticData()
	{
		// Sends two broadcasts in order, a bare STATDATA notice and then an error-text update
		// carrying statData.errorCode, so statData must be filled before this is called.
		Intent intent = new Intent();
		intent.setAction("de.eldavik.vpn.monservice.custom.intent.action.STATDATA");
		intent.setPackage(serviceHost.getContext().getPackageName());
		serviceHost.getContext().sendBroadcast(intent);
		
		// update the connection error text
		intent = new Intent();
		
		intent.setAction("de.eldavik.vpn.monservice.custom.intent.action.UPDATEERRORTXT");
		intent.putExtra("de.eldavik.vpn.monservice.custom.intent.action.UPDATEERRORTXTERRNUM", statData.errorCode);
		intent.setPackage(serviceHost.getContext().getPackageName());
		
		serviceHost.getContext().sendBroadcast(intent);
	}
	
	public void SetButtonState(int state, int isLoginOK)
	{
		// Internal codes map to a notification and a broadcast STATE value: 0 becomes 2
		// (disconnected), 1 stays 1, 2 becomes 0 (connected), and 3 and 4 stay as they are.
		// Example: SetButtonState(2, 1) after state 0 shows MONLIB_CONNECTED with the user name
		// and broadcasts STATE 0 with HASACTIVEUSER 1. Repeating the same call sends nothing
		// unless forceStateUpdate is set, and the starting value 99 matches no case, so the first
		// call with any code from 0 to 4 always gets through.
		if(lastConnectionState != state || forceStateUpdate)
		{
			forceStateUpdate = false;
			// lastConnectionState is static, so all instances share it; one instance reporting a
			// state suppresses the same state from another.
			lastConnectionState = state;
			
			Intent intent = new Intent();
			// This local hides the username field; it holds the native active user, or "" when
			// there is none, and only the pending and connected notifications use it.
			String username = GetActiveUserName();
			if(username == null)
				username = "";
			
			switch(state)
			{
				case 4:
					serviceHost.showStatusNotification(ServiceHost.MonlibState.MONLIB_LOGICAL_TUNNEL, "");
					
					intent.setAction("de.eldavik.vpn.monservice.custom.intent.action.CONNECTIONSTATE");
					intent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.STATE", 4);
					intent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.HASACTIVEUSER", isLoginOK);
					intent.setPackage(serviceHost.getContext().getPackageName());
					serviceHost.getContext().sendBroadcast(intent);
					
					break;
					
				case 0:

					serviceHost.showStatusNotification(ServiceHost.MonlibState.MONLIB_DISCONNECTED, "");
					
					intent.setAction("de.eldavik.vpn.monservice.custom.intent.action.CONNECTIONSTATE");
					// Note the swap: disconnected (0) goes out as STATE 2, while connected (2)
					// below goes out as 0.
					intent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.STATE", 2);
					intent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.HASACTIVEUSER", isLoginOK);
					intent.setPackage(serviceHost.getContext().getPackageName());
					serviceHost.getContext().sendBroadcast(intent);
					
					break;
					
				case 3:

					serviceHost.showStatusNotification(ServiceHost.MonlibState.MONLIB_EXPIRED, "");
					
					intent.setAction("de.eldavik.vpn.monservice.custom.intent.action.CONNECTIONSTATE");
					intent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.STATE", 3);
					intent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.HASACTIVEUSER", isLoginOK);
					intent.setPackage(serviceHost.getContext().getPackageName());
					serviceHost.getContext().sendBroadcast(intent);
					
					break;
					
				case 1:

					serviceHost.showStatusNotification(ServiceHost.MonlibState.MONLIB_CONNECT_PENDING, username);
					
					intent.setAction("de.eldavik.vpn.monservice.custom.intent.action.CONNECTIONSTATE");
					intent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.STATE", 1);
					intent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.HASACTIVEUSER", isLoginOK);
					intent.setPackage(serviceHost.getContext().getPackageName());
					serviceHost.getContext().sendBroadcast(intent);
					
					break;
					
				case 2:

					serviceHost.showStatusNotification(ServiceHost.MonlibState.MONLIB_CONNECTED, username);
					
					intent.setAction("de.eldavik.vpn.monservice.custom.intent.action.CONNECTIONSTATE");
					intent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.STATE", 0);
					intent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.HASACTIVEUSER", isLoginOK);
					intent.setPackage(serviceHost.getContext().getPackageName());
					serviceHost.getContext().sendBroadcast(intent);
					
					break;
					
				// Other codes are stored in lastConnectionState, but nothing is shown or sent.
				default:
					break;
			}
		}
	}
	
	public int ShowMessageBox(String title, String message, int codefromphp, int parenthandle)
	{
		// Both message box methods return the ServiceHost's result unchanged.
		return serviceHost.showMessageBox(title, message, codefromphp, parenthandle);
	}
	
	public int ShowMessageBoxId(int title, int text, int type, int flags)
	{
		return serviceHost.showMessageBoxFromCodes(title, text, type, flags);
	}
	
	public void ShowPinDialog(){
		serviceHost.queryPin();
	}
	
	public void ShowXauthDialog(){
		
		// With preset credentials no dialog appears: the username and password fields are copied
		// into xAuthData with type 1 and ret true, and they are submitted at once through
		// XAuthDialogClosed, whose false result on a missing handle is ignored here. Otherwise the
		// ServiceHost asks the user.
		if(LicenseInfo.getInstance().hasPresetCredentials())
		{
			xAuthData.username = username;
			xAuthData.password = password;
			xAuthData.type = 1;
			xAuthData.ret = true;
			
			XAuthDialogClosed(xAuthData);
		}
		else
			serviceHost.queryXauthData();
	}
	
	public void ShowCertIsExpiredBox(String cName){
	}
	
	public void ShowCertWillExpireBox(String cName){
	}
	
	public void ShowNewCertMsg(int days){
	}
	
	public void ReadCnfInformation(){
	}
	
	public void ShowHardwareChangedBox(){
	}
	
	public void OpenActivationDialog(){
	}
	
	public void ChipCardInsertPin(){
	}
	
	public void ShowInfoBox(int id){
	}
	
	public void SetActiveProfileName(String name){
		
	}
	
	public int ShowSoftwareExpiresBox(int daysLeft){
		return 42;
	}
	
	public void StartLocalAuthentication(){
		serviceHost.requestLocalAuth();
	}
	
	public void WriteToLogbook(String text){
		
		if(logBuffer != null)
		{
			// The trim happens before the append. For example, a 2100-character buffer first drops
			// its oldest 1024 characters down to 1076 and then takes the new text, so the buffer
			// can go over 2048 by one message. The broadcast is sent even when logBuffer is null.
			if(logBuffer.length() > 2048)
				logBuffer.delete(0, 1024);
			
			logBuffer.append(text);
		}
		
		Intent intent = new Intent();
		intent.setAction("de.eldavik.vpn.monservice.custom.intent.action.LOGMSG");
		intent.setPackage(serviceHost.getContext().getPackageName());
		serviceHost.getContext().sendBroadcast(intent);
	}
	
	public int mif32GetTrace(StringBuffer text){
		return 0;
	}
	
	public void mif32Connect(int connectionId){		
		// Each mif32 wrapper forwards to the rwsga driver when there is one; without it, void
		// calls do nothing and int calls return 0, which looks the same as a driver result of 0.
		if(mif32Driver != null)
			mif32Driver.connectMif(connectionId);
	}
	
	public void mif32Disconnect(int flags){
		if(mif32Driver != null)
			mif32Driver.disconnectMif(flags);
	}
	
	public int mif32GetLogMon(byte[] buffer, int buflen){
		
		if(mif32Driver != null)
			return mif32Driver.getLogMon(buffer, buflen);
		else
			return 0;
	}
	
	public int mif32GetMib(int connectionId, int mibCode, byte[] buffer, int size){
		
		if(mif32Driver != null)
			return mif32Driver.getMib(connectionId, mibCode, buffer, size);
		else
			return 0;
	}
	
	public int mif32UpdMib(int connectionId, int mibCode, byte[] buffer, int size){
		if(mif32Driver != null)
			return mif32Driver.updateMib(connectionId, mibCode, buffer, size);
		else
			return 0;
	}
	
	public int mif32DelMib(int connectionId, int mibCode, byte[] buffer, int size){
		if(mif32Driver != null)
			return mif32Driver.deleteMib(connectionId, mibCode, buffer, size);
		else
			return 0;
	}
	
	/**
	 * In the declarations below, every long hdl, hnd or handle argument is the value from
	 * CreateMonlibObject, and Object-typed arguments are the Java containers the wrappers create
	 * for the native side to fill or read.
	 */
	private native int Test();
	
	private native boolean Init();
	
	private native boolean Exit();
	
	private native boolean DeleteProfileFromCfg(String profile, String file);
	
	private native long CreateMonlibObject(int objectType, int objectFlags, boolean initFlag);
	
	private native void DeleteMonlibObject(long hdl);
	
	private native void CallLog(long hdl, int level, String str);
	
	private native void CallTimer(long hdl);
	
	private native boolean CallConnect(long hdl);
	
	private native boolean CallConnectAfterLocalAuthentication(long hdl);
	
	private native boolean CallDisconnect(long hdl);
	
	private native boolean CallSelectProfile(long hdl, String newProfile);
	
	private native boolean GetProfileList(long hdl, Object argList);
	
	private native boolean GetProfileConfList(long hdl, Object argList);
	
	private native boolean CallChangePin(long hdl, String oldPin, String newPin);
	
	private native boolean CallEnterPin(long hdl, String pin);
	
	private native void CallPinDlgClosed(long hdl, int returnCode, String pin);
	
	private native void CallResetPin(long hdl);
	
	private native boolean UpdateActiveUserAndSendToServ(long hdl, String username, String password);
	
	private native boolean CallResetActiveUser(long hdl);
	
	private native String GetActiveUser(long hdl);
	
	private native boolean CallXauthDlgClosed(long hdl, Object xauthData);
	
	private native boolean GetSettingsFromProfile(long hdl, String pName, Object settings);
	
	private native boolean WriteSettingsToProfile(long hdl, String pName, Object settings);
	
	private native boolean CopyProfile(long hdl, String profileName, Object settings);
	
	private native boolean AddNewProfile(long hdl, Object settings);
	
	private native boolean DeleteProfile(long hdl, String pName);
	
	private native boolean ClearAllSavedProfilePasswords(long hdl);
	
	private native boolean GetCertConfigList(long hnd, Object certConfInfo);
	
	private native int CreateNewCertConfigJni(long hnd, String certConfigName, String fileName);
	
	private native boolean DeleteCertConfigJni(long hnd, int certConfigId);
	
	private native boolean DeleteCertConfigWithNameJni(long hnd, String certConfigName);
	
	private native boolean UpdateCertConfigJni(long hnd, int certConfigId, String certConfigName, String fileName);
	
	private native boolean SetCertConfigForProfileJni(long hnd, String profileName, String certConfigName);
	
	private native boolean GetLicenseInfo(long handle, Object info);
	
	private native boolean DeleteProfilesForUrl(long handle, String url, Object profileNameList);
	
	private native String GetDownloadUrlForProfile(long handle, String profileName);
	
	private native boolean GetLocalAuthStateJni(long handle, String profileName);
	
	private native int GetConnectionModeJni(long handle, String profileName);
	
	private native boolean ReloadPhonebook(long handle);
	
	private native boolean DecodeAndWriteToNcpPhonebook(String fileName, String Data);
	
	private native boolean DecodeAndWriteCertToImportDir(String fileName, String Data);
	
	private native boolean DecodeAndWriteCaCertToImportDir(String fileName, String Data);
	
	private native boolean SetActivePathFinderProxyIdx(long handle, int index);
	
	private native boolean GetPathFinderProxySettings(long handle, Object proxyData);
	
	private native int GetActivePathFinderProxyIdx(long handle);
	
	private native boolean DeleteAllPathFinderProxySettings(long handle);
	
	private native boolean AddPathFinderProxySetting(long handle, int index, 
			int flags, String name, String ip, String portNum, String uId, String pw);
	
	private native boolean GetParamLocks(long handle, Object argList);
	
	private native boolean CheckUnlockParams(long handle, String userId, String password);
	
	private native boolean CheckRwsconfMifPresent(long handle);
	
	private native byte[] GetReadNcpDbBufJni();
	
	private native byte[] GetSendErrBufJni(int size);
	
	private native boolean UpdateLicInfoJni(long handle);
	
	private native int CheckKey(long handle, String key, String pw);
	
	private native String GetCertificatePinForProfile(long handle, String profileName);
	
	private native boolean SaveCertificatePinToProfile(long handle, String profileName, String certificatePin);
	
	private native boolean CheckAndReadCnfFile(long handle);
	
	private native void CheckRenewCert(long handle);
	
	private native boolean SendLicToDriver(long handle, int nonblocking);
	
	private native byte[] GetPhonebookData(long handle);
	
	private native boolean EnterNewLicense(long handle, String key, String pw);
	
	private native boolean ResetLicenseFromSem(long handle);
	
	private native boolean SetNewPhonebookData(long handle, byte[] data, int size);
}
