/*
 * Wraps a native library's configuration download functions behind public methods that pass their
 * arguments straight through. Status and log reports go to the NcpMonService given at
 * construction. SetDownloadState records the error code and then either raises a status
 * notification or logs progress. LogFunction writes every message to an import log file and also
 * forwards error and notice priorities to the monitor's library.
 */
package de.eldavik.vpn.service;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ncpcfgdl {

	static {
		// Runs once, when the class is loaded; if the library cannot be found, loading throws and
		// the class is unusable.
		System.loadLibrary("ncpcfgdljni");
	}

	/**
	 * Priority ratings checked in LogFunction: 1000 to 1003 and 1008 are errors, 1004 to 1007 are
	 * notices, and 0, 1 and 100 are not forwarded.
	 */
	public static final int
		// Success codes
		NCPINI2PHONE_LOG_OK = 0,
		NCPINI2PHONE_LOG_SUCCESS = 1,
		NCPINI2PHONE_LOG_WARNING = 100,

		// Error Codes
		NCPINI2PHONE_LOGERROR_INTERNAL_ERROR = 1000,
		NCPINI2PHONE_LOGERROR_GENERAL = 1001,
		NCPINI2PHONE_LOGERROR_VALUE_OUT_OF_RANGE = 1002,
		NCPINI2PHONE_LOGERROR_UNKNOWN_PARAMETER = 1003,
		// Notices
		NCPINI2PHONE_LOG_NOTE_NOTIMPLEMENTED = 1004,
		NCPINI2PHONE_LOG_NOTE_DEPRECATE_PARAMETER = 1005,
		NCPINI2PHONE_LOG_NOTE_NOTSUPPORTED_PARAMETER = 1006,
		NCPINI2PHONE_LOG_NOTE_UNKNOWN_VALUE = 1007,
		NCPINI2PHONE_LOGERROR_UNKNOWN_INDEX = 1008;

	private native boolean InitCfgDldJni();
	private native boolean ExitCfgDldJni();
	private native boolean StartCfgDownloadJni(String ip, String user, String pwd, int port, int flags, String proxy, String trustedFingerprint, boolean ignoreCrlDlError, String log);
	private native byte[] GetDataJni();
	private native boolean GetCertDataJni(ncpcfgdlCertData cb);

	private NcpMonService monitor;

	public ncpcfgdl(NcpMonService mon) {
		monitor = mon;
	}

	public boolean InitCfgDld()	{
		return InitCfgDldJni();
	}

	public boolean ExitCfgDld()	{
		return ExitCfgDldJni();
	}

	public boolean StartCfgDownload(String ip, String user, String pwd, int port, int flags, String proxy, String trustedFingerprint, boolean ignoreCrlDlError, String log){
		return StartCfgDownloadJni(ip, user, pwd, port, flags, proxy, trustedFingerprint, ignoreCrlDlError, log);
	}

	public byte[] GetData(){
		return GetDataJni();
	}

	public boolean GetCertData(ncpcfgdlCertData cb){
		return GetCertDataJni(cb);
	}

	/**
	 * Zero error and zero alert count as plain progress, which is only logged at level 2; any
	 * nonzero value triggers onConfigDownloadStatus.
	 */
	public void SetDownloadState(int error, int alert, String cmdresult){
		monitor.setErrorCode(error);
		if((error != 0) || (alert != 0))
			monitor.onConfigDownloadStatus(error, alert, cmdresult);
		else
			monitor.monLib.Log(2, "Monitor: Config download " + cmdresult);
	}	

	/**
	 * A rating of 100, for example, is still written to the file by appendLog but falls to the
	 * default branch, so the monitor never sees it.
	 */
	public void LogFunction(int iPriorityRating, String szMessage ){
		appendLog(szMessage);
		switch(iPriorityRating){
			case NCPINI2PHONE_LOGERROR_INTERNAL_ERROR:
			case NCPINI2PHONE_LOGERROR_GENERAL:
			case NCPINI2PHONE_LOGERROR_VALUE_OUT_OF_RANGE:
			case NCPINI2PHONE_LOGERROR_UNKNOWN_PARAMETER:
			case NCPINI2PHONE_LOGERROR_UNKNOWN_INDEX:
				monitor.monLib.Log(1, "Profile import: " + szMessage);
				break;
			case NCPINI2PHONE_LOG_NOTE_NOTIMPLEMENTED:
			case NCPINI2PHONE_LOG_NOTE_DEPRECATE_PARAMETER:
			case NCPINI2PHONE_LOG_NOTE_NOTSUPPORTED_PARAMETER:
			case NCPINI2PHONE_LOG_NOTE_UNKNOWN_VALUE:
				monitor.monLib.Log(1, "Profile import: " + szMessage);
				break;
			default:
				break;
		}
	}

	/**
	 * The log file is never created here, so nothing is written while it is absent; write failures
	 * only print a stack trace.
	 */
	public void appendLog(String text){
		File logFile = new File(VpnUtils.logDir + "/NcpImport.log");
		if(logFile.exists()){
			try {
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
				buf.append(text);
				buf.newLine();
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			monitor.monLib.Log(2, "Profile Import: log file does not exists");
		}
	}
}
