/*
 * Runs a background update client inside an Android bound service. A worker thread started in
 * onCreate loops with 5-second sleeps, reads connection state packets through the MonlibCallbacks
 * object and, when they allow it, connects to a management server with the rsuclient object. It
 * then walks the server's package list and downloads configuration, certificate and client
 * packages, and on a separate schedule fetches a license from a license server. The service shows
 * no dialogs itself: each show...AndWait method asks the callback to display one and polls a
 * volatile done flag that the matching public answer method sets from another thread. Results go
 * back to the callback as state, code and start/stop/reset notifications, and progress goes to a
 * rotating log file.
 */
package de.eldavik.vpn.rsu;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.eldavik.vpn.monlib.MonlibCallbacks;
import de.eldavik.vpn.rsu.RsuTypes.CheckResult;
import de.eldavik.vpn.rsu.RsuTypes.ConfigFlags;
import de.eldavik.vpn.rsu.RsuTypes.Credentials;
import de.eldavik.vpn.rsu.RsuTypes.ErrorInfo;
import de.eldavik.vpn.rsu.RsuTypes.Flags;
import de.eldavik.vpn.rsu.RsuTypes.Option;
import de.eldavik.vpn.rsu.RsuTypes.RequestInfo;
import de.eldavik.vpn.rsu.RsuTypes.StatusFlags;
import de.eldavik.vpn.rsu.RsuTypes.SyncState;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Main RsuService class. Controls the
 * update of the client sw and client config.
 */
public class RwsrsuService  extends Service implements Handler.Callback
{
	/**
	 * Binder that hands out the service instance.
	 */
	public class LocalBinder extends Binder
	{
		/**
		 * @return Returns the RwsrsuService instance.
		 */
		public RwsrsuService getService()
		{
			// Returns the outer service object itself, so a bound client in the same process calls
			// setCallback, the answer methods and requestLlsUpdate on it directly.
			return (RwsrsuService.this);
		}
	}

	
	//-----------------
	// Attributes
	//-----------------
	private final IBinder binder = new LocalBinder();
	/**
	 * Logger named rwsrsu. onCreate sets it to accept every level, so the numeric logLevel check
	 * in log() is the only filter this class applies.
	 */
	private Logger logger = null;
	/**
	 * Attached in onCreate. It stays null if opening it throws, and onDestroy removes and closes
	 * it only when it is set.
	 */
	private FileHandler fileHandler = null;

	/**
	 * Wall-clock seconds since the epoch, cast to int. Every next-check time in this class
	 * (checkTime, llsCheckTime, the license intervals) is compared in this unit.
	 */
	public static int currentTimeSeconds()
	{
		return ( (int)( System.currentTimeMillis()/1000 ) );
	}
	
	/**
	 * Threshold for log(): a message is written only when its level is at most this value.
	 * runUpdateLoop and connectRsu load it from RsuLogLevel with a floor of 2, and a successful
	 * connection replaces it with the server's debug level.
	 */
	private int	 			 logLevel = 2;
	/**
	 * Both option values are passed to CreateRsuClientObject on every connection. clientOptionA is
	 * also the option code that showMessageBox prefers; clientOptionB is chosen from the access
	 * mode item in readUpdateState.
	 */
	private int 			 clientOptionA = 0;
	private int 			 clientOptionB = 0;
	private int 			 pendingRetry = 0;
	/**
	 * Set when a download is declined in askUserDownload. performUpdate reads it to choose the
	 * long cancel delay and clears it at the end of the run.
	 */
	private boolean 		 cancelRequested = false;
	/**
	 * connectRsu reloads this from RsuInteractive on every connection, using 1 when the item is
	 * missing.
	 */
	private int 			 interactiveMode = 1;		   // 0: login uses config, no interactiv dialogs
	/**
	 * Loaded once from RsuDisablePopups at loop start. When true, each dialog path logs instead
	 * and takes a fixed answer: download yes, retry no, yes/no box no.
	 */
	private boolean		     popupsDisabled = false;       // all popups are supressed
	/**
	 * Seeded from the LastRsuState config item at loop start, so a state equal to the stored one
	 * is not reported again after a restart.
	 */
	private int 			 rwsState = 0;   // last reported rws state
	private boolean fullSoftwareUpdate=false;
	private String 		 semId = "";
	private String 		 swVersion = "";
	private String 		 buildNr = "";
	private int 		 oemNr = 0;
	private int 		 additionalProdInfo = 0;
	private int			 swVerNr = 0;
	private String 		 serialNr = "";
	private String 		 licKey = "";
	private int 		 installedProdVerNr = 0;
	private int 		 installedServicePackNr = 0;
	private int  		 licenseVersion = 0;
	private int 		 buildNumber = 0;
	private int 		 licServerState = 0;
	/**
	 * Volatile because onDestroy sets it on the main thread while the worker loop and the dialog
	 * wait loops read it.
	 */
	private volatile boolean endFlag = false;      // end main loop thread
	/**
	 * Created by runUpdateLoop on the worker thread, so a public method called before the loop
	 * starts sees null; writeLicFileData checks for that.
	 */
	private rsuclient 	 rsuClient = null;
	/**
	 * Shared license server buffer: checkLlsState fills it through ReadLlsInfo and updateLicense
	 * then connects with those values, so within one loop pass the check must come first.
	 */
	rsuclientLlsData	 llsData = new rsuclientLlsData();
	
	/**
	 * Counts consecutive readUpdateState passes that found a ready VPN connection. The update
	 * starts only from the second such pass, and an undecided VPN pass resets it to 0.
	 */
	private int		 	 lanRetryCount = 0;
	/**
	 * readUpdateState keeps retrying the product read on every call until one succeeds.
	 */
	private boolean	 	 initialCheck = true;  // product info has not been read yet

	/**
	 * Ored into additionalProdInfo by readProductInfo. readUpdateState sets it to 64 before the
	 * first product read; logProductInfo prints that bit as PRO unless bit 0x20 is also set.
	 */
	private int			 productFlags = 0;

	/**
	 * performUpdate waits long after 5 consecutive VPN failures, 5 LAN failures or 15 LAN FN
	 * failures, then starts counting again from 0.
	 */
	private int			 vpnFailCount = 0;       // consecutive failed updates via VPN
	private int			 lanFailCount = 0;       // consecutive failed updates in LAN
	private int			 lanFnFailCount = 0;     // consecutive failed updates in LAN FN
	private boolean		 lanCheckPending = false;
	
	/**
	 * Consumed and cleared at the top of a loop pass, where it forces a check even before
	 * checkTime is reached.
	 */
	private boolean 	 vpnUpdateEvent = false;    // triggers a VPN update check
	/**
	 * Atomic because requestLlsUpdate sets it on a client thread while the worker thread reads and
	 * clears it.
	 */
	private AtomicBoolean llsUpdateEvent = new AtomicBoolean(false);    // force lls update event
	
	/**
	 * Notifications, dialogs and packet reads all go through this object. While it is null the
	 * dialog methods return 0 or false at once and readUpdateState never starts an update.
	 */
	private MonlibCallbacks callback = null;
	
	private NotificationManager notificationManager;
	
	/**
	 * Created in onCreate, so it is bound to the main thread's looper; its callback handleMessage
	 * consumes nothing.
	 */
	private Handler handler = null;

	private Runnable workRunnable = null;

	@Override
	public void onCreate()
	{
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Log.v("RwsrsuService","NCP rwsrsu service create.");

		handler = new Handler(this);
		// The device id for the logon needs READ_PHONE_STATE. Without it, a broadcast limited to
		// this app's package asks another component to request the permission; connectToServer
		// sends the same broadcast again while the permission is still missing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			Intent i = new Intent();
			i.setAction("de.eldavik.vpn.rsu.rwsrsu.custom.intent.action.REQUESTPERMISSION");
			i.setPackage(getPackageName());
			sendBroadcast(i);
		}
		// The paths are set before the FileHandler below uses logsPath and before the worker
		// thread reads filesDirPath.
		filesDirPath = getFilesDir().getAbsolutePath();
		rsuDataPath = filesDirPath + "/rsudata";
		logsPath = filesDirPath + "/logs";
		logger = Logger.getLogger("rwsrsu");
		logger.setLevel(Level.ALL);
		try {
			// If you want to change the log limit and number of files, you can edit this lines
			int fileSizeBytes = 200000; // Max log file size is 200KB
			// With no %g in the pattern and a count of 2, java.util.logging appends the generation
			// number, so it rotates between rwsrsu.log.0 and rwsrsu.log.1, each up to 200000
			// bytes, appending to existing files. uploadLogFiles looks for these names. If the
			// file cannot be opened, the exception below is printed and nothing is written to a
			// file.
			fileHandler = new FileHandler(logsPath + "/rwsrsu.log", fileSizeBytes, 2, true);
			LogFormatter logFormatter = new LogFormatter();
			fileHandler.setFormatter(logFormatter);
			logger.addHandler(fileHandler);// This will write to a file
			logger.info("rwsrsu service created");
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// mkdir creates only the last level. A failure is logged and onCreate goes on.
		File rsuDataFolder = new File(rsuDataPath);
		if (!rsuDataFolder.exists())
		{
			if (!rsuDataFolder.mkdir())
			{
				Log.e(TAG, "Create rsudata dir failed");
			}
		}

		// All update work runs on this one thread, so dialog waits that block for minutes never
		// stall the service's main thread.
		workerThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				runUpdateLoop();
			}
		});
		workerThread.start();

		super.onCreate();
	}

	/*
	 * onBind, onStartCommand and onDestroy are Service lifecycle methods
	 *
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.v("RwsrsuService","NCP rwsrsu service onStart.");
		// Both branches return START_STICKY, so after the system kills the process the service is
		// recreated and onStartCommand receives a null intent.
		if(intent==null)
		{
			return START_STICKY;
		}
		return START_STICKY;
	}


	@Override
	public void onDestroy()
	{
		Log.v("RwsrsuService","NCP rwsrsu service onDestroy.");
		// Ends the worker loop: the interrupt cuts its sleep short and a dialog wait ends on
		// endFlag, so join waits only for the update step under way.
		endFlag = true;
		workerThread.interrupt();
		try
		{
			workerThread.join();
		} catch (InterruptedException e)
		{
			Log.v("RwsrsuService", "join main thread exception");
		}
		// Closed only after the join, so the worker thread can no longer write to the file.
		if (fileHandler != null)
		{
			logger.removeHandler(fileHandler);
			fileHandler.close();
		}
		if (notificationManager != null)
		{
			notificationManager.cancelAll();
		}
		// Torn down after the worker has ended, so the client objects are not freed while the loop
		// still uses them.
		if (rsuClient != null)
		{
			rsuClient.DeleteRsuClientObject();
			rsuClient.DeleteRsuClientConfigObject();
			rsuClient.rsuclientExit();
			rsuClient = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.v("RwsrsuService","NCP rwsrsu service onBind.");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v("RwsrsuService","NCP rwsrsu service onUnbind.");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.v("RwsrsuService","NCP rwsrsu service onRebind.");
		super.onRebind(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		Log.v(TAG,"RwsrsuService - Task removed");
	}



	/**Sets the callback.
	 * @param callback
	 * @return always true
	 */
	public boolean setCallback(MonlibCallbacks callback)
	{
		// Must be called before the loop can start any update, since readUpdateState returns early
		// while the callback is null.
		this.callback = callback;
		return true;
	}

	/**Requests a license server update with the next loop run.
	 */
	public void requestLlsUpdate()
	{
		// Picked up by the next loop pass, within about 5 seconds, which then runs the license
		// step even if llsCheckTime has not been reached.
		this.llsUpdateEvent.set(true);
	}

	private int readConfigInt(String section, String item)
	{
		// Callers treat -1 from this read as "not configured", and an empty string from
		// readConfigString the same way.
		return rsuClient.CfReadInt(section, item);
	}

	private String readConfigString(String section, String item)
	{
		return rsuClient.CfReadString(section, item);
	}

	private boolean writeConfigString(String section,String item, String value)
	{
		return rsuClient.CfWriteString(section, item, value);
	}

	private boolean deleteConfigValue(String section, String item)
	{
		return rsuClient.CfDelValue(section, item);
	}

	/**
	 * Sends the text to the callback's onMessage, then logs it at level 1, which passes whenever
	 * logLevel is at least 1.
	 */
	public void logAndNotify(String msg)
	{
		if (callback != null)
		{
			callback.onMessage(msg);
		}
		log(1, msg);
	}

	/**
	 * Writes msg to the rwsrsu log file if level is enabled.
	 *
	 * @param level
	 * @param msg
	 */
	public void log(int level, String msg)
	{
		// Higher levels are more verbose and are dropped unless RsuLogLevel or the server's debug
		// level raises logLevel. Every record is logged at Level.ALL, which the logger set up in
		// onCreate accepts.
		if (level <= logLevel) {
			logger.log(Level.ALL,msg);
		}
	}

	/**
	 * Set logLevel of logger
	 *
	 * @param level
	 */
	private void setLogLevel(int level)
	{
		logLevel = level;
	}

	/**
	 * Writes a fixed explanation for each known code; any other code produces only the three
	 * generic lines.
	 */
	private void reportUpdateFailure(int errNr, String instNumber,
			String displayName)
	{
		log(1, "update failed:");
		log(1, "  package name: " + instNumber + " full name: " + displayName);
		log(1, "  error code: " + errNr);
		switch(errNr)
		{
			case 0:
				// no error
				break;
			case 3:
				log(1, "  package request failed");
				break;
			case 4:
				log(1, "  error update GINA. Please reboot your system");
				break;
			case 8:
				log(1, "  lost conntact to SEM");
				break;
			case 5:
				log(1, "  user abort");
				break;
			case 1003:
				log(1, "  backup failed");
				break;
			case 1006:
				log(1, "  copy files failed");
				break;
			case 1013:
				log(1, "  out of memory");
				break;
			case 11:
				log(1, "  package not active for Client media type");
				break;
		}
	}

	/**
	 * Everything is logged at level 10, so these texts appear only when logLevel is 10 or more.
	 */
	private void reportPackageError(int retCode)
	{
		switch(retCode)
		{
		case 0:
			// no error
			break;
		case 8:
			log(10, "The connection to the Management Server has been terminated.");
			break;
		case 11:
			log(10, "Package not active for Client media type");
			break;
		case 1004:
			log(10, "Error before copy commands");
			break;
		case 1008:
			log(10, "Timeout while transfering files.");
			break;
		}
	}

	/**
	 * Only VPN runs (lanMode false) get the dialog side. In interactive mode a completion box
	 * appears when new configuration arrived. In non-interactive mode RsuInteractive is deleted,
	 * so the next connectRsu reads -1 and falls back to mode 1. New data sends onStart in both
	 * modes.
	 */
	private void finishUpdate(boolean receivedNewData, boolean lanMode)
	{
		if (!lanMode)
		{
			if (callback != null) callback.onFinished();
			if (interactiveMode == 1)
			{
				if (receivedNewData)
				{
					if (!this.popupsDisabled)
					{
						showInfoBoxAndWait(0, "NCP Secure Managed Client", 1,
								"Configuration Download completed. Select your Destination.");
					}
					else
					{
						log(1, "Configuration Download completed. Select your Destination.");
					}
				}
			}
			else
			{
				deleteConfigValue("RWSRSU", "RsuInteractive");
			}
		}

		if (receivedNewData)
		{
			notifyStart();
		}
	}

	/**
	 * rwsState changes only inside the callback branch. A change seen while no callback is set is
	 * therefore reported once a callback exists and the same value is set again.
	 */
	private void setRwsState(int nr)
	{
		//only state changes
		if (rwsState == nr) return;
		if(callback!=null)
		{
			callback.onRwsState(nr);
			rwsState = nr;
		}
		return;
	}

	private void notifyStart()
	{
		if(callback!=null)
			callback.onStart();
		return;
	}

	private void notifyStop()
	{
		if(callback!=null)
			callback.onStop();
		return;
	}

	private void notifyReset()
	{
		if(callback!=null)
			callback.onReset();
		return;
	}

	private boolean notifyCode(int code)
	{
		if(callback!=null)
		{
			callback.onCode(code);
			return (true);
		}
		return (false);
	}

	/**
	 * Returns whether a callback received the event. updateLicense and updateEnterpriseLicense log
	 * a failure when this is false.
	 */
	private boolean notifyServiceChanged()
	{
		if(callback!=null)
		{
			callback.onServiceChanged();
			return (true);
		}
		return (false);
	}

	private boolean notifyLicenseChanged()
	{
		if(callback!=null)
		{
			callback.onLicenseChanged();
			return (true);
		}
		return (false);
	}

	private int infoBoxResult = 0;
	private volatile boolean infoBoxDone = false;
	/**
	 * Blocks the calling worker thread until answerInfoBox is called from another thread, the
	 * service is destroyed, or about 60001 × 10 ms ≈ 10 minutes pass. On timeout the result is
	 * still the reset value 0, which callers treat as the first button. Without a callback it
	 * returns 0 immediately.
	 */
	private int showInfoBoxAndWait(int messageBoxType, String caption, int flags, String text)
	{
		int waitCounter=0;
		infoBoxResult =0;
		infoBoxDone = false;
		if(callback!=null)
		{
			callback.onInfoBox(messageBoxType,caption,flags,text);
			while(!infoBoxDone && !endFlag)
			{
				try {
					// An interrupt from onDestroy ends this sleep early. The loop then sees
					// endFlag and returns the reset result 0.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(waitCounter++>60000)
					break;
			}
		}
		else
		{
			return(0);
		}
		return(infoBoxResult);
	}
	/**
	 * Called from another thread with the chosen button. Callers treat 0 as the first (OK/Yes)
	 * button.
	 */
	public boolean answerInfoBox(int result)
	{
		// The result is written before the volatile done flag, so the worker that sees the flag
		// set also sees this value.
		infoBoxResult = result;
		infoBoxDone = true;
		return(true);
	}

	private int errorBoxResult = 0;
	private volatile boolean errorBoxDone = false;
	/**
	 * Same wait pattern as showInfoBoxAndWait, with its own result and done fields, so the three
	 * message box kinds do not share state.
	 */
	private int showErrorBoxAndWait(int messageBoxType, String caption, int flags, String text)
	{
		int waitCounter=0;
		errorBoxResult =0;
		errorBoxDone = false;
		if(callback!=null)
		{
			callback.onErrorBox(messageBoxType,caption,flags,text);
			while(!errorBoxDone && !endFlag)
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(waitCounter++>60000)
					break;
			}
		}
		else
		{
			return(0);
		}
		return(errorBoxResult);
	}
	public boolean answerErrorBox(int result)
	{
		errorBoxResult = result;
		errorBoxDone = true;
		return(true);
	}

	private int yesNoBoxResult = 0;
	private volatile boolean yesNoBoxDone = false;
	/**
	 * Same wait pattern as showInfoBoxAndWait, with its own result and done fields. A timeout
	 * likewise yields 0.
	 */
	private int showYesNoBoxAndWait(int messageBoxType, String caption, int flags, String text)
	{
		int waitCounter=0;
		yesNoBoxResult =0;
		yesNoBoxDone = false;
		if(callback!=null)
		{
			callback.onYesNoBox(messageBoxType,caption,flags,text);
			while(!yesNoBoxDone && !endFlag)
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(waitCounter++>60000)
					break;
			}
		}
		else
		{
			return(0);
		}
		return(yesNoBoxResult);
	}
	public boolean answerYesNoBox(int result)
	{
		yesNoBoxResult = result;
		yesNoBoxDone = true;
		return(true);
	}

	private boolean credentialsOk = false;
	private String credentialUserId = "";
	private String credentialPassword = "";
	private volatile boolean credentialsDone = false;
	/**
	 * On return the user id from answerCredentials is appended to the buffer. After a timeout it
	 * is empty and the result is false.
	 */
	private boolean askCredentialsAndWait(String caption, StringBuffer reusableUserIdOut, int flags)
	{
		int waitCounter=0;
		credentialsOk = false;
		credentialUserId = "";
		credentialsDone = false;
		if(callback!=null)
		{
			callback.onCredentials(caption,reusableUserIdOut,flags);
			while(!credentialsDone && !endFlag)
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(waitCounter++>60000)
					break;
			}
			// The user id is appended to whatever the caller's buffer already holds.
			reusableUserIdOut.append(credentialUserId);
			return(credentialsOk);
		}
		return(false);
	}

	private boolean askUserPasswordAndWait(String caption, StringBuffer reusableUserIdOut, StringBuffer reusablePasswordOut, int flags)
	{
		int waitCounter=0;
		credentialsOk = false;
		credentialUserId = "";
		// Both strings are cleared first, so after a timeout both buffers get an empty append.
		credentialPassword = "";
		credentialsDone = false;
		if(callback!=null)
		{
			callback.onUserPassword(caption,reusableUserIdOut,reusablePasswordOut,flags);
			while(!credentialsDone && !endFlag)
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(waitCounter++>60000)
					break;
			}
			reusableUserIdOut.append(credentialUserId);
			reusablePasswordOut.append(credentialPassword);
			return(credentialsOk);
		}
		return(false);
	}

	/**
	 * One answer serves both credential dialogs. The worker appends the strings to the caller's
	 * buffers after its wait, and askCredentialsAndWait ignores the password. All values are
	 * written before the volatile flag that releases the worker.
	 */
	public boolean answerCredentials(boolean result,String txtUserId,String txtPassword)
	{
		credentialUserId = txtUserId;
		credentialPassword = txtPassword;
		credentialsOk = result;
		credentialsDone = true;
		return(true);
	}

	/**
	 * Deletes each file in the client's data directory that the callback's filter accepts,
	 * ignoring each delete result. checkPackages runs it before a PKCS12 download from server
	 * version 300 on. Returns false only when the client reports an empty path.
	 */
	private boolean clearRsuDataFiles()
	{
		File[] rsuDataFiles;
		String path = rsuClient.GetRsuDataPath();
		if(path.equals(""))
		{
			return(false);
		}
		File rsuDataFolder = new File(path);
		rsuDataFiles = rsuDataFolder.listFiles(callback.getRsuFileFilter());
		if (rsuDataFiles != null) {
			for (File rsuFile : rsuDataFiles)
				rsuFile.delete();
		}
		return(true);
	}

	/**
	 * Needs the rsuClient that runUpdateLoop creates. Returns false when it is missing or the
	 * creation call fails, and connectRsu then aborts the connection.
	 */
	private boolean createClientObject()
	{
		if (rsuClient != null)
		{
			if (!rsuClient.CreateRsuClientObject(clientOptionA,clientOptionB))
			{
				return false;
			}
		} else
		{
			return false;
		}
		return true;
	}


	/**
	 * Returns true to go ahead with the download. RsuAutoAnswer 1 means yes and 2 means no; any
	 * other value, including -1 for unset, asks the user, or answers yes when popups are disabled.
	 * A no sets cancelRequested, which makes performUpdate wait a full day before the next VPN or
	 * plain LAN check.
	 */
	public boolean askUserDownload(String progName, int fileSizeInByte)
	{
		log(5, "ask user begin");
		int ret = 0;
		// The size is shown as megabytes with two decimals and a comma. For 3670016 bytes: 3 whole
		// MB, remainder 524288 × 100 / 1048576 = 50, giving "3,50". The product stays within int
		// because the remainder is below 1048576.
		int fileSizeMbyte = fileSizeInByte / (1024*1024);
		int fileSizeHundredths = fileSizeInByte % (1024*1024) * 100;
		fileSizeHundredths = fileSizeHundredths /(1024*1024);
		String sizeStr = String.format("%d,%02d",	fileSizeMbyte, fileSizeHundredths);

		switch (readConfigInt("RWSRSU", "RsuAutoAnswer"))
		{
			case 1:
				ret=0;
				break;
			case 2:
				ret=1;
				break;
			case 0:
			default:
				if (!this.popupsDisabled)
			{
				ret = showYesNoBoxAndWait(0,"NCP Secure Managed Client",0,"Your software is not up to date!\nNew component:\n\""
						+progName+"\" ("+sizeStr+" MB)" +
						" \n\nWould you like to update this component ?" );
			}
			else
			{
				//
				// this is important for the autoupdate:
				// if popups are disabled, the update is started
				//
				ret = 0;
				log(1, "MessageBox: DownloadNow popups disabled, answer YES");
			}

				break;
		}
		if (ret == 0)
		{
			log(1, "MessageBox: \"DownloadNow?, component:"+progName+"("+fileSizeInByte+" byte)\" answer=YES");
		} else
		{
			log(1, "MessageBox: \"DownloadNow?, component:"+progName+"("+fileSizeInByte+" byte)\" answer=NO");
		}

		// ok button (first button) was pressed
		if (ret == 0)
		{
			logAndNotify("starting download of \"" + progName + "\"");
			return (true);
		}

		cancelRequested = true;
		return (false);
	}


	/**
	 * Supplies logon data through the two buffers and returns whether to go on with the logon.
	 * retryCount 0 is the first attempt; a higher count means the previous data was rejected.
	 */
	public boolean logonCredentials(StringBuffer userIdOut,StringBuffer passwordOut, int messageBoxType, int flags, int retryCount)
	{
		boolean res = false;

		// On a first non-interactive attempt the stored logon is used. Only a missing user id
		// falls through to the dialog; a missing password is appended as empty and logged.
		if ( interactiveMode == 0 && retryCount == 0)
		{
			String password = "";
			String userId = "";
			boolean dialog = false;
			password = readConfigString ("RWSRSU", "RsuLogonPw");

			if (password.equals(""))
			{
				log(20, "Read RsuLogonPw failed or not configured");
				passwordOut.append("");
			} else
			{
				passwordOut.append(password);
			}
			userId = readConfigString ("RWSRSU", "RsuLogonUserId");

			if (userId.equals(""))
			{
				dialog = true;
			} else
			{
				userIdOut.append(userId);
			}
			// return password and name read in configregistry
			if (!dialog) return (true);
		}
		// On any retry the stored logon is deleted first because it just failed. Past 10 retries,
		// or in non-interactive mode, the logon is abandoned. Otherwise the user is asked to
		// retry, and a yes returns true with the buffers left as they are.
		if (retryCount > 0)
		{
			// if logon failed -> delete password from configuration
			int ret = 0;
			deleteConfigValue("RWSRSU", "RsuLogonUserId");
			deleteConfigValue("RWSRSU", "RsuLogonPw");

			if (retryCount > 10)
			{
				// Critical Message Box
				if (!this.popupsDisabled)
				{
					ret = showErrorBoxAndWait(0,"NCP Secure Managed Client",7,"The logon at the Management Server has failed !\n"
							+ "Access data is invalid.\n" +
							"Please contact your system administrator.");
				}

				log(1, "Password: MessageBox: \"Logon at the Management Server failed. Access data is invalid\"");
				return (false);
			}

			if (interactiveMode == 0)
			{
				if (!this.popupsDisabled)
				{
					ret = showErrorBoxAndWait(0,"NCP Secure Managed Client",6,"The logon at the Management Server has failed !\nAccess data is incorrect.\nPlease contact your system administrator.");
				}
				log(1, "PasswordNonInteractive: MessageBox: \"Access data is incorrect.\"");
				return (false);
			}
			else
			{
				if (!this.popupsDisabled)
				{
					ret = showYesNoBoxAndWait(0,"NCP Secure Managed Client",9,"The logon at the Management Server has failed !\nDo you want to enter the access data once more ?");
				}
				else
				{
					ret = 1;
					log(1, "logon failed, try again: popups disabled, answer NO");
				}
				if (ret == 0)
				{
					log(1, "Password: MessageBox: \"Access data is incorrect. Try again?\" answer=YES");
					return (true);
				}

				log(1, "Password: MessageBox: \"Access data is incorrect. Try again?\" answer=NO");
				return (false);
			}
		}
		// Type 1 asks only for the user id; any other type asks for both. With popups disabled res
		// stays false and the logon is abandoned.
		if(messageBoxType == 1) {
			// Ask either user id or password
			if (!this.popupsDisabled)
			{
				res = askCredentialsAndWait("NCP Secure Managed Client", userIdOut, flags);
			}
			else
			{
				log(1, "Password Dlg (User ID): popups disabled, return FALSE");
			}
		}
		else
		{ // ask user id and password
			if (!this.popupsDisabled)
			{
				res = askUserPasswordAndWait("NCP Secure Managed Client", userIdOut, passwordOut, flags);
			}
			else
			{
				log(1, "Password Dlg (User ID, Password): popups disabled, return FALSE");
			}
		}

		// if ok button was pressed dialog returns TRUE
		if (res == true)
		{
			// Stores the entered data so a later non-interactive first attempt can reuse it.
			// checkPackages deletes these items again after a run that was not cancelled and did
			// not end in a client update.
			writeConfigString("RWSRSU", "RsuLogonUserId", userIdOut.toString());
			writeConfigString("RWSRSU", "RsuLogonPw",passwordOut.toString());
		}
		if (!res)
		{
			return (false);
		}
		return (true);
	}

	/**
	 * Shows one of up to nine text variants, chosen by a leading option code. strType must parse
	 * to 1 (info, returns true), 2 (yes/no, true only for the first button) or 3 (error, returns
	 * false). 0, a non-numeric string or any other number is logged and returns false.
	 */
	public boolean showMessageBox(String strType, String str1, String str2, String str3, String str4,
			String str5, String str6, String str7, String str8, String str9, int flags, int level)
	{
		int type = 0;
		boolean lang = false;
		String optLangStr = "";
		String str[] = new String[10];

		try {
			type = Integer.parseInt(strType);
		} catch (NumberFormatException e) {
			log(3,"Message Box: param1 - wrong format");
			return (false);
		}

		if (type == 0)
		{
			log(3,"Message Box: wrong type");
			return (false);
		}
		str[0] = strType;
		str[1] = str1;
		str[2] = str2;
		str[3] = str3;
		str[4] = str4;
		str[5] = str5;
		str[6] = str6;
		str[7] = str7;
		str[8] = str8;
		str[9] = str9;

		int i = 0;
		// Scans all ten strings, including the type string itself. The first character is read as
		// a single-digit option code; an empty string has none. An entry whose code equals
		// clientOptionA wins. Otherwise the last entry with code 2 is used.
		for(i=0; i<str.length;i++)
		{
			//check for option code
			String tmpStr = str[i].substring(0, Math.min(1, str[i].length()));

			// Example with clientOptionA 0: str1 "2: Hello" parses to 2 and is kept as a fallback;
			// str2 "0: Text" matches, so the loop breaks with i = 2 and the message becomes
			// "Text". If strType "2" is the only code-2 entry, the fallback is "2", and cutting
			// three characters leaves an empty message.
			int num=0;
			try {
				num = Integer.parseInt(tmpStr);
			} catch (NumberFormatException e)
			{
				continue;
			}

			if (num == clientOptionA)
			{
				lang = true;
				break;
			} else if (num == 2)
			{
				optLangStr = str[i];
			}
		}
		// i still indexes the matching entry because the loop broke there. Without a match i ends
		// at 10 and this is skipped.
		if (lang)
		{
			optLangStr = str[i];
		}

		// depending on option take the right option or default
		if (!optLangStr.equals(""))
		{
			// Drops the first three characters, taken as the option-code prefix. A shorter text
			// leaves an empty message.
			optLangStr = optLangStr.substring(Math.min(3, optLangStr.length()), optLangStr.length());
		}

		switch(type)
		{
			case 1:
				if (!this.popupsDisabled)
				{
					showInfoBoxAndWait(flags, "NCP Secure Managed Client", level, optLangStr );
				}
				else
				{
					log(1, "Message Box Command: \"" + optLangStr + "\"");
				}
				return (true);

			case 2:
			{
				// Starts at 1 so that with popups disabled the answer counts as No.
				int ret = 1;

				if (!this.popupsDisabled)
				{
					ret = showYesNoBoxAndWait(flags,
							"NCP Secure Managed Client",
							level,
							optLangStr);
				}
				else
				{
					log(1, "Message Box Command: \"" + optLangStr + "\"");
					log(1, "  -> popups diasabled, answer NO");
				}
				// ok button -> return value ==0
				if (ret == 0) return (true);
			}
				return (false);

			case 3:
				if (!this.popupsDisabled)
					showErrorBoxAndWait(flags, "NCP Secure Managed Client", level, optLangStr );
				else
					log(1, "Message Box Command: \"" + optLangStr + "\"");
				return (false);
		}
		log(3,"Message Box: wrong type");
		return (false);
	}

	/**
	 * Worker thread body. It builds the client and reads the log level, popup and last-state
	 * settings once, then loops until endFlag. Each pass checks whether the VPN check time, a VPN
	 * event or the license schedule is due, reads the connection state, and runs either the
	 * license step or a package update, never both in one pass.
	 */
	boolean runUpdateLoop()
	{
		rsuClient = new rsuclient(this);

		boolean 	 updSuccess = false;
		int 		 checkTime = 0;
		int			 llsCheckTime = 0;     // next license server check time
		boolean		 llsForced = false;    // license update was requested by event
		rsuClient.CreateRsuClientConfigObject(filesDirPath);
		int readRsuInt =-1;
		readRsuInt = readConfigInt ("RWSRSU", "RsuLogLevel");
		// A missing RsuLogLevel (-1) or a value below 2 gives 2; larger values are taken as they
		// are.
		if(readRsuInt==-1||readRsuInt<2)
			setLogLevel(2);
		else
			setLogLevel(readRsuInt);
		readRsuInt = readConfigInt ("RWSRSU", "RsuDisablePopups");
		// Any value other than 0 or -1 (unset) disables popups.
		if(readRsuInt==0 || readRsuInt ==-1 )
		{
			popupsDisabled = false;
		}
		else
		{
			popupsDisabled = true;
			log(1, "set all rwsrsu popups disabled");
		}
		rwsState = readConfigInt ("RWSRSU", "LastRsuState");
		if(rwsState==-1)
		{
			rwsState = 0;
		}
		while(endFlag == false)
		{
			boolean vpnEvent = false;
			if (vpnUpdateEvent)
			{
				log(9, "Activate VPN Update by event");
				vpnUpdateEvent = false;
				vpnEvent = true;
			}

			boolean  llsTimeOver;    // TRUE, if LLS check interval is over
			if (llsUpdateEvent.get())
			{
				log(2, "Activate LLS Update by event");
				llsUpdateEvent.set(false);
				llsTimeOver = true;
				llsForced = true;
			}
			else if (llsCheckTime < currentTimeSeconds() || llsForced)
			{
				// llsForced stays true after an event until a license step assigns a new
				// llsCheckTime, so a requested check is retried on every pass until it runs.
				llsTimeOver = true;
			}
			else
			{
				llsTimeOver = false;
			}

			// checkTime and llsCheckTime start at 0, so the first pass always runs and treats the
			// license check as due.
			if (checkTime < currentTimeSeconds() || vpnEvent || llsTimeOver)
			{
				// Watchdog:
				// set next check time to now + 5 sec,
				// because it is possible, that a dialog wants to
				// show a message box.
				checkTime = currentTimeSeconds() + 5;

				RequestInfo info;
				info = readUpdateState(false, llsTimeOver);
				if (!info.startUpdate)
				{
					// Clearing updSuccess here re-enables a VPN update that OnlyOncePerConnection
					// had blocked.
					updSuccess = false;
				}
				else
				{
					String addr = info.host;
					String secondHost = info.secondHost;
					String userId = info.userId;
					int	port = info.port;
					boolean canRetry = info.ready;

					int onlyOncePerConn = 0;
					onlyOncePerConn = readConfigInt("RWSRSU", "OnlyOncePerConnection");
					// With OnlyOncePerConnection nonzero, a VPN update that succeeded is not
					// repeated until a pass finds no update possible.
					if(onlyOncePerConn == -1) onlyOncePerConn = 0;

					// skip the VPN update, if it was successfully done for that connection once
					boolean startVPNUpdate = !(updSuccess == true && onlyOncePerConn != 0);

					// function checks all license related stuff
					if(llsTimeOver) {
						// llsCheckTime is passed as checkTime, so while it is still 0 the stored
						// next-check time from the license data comes back in mode.
						ConfigFlags configFlags = checkLlsState(llsForced, llsCheckTime, false);

						if (configFlags.running)
						{
							// updateLicense returns the next license check time. If neither branch
							// assigns one, llsCheckTime is unchanged and, once past, the next pass
							// again counts as license time and skips the VPN update.
							llsCheckTime = updateLicense();
							llsForced = false;
						} else if (configFlags.mode != 0)
						{
							llsCheckTime = configFlags.mode;
							llsForced = false;
						}
					}

					if (startVPNUpdate == true && llsTimeOver == false)
					{
						log (99, "start update VPN");
						// performUpdate returns the absolute time of the next VPN check, which
						// replaces the 5-second watchdog value set above.
						CheckResult updResult =  performUpdate(addr, secondHost, userId, port, canRetry, false);
						updSuccess =updResult.valid;
						checkTime = updResult.nextCheckTime;
					}
				}
			}
			// The loop checks endFlag every 5 seconds; onDestroy interrupts the sleep.
			if (endFlag == false)
			{
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// check the end flag again
				}
				continue;
			}
			log(20, "end flag is set -> stop main loop");
			break;
		}
		rsuClient.DeleteRsuClientConfigObject();
		rsuClient.rsuclientExit();
		return(true);
	}


	/**
	 * Runs one package check and turns its SyncState into the next check time. A success without a
	 * client update resets the counters and waits the server's interval. After a client update,
	 * valid stays unset and checkTime stays 0, so the next loop pass checks again. Failures retry
	 * after 15 s, after 3600 s, or always after 600 s for LAN FN (canRetry true).
	 */
	CheckResult	performUpdate(String addr, String secondHost,
			String userId, int port, boolean canRetry, boolean startLanUpdate)
	{
		CheckResult ret = new CheckResult();
		SyncState state;
		int checkTime = 0;

		// State 1 while the check runs; setRwsState(0) at the end reports idle again.
		setRwsState(1);
		if (startLanUpdate) log(2, "Start Update (LAN)");
		else				log(2, "Start Update (VPN)");
		state = checkPackages(addr, secondHost, userId, port, startLanUpdate);

		if (state.active)
		{
			if (!state.done)
			{
				ret.valid = true;

				// important step: reset fail count
				if (startLanUpdate)
				{
					vpnFailCount = 0;
					lanFailCount = 0;
					lanFnFailCount = 0;
				}
				else
				{
					vpnFailCount = 0;
					lanFailCount = 0;
					lanFnFailCount = 0;
				}

				if (!cancelRequested)
				{
					checkTime = currentTimeSeconds() + state.checkInterval;

					if (startLanUpdate)
					{
						if (canRetry)
						{
							logAndNotify("update ok (LAN FN) --> next update in " + state.checkInterval + " sec");
						} else
						{
							logAndNotify("update ok (LAN) --> next update in " + state.checkInterval + " sec");
						}
					} else
					{
						logAndNotify("update ok (VPN) --> next update in " + state.checkInterval + " sec");
					}
				}
			}
		} else if (!cancelRequested)
		{
			// fail: fast check of time depend for normal update and check fail count
			if (startLanUpdate)
			{
				if (canRetry)
				{
					lanFnFailCount = lanFnFailCount + 1;
					if (lanFnFailCount >= 15)
					{
						lanFnFailCount = 0;
						checkTime =  currentTimeSeconds() + 600;
						logAndNotify("update failed (LAN FN) --> next update in " + 600 + " sec");

						if (pendingRetry != 0)
						{
							pendingRetry = 0;
							resetFlag(pendingRetry);
						}
					} else
					{
						checkTime = currentTimeSeconds() + 600;
						logAndNotify("update failed (LAN FN) --> next update in " + 600 + " sec");
					}
				} else
				{
					lanFailCount = lanFailCount + 1;
					if (lanFailCount >= 5)
					{
						lanFailCount = 0;
						checkTime = currentTimeSeconds() + 3600;
						logAndNotify("update failed (LAN) --> next update in " + 3600 + " sec");

						if (pendingRetry != 0)
						{
							pendingRetry = 0;
							resetFlag(pendingRetry);
						}
					} else
					{
						checkTime = currentTimeSeconds() + 15;
						logAndNotify("update failed (LAN) --> next update in " + 15 + " sec");
					}
				}
			} else
			{
				vpnFailCount = vpnFailCount + 1;

				// Example: failures 1 to 4 each schedule now + 15 s. The fifth resets the counter
				// to 0 and waits 3600 s, so the cycle starts over an hour later.
				if (vpnFailCount >= 5)
				{
					vpnFailCount = 0;
					checkTime = currentTimeSeconds() + 3600;
					logAndNotify("update failed (VPN) --> next update in " + 3600 + " sec");

					if (pendingRetry != 0)
					{
						pendingRetry = 0;
						resetFlag(pendingRetry);
					}
				} else
				{
					checkTime =  currentTimeSeconds() + 15;
					logAndNotify("update failed (VPN) --> next update in " + 15 + " sec");
				}
			}
		}

		// A cancel overrides any time set above: a day for VPN and plain LAN, 600 s for LAN FN.
		// The flag is cleared so the next run starts fresh.
		if (cancelRequested)
		{
			if (startLanUpdate)
			{
				if (canRetry)
				{
					lanFnFailCount = 0;
					checkTime = currentTimeSeconds() + 600;
					logAndNotify("update canceled (LAN FN) --> next update in " + 600 + " sec");
				} else
				{
					lanFailCount = 0;
					checkTime = currentTimeSeconds() + 86400;
					logAndNotify("update canceled (LAN) --> next update in " + 86400 + " sec");
				}
			} else
			{
				vpnFailCount = 0;
				checkTime =  currentTimeSeconds() + 86400;
				logAndNotify("update canceled (VPN) --> next update in " + 86400 + " sec");
			}

			cancelRequested = false;
			if (pendingRetry != 0)
			{
				pendingRetry = 0;
				resetFlag(pendingRetry);
			}
		}

		setRwsState(0);
		ret.nextCheckTime = checkTime;
		return (ret);
	}


	/**
	 * running is true only when ReadLlsInfo succeeds, the license update state is 1, and either
	 * requestFromDlg is set or the stored next check has passed. mode carries a time for the
	 * caller: a day ahead when license updates are not active, or the stored next check when
	 * checkTime is 0. In other cases mode is never assigned.
	 */
	ConfigFlags checkLlsState(boolean requestFromDlg, int checkTime, boolean secureState)
	{
		ConfigFlags ret = new ConfigFlags();

		if (!rsuClient.ReadLlsInfo(llsData))
		{
			log(5, "Read license server information failed");
			ret.running = false;
			return (ret);
		}

		// check, if lls update is active
		if (llsData.llsState != 1 )
		{
			log(5, "Local License Server Update not active");
			// next check: 24h
			ret.mode = currentTimeSeconds() + 86400;
			ret.running = false;
			return (ret);
		}

		// store the "old" next check time
		if (checkTime == 0)
		{
			ret.mode = llsData.llsNextCheck;
		}
		if ( requestFromDlg)
		{
			ret.running = true;
			return (ret);
		}

		if (currentTimeSeconds() > llsData.llsNextCheck )
		{
			ret.running = true;
			return (ret);
		}

		log(10, "dont start license update (time)");
		ret.running = false;
		return (ret);
	}


	/**
	 * Logs on to the license server given in llsData, with its port, auth code and bundle serial
	 * and no second address, then requests and stores the license. Returns now plus the failed
	 * interval when the logon fails, and now plus the success interval otherwise, even when the
	 * request itself fails. Code 20 marks the logon failure, 21 a request or save failure and
	 * retAction 5, and 22 retAction 2.
	 */
	int updateLicense()
	{
		int checkTime = 0;

		logAndNotify("Start license update");

		ErrorInfo info = connectRsu (llsData.llsAddress,
				"", llsData.serialNumber,
				0, false, true,
				llsData.llsPort,
				llsData.llsAuthCode, llsData.bundleSerialNumber);
		if ( !info.ok)
		{
			logAndNotify("Update License failed (logon)");
			notifyCode(20);
			checkTime = currentTimeSeconds() + llsData.llsCheckIntervalFailed;
			isDone();
			return (checkTime);
		}


		if (!rsuClient.RequestLicense(llsData))
		{
			logAndNotify("Update License failed (request license)");
			notifyCode(21);
			checkTime = currentTimeSeconds() + llsData.llsCheckIntervalSuccess;
		} else
		{
			checkTime = currentTimeSeconds() + llsData.llsCheckIntervalSuccess;
			// The received data is stored together with the next check time. SendNewLicSecretOkMsg
			// goes out only after that write succeeds.
			if (rsuClient.WriteLlsInfo(llsData, checkTime) == true)
			{
				rsuClient.SendNewLicSecretOkMsg();

				// retAction 2, 3, 4 and 5 all lead to a service-changed notification; 2 and 5 also
				// send a code below.
				if ( llsData.retAction == 2 ||
						llsData.retAction == 4 ||
						llsData.retAction == 3 ||
						llsData.retAction == 5)
				{
					// the service must be notified about the changed database
					log(20, "Send db changed massage to service");
					if (!notifyServiceChanged())
					{
						log(2, "Send db changed massage to service failed");
					}
				}

				if (llsData.retAction == 2)
				{
					notifyCode(22);
				}

				if (llsData.retAction == 5)
				{
					notifyCode(21);
				}

				logAndNotify("License update ok");
			}
			else
			{
				notifyCode(21);
				logAndNotify("License update failed");
			}
		}

		rsuClient.DisconnectRsuClient (true);
		isDone();
		return (checkTime);
	}

	private boolean reconnecting = false;   // true while checkPackages runs again after a terminated connection
	/**
	 * One full session with the server: connect to the first address, then the second if allowed,
	 * update the enterprise license, then process the server's update list until an entry fails or
	 * a client update is done. Afterwards it disconnects, reports the outcome, sends start, stop
	 * or reset for changed configuration or certificates, and maps the result code onto
	 * syncState.active.
	 */
	private SyncState checkPackages(String addr, String secondHost,
			String userId, int port, boolean lanMode)
	{
		StringBuffer packageName = new StringBuffer();
		StringBuffer packageDispName = new StringBuffer();
		SyncState syncState = new SyncState();

		// Product info is read before connecting because connectToServer sends it in the logon
		// data, and it is read again once connected.
		readProductInfo();

		ErrorInfo info = connectRsu(addr, secondHost, userId, port, lanMode, false, 0, "", "");
		syncState.checkInterval = info.checkInterval;
		int retCode;

		if (info.ok)
		{
			boolean config = false;
			boolean pkcs12Changed = false;
			boolean newData = false;
			boolean workOnNextPackage = true;

			readProductInfo();
			Option option = updateEnterpriseLicense();

			if (!option.ready)
			{
				log(2, "Update Enterprise License failed -> Stop Update");
				// The failure code from updateEnterpriseLicense (2001 to 2004) becomes retCode, so
				// the package loop never runs and the session counts as inactive.
				retCode = option.size;
				workOnNextPackage = false;
			} else
			{
				retCode = 0;
			}
			// Entries are numbered from 1. RequestPackageFromUpdateList is evaluated before
			// workOnNextPackage, so it is called once more after a stop before the loop exits.
			int num = 1;

			// main loop for software update, breakout if an error occur
			// (retCode != 0) or a application update was done successfully
			while (rsuClient.RequestPackageFromUpdateList(num, packageName, packageDispName) && workOnNextPackage )
			{
				log(20, "work package from list: " + packageName);
				// Names are matched by prefix in this order, and a name that matches none goes to
				// requestNamedPackage. retCode is 0 whenever an entry is reached, so a skipped
				// package type leaves it at 0.
				if (packageName.toString().startsWith("RWSRSU"))
				{
					StatusFlags status = requestClientPackage();
					retCode = status.resultCode;
					// A finished client update ends the loop, and performUpdate then schedules an
					// immediate recheck.
					syncState.done = status.updated;
					if (retCode != 0) {
						reportUpdateFailure(retCode, packageName.toString(), packageDispName.toString());
						workOnNextPackage = false;
					}
					if (syncState.done) {
						workOnNextPackage = false;
					}
				} else if (packageName.toString().startsWith("CLIENT_SW")) {
					log(1, "CLIENT_SW not supported for Android -> do nothing");
				} else if (packageName.toString().startsWith("RWSCFG"))  // received config update -> db changed
				{
					StatusFlags status = requestConfigPackage();
					retCode = status.resultCode;
					newData = status.newData;
					config = status.configChanged;
				} else if (packageName.toString().startsWith("RWSP12CFG")) {
					// From server version 300 on, old data files are cleared first; the same
					// version test is passed to CopyRenameRsuP12s.
					if (rsuClient.GetServerVersion() >= 300)
					{
						clearRsuDataFiles();
					}
					StatusFlags status = requestPkcs12Package();
					retCode = status.resultCode;
					newData = status.newData;
					pkcs12Changed = status.certificateChanged;
				} else if (packageName.toString().startsWith("HWP12CFG")) {
					log(1, "HWP12CFG not supported for Android -> do nothing");
				} else if (packageName.toString().startsWith("CONMAN")) {
					log(1, "CONMAN not supported for Android -> do nothing");
				} else if (packageName.toString().startsWith("CACERTRWS")) {
					StatusFlags status = requestCaCertPackage();
					retCode = status.resultCode;
					newData = status.newData;
				} else if (packageName.toString().startsWith("USERDEFINED")) {
					log(1, "USERDEFINED not supported for Android -> do nothing");
				} else if (packageName.toString().startsWith("UNKNOWN")) {
					log(1, "UNKNOWN not supported for Android -> do nothing");
				} else {
					StatusFlags status = requestNamedPackage(packageName.toString());
					retCode = status.resultCode;
					newData = status.newData;
				}

				if (retCode != 0)
				{
					reportUpdateFailure(retCode, packageName.toString(), packageDispName.toString());
					workOnNextPackage = false;
				}

				num ++;
			}

			rsuClient.DisconnectRsuClient (option.ready);

			// Skipped after a cancel or a client update. Otherwise the stored logon is removed and
			// one outcome is reported, checked in this order: connection gone, code 11, code 3,
			// other error, nothing new, new data. The readUpdateState call also updates
			// lanRetryCount and clientOptionB, as every call does.
			if (!cancelRequested && syncState.done == false)
			{
				deleteConfigValue("RWSRSU", "RsuLogonUserId");
				deleteConfigValue("RWSRSU", "RsuLogonPw");

				// report the result of the whole update action
				if (readUpdateState(lanMode, false).startUpdate == false)
				{
					logAndNotify("The Connection to the Management Server is not active anymore !");
				} else if (retCode == 11)
				{
					logAndNotify("Package " + packageDispName + " not active");
				} else if (retCode == 3)
				{
					logAndNotify("Package " + packageDispName + " not compatible");
				} else if (retCode != 0)
				{
					logAndNotify("Failure during Software Update");
				} else if (newData == false)
				{
					logAndNotify("Software is the current release");
				}
				else if (newData == true)
				{
					logAndNotify("finished");
				}

				// finishUpdate runs only for the initial user; other users get the notifications
				// below instead.
				if (retCode == 0 && rsuClient.GetIsInitialUser())
				{
					log(10, "rwsrsu: Disconnect");
					finishUpdate(config, lanMode);
				}
			}
			// For other users a LAN config change sends start and a VPN config change sends reset.
			// A LAN certificate change sends stop regardless of user.
			if ( config && lanMode && rsuClient.GetIsInitialUser() == false )
			{
				notifyStart();
			}

			if ( pkcs12Changed && lanMode )
			{
				// the update of the pkcs12 certificate makes all connections inactive
				notifyStop();
			}
			if ( config && !lanMode && rsuClient.GetIsInitialUser() == false )
			{
				notifyReset();
			}

		} else
		{
			retCode = 0;
			// no error report here
		}

		isDone();

		// set active to false if:
		// main start address not reachable
		// other error during the package update
		if ( !info.ok )
		{
			// No connection means inactive; 0, 3 and 11 mean active; 8 on the first try takes the
			// result of the nested check; anything else, including 2001 to 2004 and 10, means
			// inactive. An inactive result makes performUpdate count a failure.
			syncState.active = false;
		} else if ( retCode == 0 )
		{
			syncState.active = true;
		} else if ( retCode == 3 || retCode == 11)
		{
			syncState.active = true;
		}
		else if (retCode == 8 && !reconnecting)
		{
			// connection to the management server was terminated -> check again, once
			reconnecting = true;
			// The nested call runs with reconnecting true, so a second 8 falls to the inactive
			// branch instead of recursing again.
			syncState = checkPackages(addr, secondHost, userId, port, lanMode);
			reconnecting = false;
		}
		else
		{
			syncState.active = false;
		}

		if ( syncState.done == false && syncState.active == true )
		{
			if (pendingRetry != 0)
			{
				pendingRetry = 0;
				resetFlag(pendingRetry);
			}
		}

			return (syncState);
	}

	/**
	 * Returns ready true when the server is older than version 500, or when a new server id or
	 * license (message type 3 or 4) was saved. Every failure sets ready false and puts its code in
	 * size: 2001 request failed, 2002 type 1, 2003 any other type, 2004 saving failed. The request
	 * uses the values from readProductInfo, so that read must come first.
	 */
	private Option updateEnterpriseLicense()
	{
		Option option = new Option();
		rsuclientRequestLicEpData data = new rsuclientRequestLicEpData();

		if (rsuClient.GetServerVersion() < 500)
		{
			log(2, "Enterprise license: SEM doesn't support lic update -> ok");
			option.ready = true;
			return (option);
		}

		data.semId = semId;
		data.swVerNr = swVerNr;
		data.curSerial = serialNr;
		data.curKey = licKey;

		if (!rsuClient.RequestLicenseEp(data))
		{
			log(2, "Enterprise license: request license failed");
			option.ready = false;
			option.size = 2001;
			return (option);
		}

		if (data.retMsgType == 3)
		{
			log(10, "Enterprise license: new sem id");
		}
		else if (data.retMsgType == 4)
		{
			log(10, "Enterprise license: new lic");
		}
		else if (data.retMsgType == 1)
		{
			log(10, "Enterprise license: no changes (wrong SEM ID)");
			option.ready = false;
			option.size = 2002;
			return (option);
		}
		else
		{
			log(2, "Enterprise license: unknown action");
			option.ready = false;
			option.size = 2003;
			return (option);
		}

		if (!rsuClient.WriteEpLicInfo(data))
		{
			log(2, "Enterprise license: save values failed");
			option.ready = false;
			option.size = 2004;
			return (option);
		}
		if (data.retNewLicReceived) {
			log(2, "Enterprise license: new lic received - send check license message to service");
			notifyLicenseChanged();
		}

		if (data.retMsgType == 3 ||
				data.retMsgType == 4) {
			log(20, "Enterprise license: send message to service");
			if (!notifyServiceChanged())
			{
				log(2, "Enterprise license: send message to service failed");
			}
		}

		option.ready = true;
		return (option);
	}


	/**
	 * Reports the installed versions, then requests the client package under a fixed name. updated
	 * is true only for result 0 with new files; a nonzero result is logged through
	 * reportPackageError.
	 */
	private StatusFlags requestClientPackage()
	{
		StatusFlags status = new StatusFlags();
		rsuclientRequestPkgRet pkgRet = new rsuclientRequestPkgRet();
		int localRes = 0;
		String pkgName = "";
		int  progVer = -1;


		rsuClient.SetInstalledVerNr (400,
									 installedProdVerNr, installedServicePackNr, buildNumber);

		pkgName = "RWSRSUANDROID";

		localRes = rsuClient.RequestPackage( pkgName, progVer, pkgRet, false);
		status.resultCode = localRes;

		log(2, "Request Package " + pkgName + " ret=" + localRes + " new=" + pkgRet.newFiles );

		if (localRes == 0 && pkgRet.newFiles == true)
		{
			status.updated = true;

			logAndNotify("Download Update Client Software ok");
		} else if (localRes != 0)
		{
			reportPackageError(localRes);
		}
	   return (status);
	 }
	
	/**
	 * ResetLastErrId before the request makes GetLastErrId below refer to this request only.
	 * Result 3 is reported unless the last error is 10001. With new files, ncpphone.cnf is copied
	 * from the data path to the phonebook path and the data counts as new even for a nonzero
	 * result; only result 0 gets the success message.
	 */
	private StatusFlags requestConfigPackage()
	{
		StatusFlags status = new StatusFlags();
		rsuclientRequestPkgRet pkgRet = new rsuclientRequestPkgRet();
		String pkgName= "";
		String serverName = "";
		int localRes = 0;
		int  progVer = -1;
		String phonebookFile = "";

		pkgName = "RWSCFG";

		// clear
		serverName = "";

		rsuClient.ResetLastErrId();
		localRes = rsuClient.RequestPackageEx( pkgName,progVer,serverName, pkgRet, false);
		status.resultCode = localRes;

		log(2, "Request Package " + pkgName + " ret= " + localRes + " new=" + pkgRet.newFiles );

		if (localRes == 3)
		{
			int lastError = rsuClient.GetLastErrId();
			if (lastError != 10001)
			{
				logAndNotify("Client Configuration not found on Management Server");
			}
		}
		else if(pkgRet.newFiles)
		{
			phonebookFile = rsuClient.GetPhonebookPath() + "/ncpphone.cnf";
			String sourceFile = rsuClient.GetRsuDataPath() + "/ncpphone.cnf";

			// The copy result is only logged; a failed copy still marks the configuration as
			// changed.
			if (callback.copyFile(sourceFile,phonebookFile,false) == false)
			{
				log(2, "Copy ncpphone.cnf file failed (" + sourceFile +" -> " + phonebookFile + ")");
			} else
			{
				log(2, "Copy ncpphone.cnf file ok (" + sourceFile +" -> " + phonebookFile + ")");
			}

			if (localRes == 0)
			{
				logAndNotify("Download new Configuration ok");
			}

			status.newData = true;
			status.configChanged = true;

		}

		return status;
	}
	
	/**
	 * Result 7 is reported as the file missing on the server. New files are copied and renamed to
	 * hw.p12; if that fails, resultCode becomes 10, which stops the package loop and makes the
	 * session inactive.
	 */
	private StatusFlags requestPkcs12Package()
	{
		StatusFlags status = new StatusFlags();
		rsuclientRequestPkgRet pkgRet = new rsuclientRequestPkgRet();
		String pkgName= "";
		int localRes = 0;
		int  progVer = -1;

		pkgName = "RWSP12CFG";

		localRes = rsuClient.RequestPackage( pkgName,
				progVer,pkgRet,false);
		status.resultCode = localRes;

		log(2, "Request Package " + pkgName + " ret= " + localRes + " new=" + pkgRet.newFiles );

		if (localRes == 7)
		{
			logAndNotify("PKCS12-File not found on Management Server");
		}
		else if(pkgRet.newFiles)
		{
			if (rsuClient.CopyRenameRsuP12s( null, "hw.p12", (rsuClient.GetServerVersion() >= 300)) )
			{
				logAndNotify("Download new Certificate ok");

				status.newData = true;
				status.certificateChanged = true;
			}
			else
			{
				status.resultCode = 10;
			}
		}

		return status;
	}
	
	private StatusFlags requestCaCertPackage()
	{
		StatusFlags status = new StatusFlags();
		rsuclientRequestPkgRet pkgRet = new rsuclientRequestPkgRet();
		String pkgName= "";
		int localRes = 0;

		pkgName = "CACERTSRWS";

		localRes = rsuClient.RequestPackage( pkgName,
				-1,
				pkgRet, false);
		status.resultCode = localRes;

		log(2, "Request Package CACERTSRWS ret = " + localRes + " new=" + pkgRet.newFiles );
		// New files mark new data whatever the result; only result 0 is announced.
		if (pkgRet.newFiles == true)
		{
			if (localRes == 0)
				logAndNotify("Download new CA Certificates ok");

			status.newData = true;
		}
		return status;
	}

	/**
	 * Handles any package name no prefix matched, passing the name through as it is.
	 */
	private StatusFlags requestNamedPackage(String pkgName)
	{
		StatusFlags status = new StatusFlags();
		rsuclientRequestPkgRet pkgRet = new rsuclientRequestPkgRet();
		int localRes = 0;
		int  progVer = -1;

		localRes = rsuClient.RequestPackage( pkgName,
				progVer,
				pkgRet, false);
		status.resultCode = localRes;

		log(2, "Request Package " + pkgName + " ret = " + localRes + " new=" + pkgRet.newFiles );

		if (pkgRet.newFiles == true)
		{
			if (localRes == 0)
				logAndNotify("Download " + pkgName + " ok");

			status.newData = true;
		}
		return status;
	}
	
	/**
	 * Reads a block of state packets from the callback and decides whether an update may start.
	 * Besides the returned RequestInfo it changes clientOptionB, lanRetryCount and, until one read
	 * succeeds, the product info. Without a callback or data it returns a freshly built
	 * RequestInfo.
	 */
	private RequestInfo readUpdateState(boolean lanMode, boolean isCheckup)
	{
		final int MAX_PACKET_SIZE = 5000;
		final int MAX_MACHINE_MAILSLOT_MESSAGE_SIZE = 256;
		int packetsRead = 0;
		int productState = 0;
		int connStatus = 0;
		byte[] buf = new byte[MAX_PACKET_SIZE];
		byte[] bMulti = new byte[MAX_MACHINE_MAILSLOT_MESSAGE_SIZE];
		RequestInfo reqInfo = new RequestInfo ();

		if (callback == null)
				return (reqInfo);

		packetsRead = callback.readPackets(buf, MAX_PACKET_SIZE);

		if (packetsRead == 0)
		{
			return (reqInfo);
		}
		// Clamped to the buffer size, which is the largest count the parser uses.
		if (packetsRead > MAX_PACKET_SIZE)
		{
			packetsRead = MAX_PACKET_SIZE;
		}
		reqInfo.host = "0.0.0.0";
		reqInfo.secondHost = "0.0.0.0";

		// packet items: 2 bytes op code, 2 bytes length, data
		int i = 0;
		// Each item is a 2-byte op code and a 2-byte length, both little-endian, then that many
		// data bytes. Example: 0x61 0x00 0x04 0x00 followed by four data bytes is op code 'a' with
		// length 4, and i moves on by 4 + 4.
		while (i + 4 <= packetsRead && packetsRead > 0)
		{
			int opCode = 0;
			int opLen = 0;
			System.arraycopy(buf, i, bMulti, 0, 2);
			opCode = bytesToInt(bMulti,2);
			i += 2;
			System.arraycopy(buf, i, bMulti, 0, 2);
			opLen = bytesToInt(bMulti,2);
			i += 2;

			// A length beyond the data read ends parsing; values from earlier items are kept.
			if (opLen < 0 || opLen > packetsRead - i || i + 4 > buf.length)
			{
				break;
			}

			switch(opCode)
			{
				// Four-byte values are read little-endian from the start of the item data.
				case 'I':
					Arrays.fill(bMulti, (byte)0); // clear it just in case
					System.arraycopy(buf, i, bMulti, 0, 4);
					productState = bytesToInt(bMulti,4);
					break;

				case 'a':
					Arrays.fill(bMulti, (byte)0); // clear it just in case
					System.arraycopy(buf, i, bMulti, 0, 4);
					connStatus = bytesToInt(bMulti,4);
					break;

				case 'q':
					Arrays.fill(bMulti, (byte)0); // clear it just in case
					System.arraycopy(buf, i, bMulti, 0, 4);
					int valid = bytesToInt(bMulti,4);
					if (valid == 0)
					{
						reqInfo.ready = false;
					}
					else
					{
						reqInfo.ready = true;
					}
				break;

				// Example: data bytes d0 d1 d2 d3 give host "d3.d2.d1.d0", each byte printed as a
				// decimal from 0 to 255.
				case 'g': // IP address, bytes in reverse order
					Arrays.fill(bMulti, (byte)0); // clear it just in case
					System.arraycopy(buf, i + 3, bMulti, 0, 1);
					int ip1 = bytesToInt(bMulti,1);
					System.arraycopy(buf, i + 2, bMulti, 0, 1);
					int ip2 = bytesToInt(bMulti,1);
					System.arraycopy(buf, i + 1, bMulti, 0, 1);
					int ip3 = bytesToInt(bMulti,1);
					System.arraycopy(buf, i, bMulti, 0, 1);
					int ip4 = bytesToInt(bMulti,1);
					reqInfo.host = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
					break;

				case 'h': // second IP address, bytes in reverse order
					Arrays.fill(bMulti, (byte)0); // clear it just in case
					System.arraycopy(buf, i + 3, bMulti, 0, 1);
					int ip5 = bytesToInt(bMulti,1);
					System.arraycopy(buf, i + 2, bMulti, 0, 1);
					int ip6 = bytesToInt(bMulti,1);
					System.arraycopy(buf, i + 1, bMulti, 0, 1);
					int ip7 = bytesToInt(bMulti,1);
					System.arraycopy(buf, i, bMulti, 0, 1);
					int ip8 = bytesToInt(bMulti,1);
					reqInfo.secondHost = ip5 + "." + ip6 + "." + ip7 + "." + ip8;
					break;

				// The access mode picks clientOptionB for the next CreateRsuClientObject call.
				// Four of the modes depend on lanMode, and any unlisted mode gets the default
				// value.
				case 0xc9:
					Arrays.fill(bMulti, (byte)0);
					System.arraycopy(buf, i, bMulti, 0, 4);
					int accessMode = bytesToInt(bMulti,4);
					switch (accessMode)
					{
					case 0:
						clientOptionB = 32;
						break;
					case 4:
						clientOptionB = 16;
						break;
					case 10:
					case 14:
					case 16:
						clientOptionB = 64;
						break;
					case 18:
						clientOptionB = 4096;
						break;
					case 8:
					case 15:
					case 19:
					case 20:
						if (lanMode)
						{
							clientOptionB = 8192;
						} else
						{
							clientOptionB = 128;
						}
						break;
					default:
						clientOptionB = 12528;
						break;
					}
					break;

				// new String decodes all 256 bytes of the buffer with the platform default
				// charset, so the zero bytes after the id are part of the string.
				case 0xd6:
					Arrays.fill(bMulti, (byte)0); // clear it just in case
					System.arraycopy(buf, i, bMulti, 0, Math.min(opLen, bMulti.length));
					reqInfo.userId = new String(bMulti);
					break;

				case 0xda:
					Arrays.fill(bMulti, (byte)0);
					System.arraycopy(buf, i, bMulti, 0, 4);
					bytesToInt(bMulti,4);
					break;

				case 0xf3:
					Arrays.fill(bMulti, (byte)0);
					System.arraycopy(buf, i, bMulti, 0, 4);
					reqInfo.port = bytesToInt(bMulti,4);
					break;

				default:
					break;
			}
			i+=opLen;
		}

	  // LAN mode drops the addresses and user id from the packets and uses the LanIp1, LanIp2 and
	  // LanId config items instead; without LanIp1 no LAN update starts.
	  if (lanMode)
	  {
		  clientOptionB = 8192;
		  reqInfo.flags = 8;
		  reqInfo.host = "0.0.0.0";
		  reqInfo.secondHost = "0.0.0.0";
		  reqInfo.userId = "";

		  // get current lan ip settings
		  Credentials credentials = readLanInfo();
		  if (!credentials.valid)
		  {
				  if (pendingRetry != 0)
				  {
					  pendingRetry = 0;
					  resetFlag(pendingRetry);
				  }
				  reqInfo.startUpdate = false;
				  return (reqInfo);
		  }
		  else
		  {
			  reqInfo.host = credentials.lanIp1;
			  reqInfo.secondHost = credentials.lanIp2;
			  reqInfo.userId = credentials.lanId;
		  }
	  }

	  boolean startUpdate;
	  boolean decided;
	  if ((productState > 1 && connStatus == 2) &&
			  (reqInfo.host.equals("0.0.0.0") == false || isCheckup))
	  {
		  if (lanMode)
		  {
			  log(10, "GetRwsState: VPN connected -> don't start a LAN Update");
			  startUpdate = false;
			  decided = false;
		  } else
		  {
			  // the first check after the connection is up does not start the update
			  lanRetryCount++;
			  if (lanRetryCount <= 1)
			  {
				  startUpdate = false;
				  decided = true;
			  } else
			  {
				  startUpdate = true;
				  decided = true;
			  }
		  }
	  }
	  else
	  {
			startUpdate = lanMode && reqInfo.host.equals("0.0.0.0") == false;
			decided = startUpdate;
	  }

	  // 64 goes into productFlags before the read, so it is ored into the product info from the
	  // first successful read on.
	  if (initialCheck)
	  {
			productFlags = 64;
			initialCheck = !readProductInfo();
	  }

	  if (decided)
	  {
		  reqInfo.startUpdate = startUpdate;
		  return (reqInfo);
	  }

	  // no connection possible
	  if (pendingRetry != 0)
	  {
		  pendingRetry = 0;
		  resetFlag(pendingRetry);
	  }
	  // An undecided VPN pass resets the counter, so the update again needs two consecutive ready
	  // passes.
	  if (lanMode == false)
	  {
		  lanRetryCount = 0;
	  }
	  reqInfo.startUpdate = false;
	  return (reqInfo);
	}

	private Credentials readLanInfo()
	{
		Credentials credentials = new Credentials();
		credentials.valid = true;
		credentials.lanId  = readConfigString ("RWSRSU", "LanId");

		String data = readConfigString("RWSRSU", "LanIp1");
		if (data.equals(""))
		{
			credentials.lanIp1 = "0.0.0.0";
			credentials.valid = false;
		}
		else
		{
			credentials.lanIp1 = data;
		}

		data = readConfigString ("RWSRSU", "LanIp2");
		if (data.equals(""))
			{
			credentials.lanIp2 = "0.0.0.0";
		}
		else
		{
			credentials.lanIp2 = data;
		}
		return (credentials);
	}

	/**
	 * Copies the product data into the fields used by the logon and license requests; on failure
	 * the old values stay. logProductInfo runs either way.
	 */
	private boolean readProductInfo()
	{
		boolean success = false;
		if(rsuClient != null)
		{
			rsuclientProductInfoData productInfo = new rsuclientProductInfoData();
			success = rsuClient.ReadProductInfo(productInfo);
			if (success)
			{
				fullSoftwareUpdate = productInfo.fullSoftwareUpdate;
				semId = productInfo.semId;
				swVersion = productInfo.swVersion;
				buildNr = productInfo.buildNr;
				oemNr = productInfo.oemNr;
				swVerNr = productInfo.swVerNr;
				serialNr = productInfo.serial;
				licKey = productInfo.key;
				installedProdVerNr = productInfo.ProdVerNr;
				installedServicePackNr = productInfo.ServicePackNr;
				licenseVersion = productInfo.LicVer;
				licServerState = productInfo.LicSrvState;
				additionalProdInfo = productInfo.AddProdInfo;
				additionalProdInfo |= productFlags;

				//get build nr from buildNr String (split)
				try
				{
					// The build number is the second space-separated token: "Build 1234" gives
					// 1234. A string without a space or with a non-numeric token throws and yields
					// 0.
					buildNumber = Integer.parseInt(buildNr.split(" ")[1]);
				}
				catch (Exception e)
				{
					log(20,"UpdateProductInfo - get build number failed - use 0 (" + buildNr + ")");
					buildNumber = 0;
				}
			}

			//The following logging info helps to find out faster, what version a user have.
			logProductInfo();
			return success;
		}
		log(20,"UpdateProductInfo - no rsuclient object");
		return false;
	}

	/**
	 * Only the first set OEM bit and the first set edition bit are printed, checked from the
	 * lowest bit up.
	 */
	private void logProductInfo()
	{
		log(3,"   additional product info: " + Integer.toHexString(additionalProdInfo));
		String string= "     product info: ";
		if ((additionalProdInfo & 0x01) > 0)
			string+= "OEM" + "0";
		else if ((additionalProdInfo & 0x02) > 0)
			string+= "OEM" + "1";
		else if ((additionalProdInfo & 0x04) > 0)
			string+= "OEM" + "2";
		else if ((additionalProdInfo & 0x08) > 0)
			string+= "OEM" + "3";
		else string+= "OEM" + "-1";
		string+= ", ";

		if ((additionalProdInfo & 0x20) > 0)
			string+= "E";
		else if ((additionalProdInfo & 0x40) > 0)
			string+= "PRO";
		else string+= "UNKNOWN";

		string+= "-Version";

		if ((additionalProdInfo & 0x200) > 0)
			string+= " (Business)";
		if ((additionalProdInfo & 0x400) > 0)
			string+= " (Entry)";

		string+= ", PKI=";
		if ((additionalProdInfo & 0x10) > 0)
			string+= "YES";
		else
			string+= "NO";
		log(3,string);

		string= "     userdefined flags: ";
		if ((additionalProdInfo & 0x10000000) > 0)
			string+="USER1";
		string+= " ";
		if ((additionalProdInfo & 0x20000000) > 0)
			string+="USER2";
		string+= " ";
		if ((additionalProdInfo & 0x40000000) > 0)
			string+="USER3";
		string+= " ";
		// Bit 31 makes the int negative, so this test uses != 0 where the others use > 0.
		if ((additionalProdInfo & 0x80000000) != 0)
			string+="USER4";
		string+= " ";
		log(3,string);
	}

	/**
	 * Reloads log level and interactive mode from config, picks the port, creates the client
	 * object and connects to the first address, then to the second if allowed. On success it sends
	 * stored package return messages and the requested log files (not for license updates) and
	 * takes the check interval from the server. Otherwise checkInterval stays 3600. info.message
	 * holds the address that worked, or 0.0.0.0.
	 */
	private ErrorInfo connectRsu(String pImpMachStateIP, String pImpMachStateSrv , String userId, int infoOnly, boolean lanMode, boolean isLlsUpdate, int tryPort, String llsAuthKey, String bundleSerialNumber)
	{
		ErrorInfo info = new ErrorInfo();

		int  port = tryPort;
		int level =readConfigInt("RWSRSU", "RsuLogLevel");
		if(level == -1 )
			setLogLevel(2);
		else if(level < 2)
			setLogLevel(2);
		else
			setLogLevel(level);

		int interactiv = readConfigInt("RWSRSU", "RsuInteractive");
		if(interactiv==-1)
		{
			interactiv = 1;
		}
		interactiveMode = interactiv;
		if(interactiv == 0)
		{
			log(3,"non interactive logon");
		}


		// LAN uses LanRsuPort (default 12503) and VPN uses RsuPort (default 12501); a license
		// update keeps tryPort from llsData.
		if (lanMode)
		{
			port = readConfigInt("RWSRSU", "LanRsuPort");

			if(port == -1 )
			{
				port = 12503;
			}
		}
		else
		{
			if (!isLlsUpdate)
			{
			port = readConfigInt("RWSRSU", "RsuPort");

			if(port == -1 )
			{
				port = 12501;
			}
		}
		}
		info.checkInterval = 3600;

		if( !createClientObject())
		{
			log(1,"Create Rsu Client failed");
			info.ok = false;
			return (info);
		}
		info.message = "0.0.0.0";

		if (pendingRetry != 0)
		{
			pendingRetry = 0;
			resetFlag(pendingRetry);

		}

		// LAN and license server connections pass true to the connect call
		boolean connectToLan = lanMode || isLlsUpdate;

		Flags option = connectToServer (pImpMachStateIP, port, userId, infoOnly, connectToLan, llsAuthKey, bundleSerialNumber);
		if (option.connected)
		{
			info.message = pImpMachStateIP;
		}
		else if (option.trySecondAddress && !pImpMachStateSrv.equals("0.0.0.0") && !pImpMachStateSrv.equals(""))
		{
			// try the second address
			option = connectToServer (pImpMachStateSrv, port, userId, infoOnly, connectToLan, llsAuthKey, bundleSerialNumber);
			if (option.connected)
			{
				info.message = pImpMachStateSrv;
			}
		}

		if (option.connected)
		{
			info.ok = true;
			// From here the server's debug level replaces the configured log level, without the
			// floor of 2 applied above.
			setLogLevel(rsuClient.GetDebugLevel());
			if (!isLlsUpdate)
			{
				rsuClient.SendPackageReturnMessagesFromFile();
				uploadLogFiles();
			}
			if (lanMode)
			{
				info.checkInterval = rsuClient.GetCheckIntervalLan();
			}
			else
			{
				info.checkInterval = rsuClient.GetCheckInterval();
			}
		}
		return (info);
	}

	/**
	 * Connects, builds the six-entry update list, fills the logon data from the product fields and
	 * the device id, and logs on. trySecondAddress is true after a connect failure or logon errors
	 * 12004 and 11009, and false after a list failure or any other logon error.
	 */
	private Flags connectToServer( String serverName,int port, String userId, int infoOnly, boolean connectToLan, String llsAuthKey, String bundleSerialNumber)
	{
		log(1,"Connect to " + serverName);

		Flags option = new Flags();

		if(connectToLan)
		{
			// Both branches make the same call with connectToLan as its flag; they differ only in
			// that value.
			if(rsuClient.ConnectRsuClient(serverName, port, true) == false)
			{
				log(1,"Connect to " + serverName + " failed" );
				option.connected = false;
				option.trySecondAddress = true;
				return (option);
			}
		}
		else
		{
			if(rsuClient.ConnectRsuClient(serverName, port, false) == false)
			{
				log(1,"Connect to " + serverName + " failed");
				option.connected = false;
				option.trySecondAddress = true;
				return (option);
			}
		}

		// clear update list
		if(rsuClient.ClearAndCreateEmptyUpdateList(6) == false)
		{
			log(1,"Create Empty Update List failed");
			option.connected = false;
			option.trySecondAddress = false;
			return (option);
		}

		// Slots 0 to 5 fill the six entries that ClearAndCreateEmptyUpdateList(6) created.
		rsuClient.AddPackageToUpdateList( 0, "LOG_UPLOAD","Log file Upload", 0 );
		rsuClient.AddPackageToUpdateList( 1, "RWSCFG", "Configuration", 0);
		rsuClient.AddPackageToUpdateList( 2, "RWSP12CFG", "PKCS12 File", 0 );
		rsuClient.AddPackageToUpdateList( 3, "CACERTSRWS", "CA Certificates", 0 );
		rsuClient.AddPackageToUpdateList( 4, "USERDEFINED", "User defined packages", 12528);
		rsuClient.AddPackageToUpdateList( 5, "UNKNOWN", "other packages", 12528);

		rsuclientLogonExData LogonExData = new rsuclientLogonExData();

		// Determine platform specific logon information
		LogonExData.SWProduct = 22;
		LogonExData.AddProdInfo = additionalProdInfo;
		LogonExData.SWVersion = swVersion;
		LogonExData.SWSPNr = installedServicePackNr;
		LogonExData.SwBuild = buildNr;
		LogonExData.OEMNr = oemNr;
		LogonExData.ClientVersion = 400;

		if (connectToLan)
			LogonExData.ConnectOverVpn = 0;
		else
			LogonExData.ConnectOverVpn = 1;

		String strImei = "";

		// The device id is read only when READ_PHONE_STATE is granted. Otherwise the permission
		// request broadcast goes out again and an empty id is sent.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
		{
			strImei = callback.getImei(this);
		}
		else
		{
			Intent i = new Intent();
			i.setAction("de.eldavik.vpn.rsu.rwsrsu.custom.intent.action.REQUESTPERMISSION");
			i.setPackage(getPackageName());
			sendBroadcast(i);
		}

		if (strImei.equals(""))
		{
			log(3, "Get IMEI failed - no permission do read it ???");
		}
		LogonExData.RsuCfgId = strImei;

		// login with connect client, repeat until success or cancel
		boolean loggedOn;
		do
		{
			// The last error is cleared before each attempt, so GetLastErrId below reflects the
			// final attempt. The loop ends only when LogonEx succeeds or OutCancel becomes true.
			rsuClient.ResetLastErrId();
			loggedOn = rsuClient.LogonEx(userId, llsAuthKey, infoOnly, "", LogonExData, bundleSerialNumber);
		} while (!loggedOn && !LogonExData.OutCancel);

		if (!loggedOn)
		{
			int lastErrId = rsuClient.GetLastErrId();
			option.connected = false;
			option.trySecondAddress = false;
			// 12004 and 11009 set trySecondAddress, so connectRsu may try the second
			// address.
			if (lastErrId == 12004)
			{
				Log.v("RwsrsuService", "Management in progress.");
				option.trySecondAddress = true;
			}
			else if (lastErrId == 11009)
			{
				Log.v("RwsrsuService", "Software Update is disabled.");
				option.trySecondAddress = true;
			}
			return (option);
		}

		option.connected = true;
		option.trySecondAddress = false;
		return (option);
	}

	/**
	 * Bit 0x01 of the server's request mask adds whichever of the service's own log files exist.
	 * Bit 0x20 adds every file in the logs folder that the callback's filter accepts; only without
	 * 0x20 does bit 0x02 add the current day's ncpmon file. The finish message is sent even when
	 * the list is empty.
	 */
	private boolean uploadLogFiles()
	{
		List<String> logFiles = new ArrayList<String>();
		int mask = rsuClient.GetReqMaskLogFile();
		if ( (mask & 0x01) > 0 )
		{
			if (callback.fileExists(logsPath + "/rwsrsu.log"))
			logFiles.add(logsPath + "/rwsrsu.log");
			if (callback.fileExists(logsPath + "/rwsrsu.log.0"))
				logFiles.add(logsPath + "/rwsrsu.log.0");
			if (callback.fileExists(logsPath + "/rwsrsu.log.1"))
				logFiles.add(logsPath + "/rwsrsu.log.1");
		}

		if ( (mask & 0x20) > 0)
		{
			File[] rsuLogFiles;
			File logsFolder = new File(logsPath);
			rsuLogFiles = logsFolder.listFiles(callback.getLogFileFilter());
			if (rsuLogFiles != null) {
				for (File rsuFile : rsuLogFiles)
					logFiles.add( rsuFile.getAbsolutePath() );
			}
		}
		else if ( (mask & 0x02) > 0 )
		{
			// log file of the current day: ncpmonyyMMdd.log
			SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
			Date today = new Date();
			// The name is ncpmon followed by the two-digit year, month and day in the default time
			// zone, then .log.
			String logFileName = logsPath + "/ncpmon" + formatter.format(today) + ".log";

			if (callback.fileExists(logFileName))
				logFiles.add(logFileName);
		}
		for(int i=0; i<logFiles.size(); i++)
		{
			String file = logFiles.get(i);
			rsuClient.UploadFile(file, "", 65536);
		}
		rsuClient.SendUploadFileFinish();
		return true;
	}

	private void resetFlag(int flag)
	{
		// intentionally empty
	}

	private boolean	 	 isDone()
	{
		return true;
	}

	/**
	 * Returning false leaves every message to the Handler's own handling; nothing in this class
	 * sends to handler.
	 */
	@Override
	public boolean handleMessage(Message message)
	{
		return false;
	}


	/**
	 * Assembles usedSize bytes little-endian, each masked to 0 to 255: {0x34, 0x12} gives 0x1234 =
	 * 4660. The shifted value is a long that += narrows back to int, so a 4-byte value whose top
	 * byte is 0x80 or more comes out negative.
	 */
	int bytesToInt(byte[] bytes, int usedSize)
	{
		int iOut = 0;

		// little endian
		for (int i = 0; i < usedSize; ++i) {
			long val = bytes[i] & 0xFF;
			iOut += val << 8*i;
		}
		return iOut;
	}

	private final String TAG = "NCP Rsu";
	private Thread workerThread;

	private String filesDirPath = "";
	private String rsuDataPath = "";
	private String logsPath = "";

	/**
	 * Runs on the caller's thread and returns -1 while the worker has not yet created rsuClient;
	 * otherwise it passes on the client's result.
	 */
	public int writeLicFileData(String licFilePath, String licFileData)
	{
		int retValue = -1;
		if(rsuClient != null)
		{
			retValue = rsuClient.WriteLicFileDataToNcpDb(licFilePath, licFileData);
		}
		return retValue;
	}

	private int llsCheckResult = 0;   // result of the last checkLlsFile, until releaseLlsCheck

	/**
	 * Reads the license server file into the ncp db. Returns 1 on success, -1 unknown error,
	 * -2 file does not exist, -3 open failed, -4 no key, -5 low memory, -6 read error,
	 * -7 wrong OEM, -8 invalid software, -9 wrong version, -10 wrong product, -11 open db failed.
	 */
	public int checkLlsFile(String file, String filesDir)
	{
		// The result is kept so releaseLlsCheck can tell whether the file was accepted.
		llsCheckResult = writeLicFileData(file, filesDir);
		log(2, "Check LLS file " + file + " ret= " + llsCheckResult);
		return llsCheckResult;
	}

	/**
	 * Ends the file check. After a successful check the license is requested from the license
	 * server with the next loop run.
	 */
	public void releaseLlsCheck()
	{
		if (llsCheckResult == 1)
		{
			requestLlsUpdate();
		}
		// Reset to 0 so a second release without a new check does nothing.
		llsCheckResult = 0;
	}


	/**
	 * Writes each record as day-month-year time, a space, the message and a newline. A new
	 * SimpleDateFormat is built for each record, so no formatter instance is shared.
	 */
	public static class LogFormatter extends Formatter {
		@Override
		public String format(LogRecord record) {
			return formatDate(record.getMillis()) + " " + record.getMessage() + "\n";
		}

		private String formatDate(long millis) {
			SimpleDateFormat pattern = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
			return pattern.format(new Date(millis));
		}
	}
}
