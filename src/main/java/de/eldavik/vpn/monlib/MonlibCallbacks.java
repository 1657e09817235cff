package de.eldavik.vpn.monlib;

import android.content.Context;

import java.io.FileFilter;

/**
 * Callbacks the RwsrsuService calls on the object passed to its setCallback.
 * The dialog callbacks return at once; the answer comes back later through
 * RwsrsuService.answerInfoBox / answerErrorBox / answerYesNoBox / answerCredentials.
 */
public interface MonlibCallbacks
{
	void onMessage(String msg);
	void onFinished();
	void onRwsState(int state);
	void onStart();
	void onStop();
	void onReset();
	void onCode(int code);
	void onServiceChanged();
	void onLicenseChanged();
	void onInfoBox(int messageBoxType, String caption, int flags, String text);
	void onErrorBox(int messageBoxType, String caption, int flags, String text);
	void onYesNoBox(int messageBoxType, String caption, int flags, String text);
	/**
	 * userIdOut is an out-buffer: the call returns before it is filled, and the answer comes later
	 * through answerCredentials.
	 */
	void onCredentials(String caption, StringBuffer userIdOut, int flags);
	void onUserPassword(String caption, StringBuffer userIdOut, StringBuffer passwordOut, int flags);
	/**
	 * NcpMonService's filter here passes every regular file and skips directories.
	 */
	FileFilter getRsuFileFilter();
	FileFilter getLogFileFilter();
	int readPackets(byte[] buf, int maxSize);
	boolean copyFile(String srcFilename, String destFilename, boolean keepTarget);
	boolean fileExists(String fileFullname);
	String getImei(Context context);
}
