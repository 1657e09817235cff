package de.eldavik.vpn.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

/**
 * Implemented by the VPN service so the monitor core can build and open the tunnel (VpnService.Builder)
 * without depending on the service class.
 */
public interface VpnServiceControl {
    public boolean newBuilder();
    public boolean allowAllFamilies();
    public boolean protectSocket(int socket);
    public boolean setSession(String session);
    public boolean addDnsServer(String address);
    public boolean addRoute(String address, int prefixLength);
    public boolean addAddress(String address, int prefixLength);
    public boolean addSearchDomain(String domain);
    public ParcelFileDescriptor establish();
    public String getSessionName();
    public void updateNotification(int notificationid, Notification notification);
    /**
     * Stores the session name and returns the intent that asks the user's consent (VpnService.prepare),
     * or null when it is given; the two flags are not used.
     */
    public Intent buildConnectIntent(Context context, String profile, boolean forceProfileDialog, boolean showProfileDialog);
}
