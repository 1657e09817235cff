/*
 * Acts as the Android VpnService and hands its lifecycle callbacks on to an NcpMonService, which
 * it creates in onCreate. In the other direction it implements VpnServiceControl, so the core can
 * drive a VpnService.Builder through it. newBuilder has to come first. The address, DNS,
 * search-domain, route, family and session calls then configure that builder, and establish
 * returns the tunnel descriptor. The builder field is shared state across these calls, and each
 * configuring method returns false.
 */
package de.eldavik.vpn.serviceandroid;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import de.eldavik.vpn.service.NcpMonService;
import de.eldavik.vpn.service.VpnServiceControl;

public class NcpVpnService extends VpnService implements VpnServiceControl {

	NcpMonService core = null;
	private VpnService.Builder builder;
	private String sessionName = null;

	@Override
	public void onCreate() {
		Log.v("NcpVpnService", "onCreate");
		// Passes this service in both constructor positions. initService then runs before the
		// framework's onCreate.
		core = new NcpMonService(this, this);
		core.initService();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("NcpVpnService", "onStartCommand");
		// Android restarts a START_STICKY service with a null intent, so that case returns early
		// and the core never receives a null.
		if (intent == null) {
		    return START_STICKY;
		}
		core.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.v("NcpVpnService", "onDestroy");
		// The core is shut down before the reference is cleared. stopForeground(true) then removes
		// the notification posted through updateNotification.
		core.destroyService();
		core = null;
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v("NcpVpnService", "onBind");
		// Only binds with the action SERVICE_INTERFACE reach the core. The getAction() null check
		// comes first, and any other intent falls to VpnService's own handling.
		if ((intent.getAction() != null)
				&& intent.getAction().equals(VpnService.SERVICE_INTERFACE)) {
			return core.onBind(intent);
		} else {
			return super.onBind(intent);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v("NcpVpnService", "onUnbind");
		core.onUnbind(intent);
		return super.onUnbind(intent);
	}
	
	@Override
	public void onRebind(Intent intent){
		Log.v("NcpVpnService", "onRebind");
		core.onRebind(intent);
		super.onRebind(intent);
	}
	
	@Override
	public void onRevoke() {
		Log.v("NcpVpnService", "onRevoke");
		this.core.onRevoke();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.v("NcpVpnService", "onTaskRemoved");
		this.core.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean newBuilder() {
		// Each call discards any earlier builder and its settings. The configuring methods below
		// need this call first, or builder is still null.
		builder = new VpnService.Builder();
		return false;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public boolean allowAllFamilies() {
		// Allows both IPv4 and IPv6 traffic on the interface. TargetApi marks this as an API 21
		// call.
		builder.allowFamily(OsConstants.AF_INET);
		builder.allowFamily(OsConstants.AF_INET6);
		return false;
	}

	@Override
	public boolean setSession(String session) {
		builder.setSession(session);
		return false;
	}

	@Override
	public boolean addAddress(String address, int prefixLength) {
		// Builder methods throw IllegalArgumentException for an invalid address or prefix.
		// Otherwise this returns false, as the other configuring methods do.
		builder.addAddress(address, prefixLength);
		return false;
	}

	@Override
	public boolean addDnsServer(String address) {
		builder.addDnsServer(address);
		return false;
	}

	@Override
	public boolean addSearchDomain(String domain) {
		builder.addSearchDomain(domain);
		return false;
	}

	@Override
	public boolean addRoute(String address, int prefixLength) {
		builder.addRoute(address, prefixLength);
		return false;
	}

	@Override
	public ParcelFileDescriptor establish() {
		// Builder.establish returns null when the app is not prepared or its VPN permission was
		// revoked.
		return builder.establish();
	}

	@Override
	public String getSessionName() {
		return sessionName;
	}

	@Override
	public void updateNotification(int id, Notification notification) {
		// Calling startForeground again with the same id replaces the shown notification.
		startForeground(id, notification);

	}

	@Override
	public Intent buildConnectIntent(Context vpnService, String profName,
			boolean oneTimeOnly, boolean isProfileChange) {
		// The session name is stored before preparing, so getSessionName returns it even
		// when prepare asks the user for consent.
		sessionName = profName;
		// prepare returns null when consent is already granted. Otherwise it returns an intent for
		// the system consent dialog.
		return VpnService.prepare(vpnService);
	}

	/**
	 * Returns protect's result, which is true when the socket now bypasses the tunnel.
	 */
	@Override
	public boolean protectSocket(int socket) {
		// The socket is protected from routing through the tunnel.
		return protect(socket);
	}

}
