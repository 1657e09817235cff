package de.eldavik.vpn.service;

import android.content.Context;

/**
 * What ncpmonlib calls back into: the monitor service core. The dialog requests return at once;
 * the answer comes back later through the service (pinDialogClosed, xAuthDialogClosed, ...).
 */
public interface ServiceHost
{
	/**
	 * States of the status notification; the order matches the native button states 0 to 4.
	 */
	enum MonlibState
	{
		/**
		 * The ordinals go out as CONNSTATE_VALUE and index the notification texts and the
		 * AnimationRenderer colours, so reordering changes all three.
		 */
		MONLIB_DISCONNECTED,
		MONLIB_CONNECT_PENDING,
		MONLIB_CONNECTED,
		MONLIB_EXPIRED,
		MONLIB_LOGICAL_TUNNEL
	}

	Context getContext();

	void setConnectState(int state);

	void showStatusNotification(MonlibState state, String user);

	/**
	 * NcpMonService returns 0 at once; nothing waits for the user.
	 */
	int showMessageBox(String title, String message, int code, int parent);

	int showMessageBoxFromCodes(int title, int text, int type, int flags);

	void queryPin();

	void queryXauthData();

	void requestLocalAuth();
}
