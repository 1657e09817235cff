package de.eldavik.vpn.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.eldavik.vpn.monlib.MonlibCallbacks;
import de.eldavik.vpn.ncpmon.NetErrorMessages;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * The monitor service core. NcpVpnService creates it and hands it its whole life cycle; the
 * screens bind to it (LocalBinder), ncpmonlib calls back into it (ServiceHost), rwsga and ncpcfgdl
 * hand their upcalls to it and RwsrsuService reports through it (MonlibCallbacks). Whatever the
 * screens must see is sent as an app-local broadcast.
 */
public class NcpMonService implements ServiceHost, MonlibCallbacks
{
	private static final String TAG = "NcpMonService";
	/**
	 * Prefixes of the custom intents. DOWNLOADSTATE, DOWNLOADERR and CONNSTATE use
	 * "...monservice.intent.action." without "custom", so receivers must match each name exactly.
	 */
	private static final String ACTION = "de.eldavik.vpn.monservice.custom.intent.action.";
	private static final String EXTRA = "de.eldavik.vpn.monservice.custom.intent.extra.";
	private static final String OPTION = "de.eldavik.vpn.monservice.custom.intent.option.";
	private static final String CHANNEL_ID = "ncpmon_status";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * monLib.Timer runs once every 1000 ms.
	 */
	private static final long TIMER_INTERVAL = 1000;

	public class LocalBinder extends Binder
	{
		public NcpMonService getService()
		{
			return NcpMonService.this;
		}
	}

	/**
	 * Must be a Service: onTaskRemoved and resetMonitor cast it to call stopSelf.
	 */
	private final Context context;
	private final VpnServiceControl vpnControl;
	private final IBinder binder = new LocalBinder();

	/**
	 * Null until initService.
	 */
	public ncpmonlib monLib = null;
	private rwsga mif32Driver = null;
	private ncpcfgdl cfgDownload = null;
	private ConnectivityReceiver connectivityReceiver = null;
	private Handler handler = null;
	private Runnable timerRunnable = null;
	/**
	 * The one open tunnel; startVirtualAdapter closes it before establishing a new one.
	 */
	private ParcelFileDescriptor tunnel = null;

	public boolean knoxOutsideContainer = false;
	private boolean ready = false;
	private boolean monitorActive = false;
	/**
	 * Set by ncpmonlib through setConnectState.
	 */
	private int connectState = 0;
	private int connectRequested = 0;
	private int downloadErrorCode = 0;
	/**
	 * Held from the DOWNLOADSTATE broadcast until endDownload.
	 */
	private byte[] downloadedData = null;
	private boolean connectAfterDownload = false;
	private Class<?> mainActivityClass = null;

	public NcpMonService(Context context, VpnServiceControl vpnControl)
	{
		this.context = context;
		this.vpnControl = vpnControl;
	}

	////////////////////////////////////
	// Life cycle (called by NcpVpnService)
	////////////////////////////////////

	public void initService()
	{
		VpnUtils.setFilesDir(context.getFilesDir().getAbsolutePath());
		// The result of mkdirs is ignored, so a directory that already exists is fine.
		for (String dir : new String[]{VpnUtils.logDir, VpnUtils.certDir, VpnUtils.caCertDir, VpnUtils.rsuDataDir, VpnUtils.tmpDir})
			new File(dir).mkdirs();

		// The driver is set up and its read thread started before ncpmonlib is built on top of it.
		mif32Driver = new rwsga(this);
		mif32Driver.setWorkingDir(VpnUtils.filesDir);
		mif32Driver.init();
		mif32Driver.createNcpDb(false, false, 0);
		mif32Driver.createReadThread(100);

		monLib = new ncpmonlib(this, mif32Driver);
		// Short-circuit: createObject only runs once initJni has succeeded. On failure the service
		// keeps running and the screens see it through isReady.
		ready = monLib.initJni() && monLib.createObject(0, 0, true);
		if (!ready)
			Log.e(TAG, "monitor library init failed");

		// the monitor's clock: the native state machine runs on this timer
		handler = new Handler(Looper.getMainLooper());
		// The runnable posts itself again after each tick, so the timer runs until destroyService
		// removes it.
		timerRunnable = new Runnable() {
			public void run() {
				monLib.Timer();
				handler.postDelayed(this, TIMER_INTERVAL);
			}
		};
		handler.postDelayed(timerRunnable, TIMER_INTERVAL);

		// ConnectivityReceiver makes its Handler when created: this runs on the main thread
		connectivityReceiver = new ConnectivityReceiver(this);
		connectivityReceiver.register();

		// Notification channels exist only from API 26; before that, NotificationCompat ignores
		// the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_LOW));
		showStatusNotification(MonlibState.MONLIB_DISCONNECTED, "");
	}

	public void onStartCommand(Intent intent, int flags, int startId)
	{
		// the screen that starts the service is the one in front
		if (intent.getIntExtra(EXTRA + "STARTEDFROMACTIVITY", 0) == 1)
			monitorActive = true;

		// a widget click: connect its profile
		if (intent.getBooleanExtra(EXTRA + "STARTFROMWIDGET", false)) {
			// Without PROFILE_NAME the widget click does nothing.
			String profileName = intent.getStringExtra("PROFILE_NAME");
			if (profileName != null) {
				// The result of the selection is not checked; a connect is attempted anyway.
				selectProfile(profileName);
				startConnection();
			}
		}
	}

	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public void onUnbind(Intent intent)
	{
		// no screen is bound any more
		monitorActive = false;
	}

	public void onRebind(Intent intent)
	{
	}

	public void onRevoke()
	{
		// the system took the VPN away: drop the connection
		disconnect();
		stopVirtualAdapter();
	}

	/**
	 * Stops only when the engine reports no connection and the user has requested none.
	 */
	public void onTaskRemoved(Intent rootIntent)
	{
		// without a connection there is nothing left to keep the service for
		if (connectState == 0 && connectRequested == 0)
			((Service) context).stopSelf();
	}

	public void destroyService()
	{
		// The timer is stopped first, so no tick reaches monLib after deleteObject and exitJni.
		handler.removeCallbacks(timerRunnable);
		connectivityReceiver.unregister();

		// Disconnect and tunnel close come before the native object is deleted.
		monLib.Disconnect();
		stopVirtualAdapter();
		monLib.deleteObject();
		monLib.exitJni();
		ready = false;

		mif32Driver.stopReadThread();
		mif32Driver.close();
		if (cfgDownload != null)
			cfgDownload.ExitCfgDld();
	}

	////////////////////////////////////
	// Calls of the screens
	////////////////////////////////////

	public boolean isReady()
	{
		return ready;
	}

	public void setMainActivityClass(Class<?> activityClass)
	{
		mainActivityClass = activityClass;
	}

	public void setMonitorActive(boolean active)
	{
		monitorActive = active;
	}

	/**
	 * Lets the service end once the last screen has unbound; the next bind starts a new one.
	 */
	public void resetMonitor()
	{
		connectRequested = 0;
		monitorActive = false;
		((Service) context).stopSelf();
	}

	public List<String> getProfileNames()
	{
		return monLib.GetProfileList();
	}

	public String getActiveUserName()
	{
		return monLib.GetActiveUserName();
	}

	public boolean selectProfile(String profileName)
	{
		return monLib.SelectProfile(profileName);
	}

	public boolean startConnection()
	{
		// Set before Connect, and it stays 1 even if Connect returns false.
		connectRequested = 1;
		return monLib.Connect();
	}

	public boolean disconnect()
	{
		connectRequested = 0;
		return monLib.Disconnect();
	}

	public void pinDialogClosed(int closedCode, String pin)
	{
		monLib.PinDlgClosed(closedCode, pin);
	}

	public boolean xAuthDialogClosed(ncpmonlibXAuthData xauth)
	{
		return monLib.XAuthDialogClosed(xauth);
	}

	public ncpmonlibGuiFlags getGuiFlags()
	{
		return monLib.gFlags;
	}

	public ncpmonlibStatisticData getStatisticData()
	{
		return monLib.statData;
	}

	/**
	 * The native connection state: 0 idle, otherwise a connection is pending or up.
	 */
	public int getConnectState()
	{
		return connectState;
	}

	/**
	 * 1 while the user wants a connection, 0 after a disconnect.
	 */
	public int getConnectRequested()
	{
		return connectRequested;
	}

	/**
	 * The trace text the driver gathered since the last call, or null when there is none.
	 */
	public String getTraceData()
	{
		StringBuffer trace = new StringBuffer();
		mif32Driver.getTrace(trace);
		// An empty trace is returned as null.
		return (trace.length() > 0) ? trace.toString() : null;
	}

	/**
	 * The driver's trace level for all connections (id 0); the PPP and CAPI levels (0 to 99) go
	 * with it as its flags, PPP in the second byte.
	 */
	public void setDebugLevels(int driverLevel, int pppLevel, int capiLevel)
	{
		// PPP goes in the second byte and CAPI in the first, e.g. PPP 3 and CAPI 5 give flags
		// 0x0305. A level up to 99 fits in one byte.
		mif32Driver.setTrace(0, driverLevel, (pppLevel << 8) | capiLevel);
	}

	/**
	 * Downloads the configuration from the gateway (url, or the download URL of the active
	 * profile when url is empty) with the credentials in monLib; the result comes as
	 * DOWNLOADSTATE, DOWNLOADERR or TRUSTDLG.
	 */
	public void startDownload(String fingerprint, String url, boolean connectAfter)
	{
		if (cfgDownload == null) {
			cfgDownload = new ncpcfgdl(this);
			cfgDownload.InitCfgDld();
		}
		// A null or empty url falls back to the download URL of the active profile.
		final String gateway = (url == null || url.isEmpty())
				? monLib.GetDownloadUrlForProfileName(monLib.GetActiveUserName()) : url;
		monLib.trustedFingerprint = fingerprint;
		connectAfterDownload = connectAfter;
		// The download blocks, so it runs on its own thread; its broadcasts are posted to the main
		// thread by sendAppBroadcast.
		new Thread(new Runnable() {
			public void run() {
				boolean ok = cfgDownload.StartCfgDownload(gateway, monLib.username, monLib.password, 0, 0,
						VpnUtils.getProxyHost(), monLib.trustedFingerprint, monLib.ignoreCrlDlError,
						VpnUtils.logDir + "/NcpImport.log");
				// downloadErrorCode is written through the setErrorCode upcall while the download
				// runs. The data is kept only when the download succeeded and that code is 0.
				if (ok && downloadErrorCode == 0) {
					downloadedData = cfgDownload.GetData();
					sendAppBroadcast(new Intent("de.eldavik.vpn.monservice.intent.action.DOWNLOADSTATE"));
				}
			}
		}).start();
	}

	/**
	 * Takes the downloaded configuration into the phonebook.
	 */
	public void beginDownload()
	{
		// Does nothing when no data was downloaded.
		if (downloadedData != null)
			monLib.SetNewPhonebookData(downloadedData, downloadedData.length);
	}

	public void endDownload()
	{
		downloadedData = null;
		// The flag is cleared before connecting, so a second endDownload does not connect again.
		if (connectAfterDownload) {
			connectAfterDownload = false;
			startConnection();
		}
	}

	/**
	 * The licence file check is over: the monitor rereads the licence.
	 */
	public void onLlsCheckDone()
	{
		monLib.UpdateLicInfo();
	}

	////////////////////////////////////
	// ConnectivityReceiver
	////////////////////////////////////

	public void logMessage(String msg)
	{
		monLib.Log(1, msg);
	}

	public void connectMonlib()
	{
		monLib.ConnectAfterLocalAuthentication();
	}

	public void disconnectMonlib()
	{
		monLib.Disconnect();
	}

	////////////////////////////////////
	// rwsga upcalls: the tunnel through VpnServiceControl
	////////////////////////////////////

	/**
	 * Asks VpnService.prepare; when the user's consent is still needed its Intent goes to the
	 * main screen as PREPAREVPN and the connect fails for now.
	 */
	public boolean prepareVpnApi(String adapterIPv4, boolean setDefaultDns, boolean setSplitTunneling)
	{
		// A null Intent means no user consent is needed and the tunnel may be built.
		Intent prepareIntent = vpnControl.buildConnectIntent(context, monLib.GetActiveUserName(), false, false);
		if (prepareIntent == null)
			return true;

		Intent intent = new Intent(ACTION + "PREPAREVPN");
		intent.putExtra(EXTRA + "PREPARE_INTENT", prepareIntent);
		sendAppBroadcast(intent);
		// This connect attempt fails; the main screen asks for consent with the Intent.
		return false;
	}

	/**
	 * Builds and opens the tunnel: assignedIp (4 bytes), DNS servers (4 bytes each), the routes of
	 * inclusiveRoutesIn (address bytes, then the prefix length: 5 bytes IPv4, 17 bytes IPv6) and the
	 * default route. The gateway (diIp) is reached outside the tunnel through protectSocket.
	 */
	public boolean startVirtualAdapter(byte[] assignedIp, byte[] assignedDns, int[] allowedDnsDataPorts, String diIp,
			int[] rangeStart, int[] rangeEnd, byte[][] inclusiveRoutesIn, byte[] inclusiveRoutesOut, boolean setDefaultGateway)
	{
		// A fresh builder on every call, so nothing from an earlier tunnel carries over.
		vpnControl.newBuilder();
		vpnControl.allowAllFamilies();
		vpnControl.setSession(vpnControl.getSessionName());
		try {
			// assignedIp becomes a single host address with prefix /32.
			vpnControl.addAddress(InetAddress.getByAddress(assignedIp).getHostAddress(), 32);
			// DNS servers come in 4-byte groups, and a trailing partial group is skipped, e.g. 10
			// bytes give two servers.
			for (int i = 0; i + 4 <= assignedDns.length; i += 4)
				vpnControl.addDnsServer(InetAddress.getByAddress(Arrays.copyOfRange(assignedDns, i, i + 4)).getHostAddress());
			for (byte[] route : inclusiveRoutesIn)
				vpnControl.addRoute(InetAddress.getByAddress(Arrays.copyOf(route, route.length - 1)).getHostAddress(),
						route[route.length - 1] & 0xFF);
		} catch (UnknownHostException e) {
			Log.e(TAG, "bad tunnel address: " + e);
			return false;
		}
		// The default route is added for IPv4 only.
		if (setDefaultGateway)
			vpnControl.addRoute("0.0.0.0", 0);

		// The old tunnel is closed only after the new configuration is complete. An address error
		// above returns early and leaves the old tunnel open.
		stopVirtualAdapter();
		tunnel = vpnControl.establish();
		return tunnel != null;
	}

	public void stopVirtualAdapter()
	{
		if (tunnel == null)
			return;
		try {
			tunnel.close();
		} catch (IOException e) {
			Log.e(TAG, "closing the tunnel failed: " + e);
		}
		// Cleared even when close threw, so a second call does nothing.
		tunnel = null;
	}

	public boolean protectSocket(int socket)
	{
		return vpnControl.protectSocket(socket);
	}

	////////////////////////////////////
	// ncpcfgdl upcalls
	////////////////////////////////////

	public void setErrorCode(int error)
	{
		downloadErrorCode = error;
	}

	/**
	 * An alert asks the user to trust the gateway certificate (TRUSTDLG, the alert is the dialog
	 * type); an error goes to the main screen as DOWNLOADERR.
	 */
	public void onConfigDownloadStatus(int error, int alert, String result)
	{
		// An alert opens only the trust dialog; no DOWNLOADERR is sent for it.
		if (alert != 0) {
			ncpcfgdlCertData cert = new ncpcfgdlCertData();
			cfgDownload.GetCertData(cert);
			Bundle certData = new Bundle();
			certData.putInt("DialogType", alert);
			certData.putString("Issuer", cert.issuer);
			certData.putString("CommonName", cert.commonName);
			certData.putString("FingerprintSHA256", cert.fingerprintSHA256);
			certData.putString("FingerprintSHA1", cert.fingerprintSHA1);
			certData.putString("ValidTo", cert.validTo);
			certData.putString("SAN", cert.SAN);
			Intent intent = new Intent(ACTION + "TRUSTDLG");
			intent.putExtra(EXTRA + "CERTDATA", certData);
			// 1 when no monitor screen is in front, so the main screen closes again after the
			// dialog.
			intent.putExtra(OPTION + "CLOSEMON", monitorActive ? 0 : 1);
			sendAppBroadcast(intent);
			return;
		}
		Intent intent = new Intent("de.eldavik.vpn.monservice.intent.action.DOWNLOADERR");
		intent.putExtra("de.eldavik.vpn.monservice.intent.extra.CONFIGDWNERRMSG", result);
		sendAppBroadcast(intent);
	}

	////////////////////////////////////
	// ServiceHost (ncpmonlib)
	////////////////////////////////////

	public Context getContext()
	{
		return context;
	}

	public void setConnectState(int state)
	{
		connectState = state;
	}

	/**
	 * Shows the state in the foreground notification and tells the widget (CONNSTATE_VALUE is the
	 * state's number 0 to 4, CONNSTATE_ACT_PROFILE the profile).
	 */
	public void showStatusNotification(MonlibState state, String user)
	{
		// Indexed by MonlibState.ordinal(), so the five texts must keep the enum's order.
		String[] texts = {"Disconnected", "Connecting", "Connected", "Licence expired", "Logical tunnel"};
		String text = texts[state.ordinal()] + ((user == null || user.isEmpty()) ? "" : ": " + user);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(text)
				.setOngoing(true);
		if (mainActivityClass != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, mainActivityClass),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// The same id every time, so each state replaces the previous notification.
		vpnControl.updateNotification(NOTIFICATION_ID, builder.build());

		Intent intent = new Intent("de.eldavik.vpn.monservice.intent.action.CONNSTATE");
		// The ordinal 0 to 4 is what AnimationRenderer uses as stateIndex.
		intent.putExtra("CONNSTATE_VALUE", state.ordinal());
		intent.putExtra("CONNSTATE_ACT_PROFILE", user);
		sendAppBroadcast(intent);
	}

	/**
	 * A message of the monitor (code 18: the connection to the service is lost).
	 */
	public int showMessageBox(String title, String message, int code, int parent)
	{
		Intent intent = new Intent(ACTION + "SHOWMSGBOX");
		intent.putExtra(EXTRA + "MSGBOXMSGID", code);
		intent.putExtra(EXTRA + "MSGBOXINFOTEXT", title);
		intent.putExtra(EXTRA + "MSGBOXMSGTEXT", message);
		sendAppBroadcast(intent);
		return 0;
	}

	/**
	 * A message given by its text codes: a yes/no question (type 4), an error (icon bit 0x10) or an
	 * information.
	 */
	public int showMessageBoxFromCodes(int title, int text, int type, int flags)
	{
		// The yes/no test comes first: type 0x14 gives a yes/no box, 0x10 an error and 0 an
		// information.
		String action = ((type & 0x0F) == 4) ? "MSGBOXQUESTIONYESNO" : ((type & 0x10) != 0) ? "MSGBOXINFOOKERROR" : "MSGBOXINFOOK";
		sendMessageBox(action, title, NetErrorMessages.getAboveErrorText(context, title),
				text, NetErrorMessages.getBelowErrorText(context, text));
		return 0;
	}

	public void queryPin()
	{
		sendDialogRequest(ACTION + "GETPIN");
	}

	public void queryXauthData()
	{
		sendDialogRequest(ACTION + "XAUTHDATA");
	}

	public void requestLocalAuth()
	{
		sendAppBroadcast(new Intent(ACTION + "LOCALAUTH"));
	}

	/**
	 * The main screen opens the dialog; when no monitor screen is in front it closes again after
	 * the dialog (CLOSEMON).
	 */
	private void sendDialogRequest(String action)
	{
		Intent intent = new Intent(action);
		intent.putExtra(OPTION + "CLOSEMON", monitorActive ? 0 : 1);
		intent.putExtra(OPTION + "ACTIVEPROFILE", monLib.GetActiveUserName());
		sendAppBroadcast(intent);
	}

	private void sendMessageBox(String action, int captionId, String caption, int textId, String text)
	{
		Intent intent = new Intent(ACTION + action);
		intent.putExtra(EXTRA + "CAPTIONID", captionId);
		intent.putExtra(EXTRA + "CAPTIONTEXT", caption);
		intent.putExtra(EXTRA + "TEXTID", textId);
		intent.putExtra(EXTRA + "TEXTTEXT", text);
		sendAppBroadcast(intent);
	}

	/**
	 * Only receivers of this app get it (they are registered NOT_EXPORTED).
	 */
	private void sendAppBroadcast(final Intent intent)
	{
		// setPackage limits delivery to this app's own receivers.
		intent.setPackage(context.getPackageName());
		// A worker thread's broadcast goes out on the main thread, so it can't fall between a
		// screen's unregistering and registering its receiver in onResume.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				public void run() {
					context.sendBroadcast(intent);
				}
			});
			return;
		}
		context.sendBroadcast(intent);
	}

	////////////////////////////////////
	// MonlibCallbacks (RwsrsuService)
	////////////////////////////////////

	public void onMessage(String msg)
	{
		monLib.Log(1, "rwsrsu: " + msg);
	}

	public void onFinished()
	{
		monLib.Log(2, "rwsrsu: update finished");
	}

	public void onRwsState(int state)
	{
		Intent intent = new Intent(ACTION + "UPDATESTATE");
		intent.putExtra(EXTRA + "RSUUPDATESTATE", state);
		sendAppBroadcast(intent);
	}

	/**
	 * A new configuration arrived: the main screen reloads it.
	 */
	public void onStart()
	{
		sendAppBroadcast(new Intent(ACTION + "RELOADPROFILELIST"));
	}

	/**
	 * A new certificate makes the running connection invalid.
	 */
	public void onStop()
	{
		disconnectMonlib();
	}

	/**
	 * A new configuration arrived over the VPN: the connection is dropped and the configuration
	 * reloaded.
	 */
	public void onReset()
	{
		disconnectMonlib();
		sendAppBroadcast(new Intent(ACTION + "RELOADPROFILELIST"));
	}

	/**
	 * Licence codes of the management server: 22 the licence does not allow use any more,
	 * others are licence check errors.
	 */
	public void onCode(int code)
	{
		// Code 22 has its own action and carries no code extra.
		if (code == 22) {
			sendAppBroadcast(new Intent(ACTION + "LICCHECKDONTALLOW"));
			return;
		}
		Intent intent = new Intent(ACTION + "LICCHECKERROR");
		// The extra key uses the ACTION prefix, and the code is sent as a string; a receiver must
		// read it that way.
		intent.putExtra(ACTION + "LICCHECKERRORCODE", String.valueOf(code));
		sendAppBroadcast(intent);
	}

	public void onServiceChanged()
	{
		monLib.UpdateLicInfo();
	}

	public void onLicenseChanged()
	{
		monLib.UpdateLicInfo();
	}

	public void onInfoBox(int messageBoxType, String caption, int flags, String text)
	{
		sendMessageBox("MSGBOXINFOOK", 0, caption, 0, text);
	}

	public void onErrorBox(int messageBoxType, String caption, int flags, String text)
	{
		sendMessageBox("MSGBOXINFOOKERROR", 0, caption, 0, text);
	}

	public void onYesNoBox(int messageBoxType, String caption, int flags, String text)
	{
		sendMessageBox("MSGBOXQUESTIONYESNO", 0, caption, 0, text);
	}

	/**
	 * RsuPasswordDlg asks for the user id only (type 1) or user id and auth code (type 0); the
	 * answer goes to RwsrsuService, which fills the buffers.
	 */
	public void onCredentials(String caption, StringBuffer userIdOut, int flags)
	{
		sendPasswordRequest(1);
	}

	public void onUserPassword(String caption, StringBuffer userIdOut, StringBuffer passwordOut, int flags)
	{
		sendPasswordRequest(0);
	}

	/**
	 * Only the type is sent; caption, flags and buffers are not passed on.
	 */
	private void sendPasswordRequest(int type)
	{
		Intent intent = new Intent(ACTION + "RSUPASSWORD");
		intent.putExtra(EXTRA + "RSUPASSWORDTYPE", type);
		sendAppBroadcast(intent);
	}

	public FileFilter getRsuFileFilter()
	{
		return new FileFilter() {
			public boolean accept(File file) {
				return file.isFile();
			}
		};
	}

	public FileFilter getLogFileFilter()
	{
		return new VpnUtils.LogFileFilter();
	}

	public int readPackets(byte[] buf, int maxSize)
	{
		// The packets come from the driver's log monitor.
		return mif32Driver.getLogMon(buf, maxSize);
	}

	public boolean copyFile(String srcFilename, String destFilename, boolean keepTarget)
	{
		return VpnUtils.copyFile(srcFilename, destFilename, keepTarget);
	}

	public boolean fileExists(String fileFullname)
	{
		return VpnUtils.fileExists(fileFullname);
	}

	public String getImei(Context context)
	{
		return VpnUtils.getImei(context);
	}
}
