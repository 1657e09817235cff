package de.eldavik.vpn.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

/**
 * Implemented by the VPN service so other components can query connection and profile state
 * without depending on the service class.
 */
public interface VpnServiceControl {
    public boolean isConnected();
    public boolean isReconnecting();
    public boolean isCapabilityEnabled(int capification);
    public boolean profileExists(String profile);
    public boolean isProfileLocked(String profile);
    public boolean isProfileOptionSet(String profile, int option);
    public boolean isProfileFlagSet(String profile, int profileFlag);
    public boolean isProfileImported(String profile);
    public ParcelFileDescriptor getTunnelDescriptor();
    public String getActiveProfileName();
    public void updateNotification(int notificationid, Notification notification);
    /**
     * The two flags control whether the profile choice dialog is forced or merely shown.
     */
    public Intent buildConnectIntent(Context context, String profile, boolean forceProfileDialog, boolean showProfileDialog);
}
