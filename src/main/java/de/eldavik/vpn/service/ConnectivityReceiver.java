/*
 * Watches connectivity broadcasts and keeps the monitored VPN connection in step with the device's
 * network. Each event compares the active network and the first local IPv4 address with the
 * snapshot from the previous event; the very first event only records that snapshot. A real change
 * while the connection is not idle (state 0) disconnects, and a reconnect is run at once if
 * already idle, or is stored for reconnectRunnable, which polls every 100 ms until the state
 * reaches 0. When no usable network exists, watcherRunnable polls every 500 ms and re-enters
 * onReceive with a null intent once something changes. All flags and both runnables share one
 * Handler, so register() must be called before any event arrives.
 */
package de.eldavik.vpn.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;

public class ConnectivityReceiver extends BroadcastReceiver
{
	// tricky little helper class to identify and compare Local IP addresses
	private static class Address
	{
		public String interfaceName = null;
		public String ipAddress = null;

		public boolean equals( Object o )
		{
			if( !( o instanceof Address ) )
			{
				return false;
			}
			Address other = (Address) o;

			return interfaceName.equals( other.interfaceName ) &&
				ipAddress.equals( other.ipAddress );
		}

		public String toString()
		{
			return "name: " + interfaceName + " ip: " + ipAddress;
		}
	}

	/**
	 * Snapshot from the previous event, compared against the current one and replaced at the end
	 * of every onReceive after the first.
	 */
	private NetworkInfo lastNetwork = null;
	private Address lastAddress = null;

	/**
	 * The first event after construction only seeds lastNetwork/lastAddress and triggers nothing.
	 */
	private boolean firstEvent = true;
	private NcpMonService vpn = null;
	private ConnectivityManager connectivityManager = null;

	public ConnectivityReceiver( NcpMonService _vpn )
	{
		super( );
		lastNetwork = null;
		lastAddress = null;
		vpn = _vpn;
		connectivityManager = (ConnectivityManager) vpn.getContext( ).getSystemService( Context.CONNECTIVITY_SERVICE );

		// polls until the connection is idle, then executes a stored reconnect
		reconnectRunnable = new Runnable( )
		{
			public void run( )
			{
				// Removing pending copies first means several postDelayed calls from onReceive
				// still leave at most one poll scheduled.
				handler.removeCallbacks( this );
				// State 0 means the connection went idle, so the disconnect has finished and a
				// stored reconnect can now be started.
				if( vpn.getConnectState( ) == 0 )
				{
					disconnectInProgress = false;
					if( reconnectInProgress == true )
					{
						vpn.logMessage( "ConnectivityReceiver: executing delayed reconnect" );
						log( "delayed RECONNECT now" );
						vpn.connectMonlib( );
						reconnectInProgress = false;
					}
				}
				log( "Run: disconnectInProgress=" + disconnectInProgress + " reconnectInProgress=" + reconnectInProgress );
				// Keeps polling while either flag is set; for example a disconnect still running
				// (state non-zero) reposts every 100 ms until it ends.
				if( disconnectInProgress == true || reconnectInProgress == true )
				{
					handler.postDelayed( this, 100 );
				}
			} // run

		}; // Runnable

		// polls the active network for a change that was not reported by a broadcast

		watcherRunnable = new Runnable( )
		{
			public void run( )
			{
				handler.removeCallbacks( this );
				NetworkInfo currentNetwork = connectivityManager.getActiveNetworkInfo( );
				// lastNetwork holds the network seen when the watcher was started, so any
				// difference in type, state or availability ends the polling.
				if( !isSameNetwork( currentNetwork, lastNetwork ) )
				{
					vpn.logMessage( "ConnectivityReceiver: network watcher triggering" );
					log( "watcher: found network change" );
					// A null intent marks the call as coming from the watcher; the context
					// argument is not used by onReceive.
					onReceive( null, null );
				}
				else if( ++watcherRetries < 10 )
				{
					log( "watcher: restart " + watcherRetries );
					handler.postDelayed( this, 500 );
				}
			} // run
		}; // Runnable

	}

	public Intent register( )
	{
		// Returns whatever registerReceiver returns for this filter, such as the current sticky
		// connectivity intent, or null.
		return vpn.getContext( ).registerReceiver( this, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
	}

	public void unregister( )
	{
		vpn.getContext( ).unregisterReceiver( this );
	}

	private void log( String s )
	{
		Log.d( "NCP ConnectivityReceiver", s );
	}

	/**
	 * The Handler binds to the Looper of the thread constructing the receiver, so both runnables
	 * run on that thread.
	 */
	private Handler handler = new Handler( );
	private Runnable reconnectRunnable = null;
	private boolean disconnectInProgress = false;
	private boolean reconnectInProgress = false;
	/**
	 * Counts consecutive NullPointerExceptions in findLocalAddress; every normal exit sets it back
	 * to 0.
	 */
	private int nullPointerRetries = 0;
	private Runnable watcherRunnable = null;
	private int watcherRetries;

	public void onReceive( Context c, Intent intent )
	{
		// Any new event re-evaluates the network from scratch, so a watcher still scheduled is
		// cancelled first.
		handler.removeCallbacks( watcherRunnable );
		boolean noConnectivity;
		if( intent == null ) // our own internal watcher
		{
			vpn.logMessage( "ConnectivityReceiver: triggered my our own network watcher" );
			noConnectivity = false;
		}
		else
		{
			// The extra defaults to false when the broadcast does not carry it.
			noConnectivity = intent.getBooleanExtra( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
		}
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo( );
		Address activeAddress = findLocalAddress( );
		int connectState = vpn.getConnectState( );
		int userConnectState = vpn.getConnectRequested( );

		log( "----------" + new Date( ).toString( ) );
		log( "got an intent: noConnectivity=" + noConnectivity );
		log( "lastactiveNetwork=" + lastNetwork );
		log( "    activeNetwork=" + activeNetwork );
		log( "lastactiveIp=" + lastAddress );
		log( "    activeIp=" + activeAddress );
		log( "connectionState=" + connectState );
		log( "userConnectState=" + userConnectState );

		// an idle connection has no disconnect pending
		if( connectState == 0 )
		{
			disconnectInProgress = false;
		}
		log( "disconnectInProgress=" + disconnectInProgress + " reconnectInProgress=" + reconnectInProgress );

		if( firstEvent == true )
		{
			lastNetwork = activeNetwork;
			lastAddress = activeAddress;
			firstEvent = false;
			return;
		}

		boolean diffNetwork = true;
		boolean newConnected = true;

		// Either a different NetworkInfo (type, state, availability) or a different local address
		// counts as a change.
		if( !isSameNetwork( activeNetwork, lastNetwork ) || !isSameAddress( activeAddress, lastAddress ) )
		{
			diffNetwork = true;
		}
		else
		{
			diffNetwork = false;
		}

		// Having no usable network is forced to count as a change, so a running connection gets
		// torn down.
		if( noConnectivity == true || activeNetwork == null
			|| activeNetwork.getState( ) != NetworkInfo.State.CONNECTED
			|| activeAddress == null )
		{
			newConnected = false;
			diffNetwork = true;
		}
		else
		{
			newConnected = true;
		}

		// without a connected previous network there is nothing to disconnect from
		if( lastNetwork == null
			|| lastNetwork.getState( ) != NetworkInfo.State.CONNECTED
			|| lastAddress == null )
		{
			diffNetwork = false;
		}

		boolean triggerDisconnect = false;
		boolean triggerConnect = false;

		// is this a real network change that affects us?
		if( diffNetwork == true && connectState != 0 )
		{
			vpn.logMessage( "ConnectivityReceiver: network change: "
				+ ( lastNetwork != null ? lastNetwork.getTypeName( ) : "unknown" ) + " --> "
				+ ( activeNetwork != null ? activeNetwork.getTypeName( ) : "unknown" ) );
			vpn.logMessage( "ConnectivityReceiver: triggering disconnect" );
			triggerDisconnect = true;
			log( "DISCONNECT" );
			vpn.disconnectMonlib( );
			disconnectInProgress = true;
			handler.postDelayed( reconnectRunnable, 200 );
		}

		// A connect is only attempted when getConnectRequested() returns 1 and the license reports
		// support.
		if( userConnectState == 1 )
		{
			if( LicenseInfo.getInstance( ).isSupported( ) == true )
			{
				triggerConnect = true;
			}
		}

		if( triggerConnect || triggerDisconnect )
		{
			if( !newConnected ) // do we have no network right now?
			{
				// Only reachable when the broadcast flagged no connectivity although a connected
				// network with an address is still present; then nothing is scheduled.
				if( activeNetwork != null
					&& activeNetwork.getState( ) == NetworkInfo.State.CONNECTED
					&& activeAddress != null ) // no connectivity, but active network and address
				{
					// nothing to do here
				}
				else // no network and no address? start network change watcher
				{
					vpn.logMessage( "ConnectivityReceiver: starting network watcher" );
					log( "starting network watcher" );
					watcherRetries = 0;
					handler.postDelayed( watcherRunnable, 500 );
				}
			}
			else
			{
				// Logs the change only when the disconnect branch above did not already log it.
				if( diffNetwork == false && reconnectInProgress == false )
				{
					vpn.logMessage( "ConnectivityReceiver: network change: "
						+ ( lastNetwork != null ? lastNetwork.getTypeName( ) : "unknown" ) + " --> "
						+ ( activeNetwork != null ? activeNetwork.getTypeName( ) : "unknown" ) );
				}
				// reconnect right away when idle, otherwise once the running disconnect has finished
				if( connectState == 0 )
				{
					vpn.logMessage( "ConnectivityReceiver: triggering immediate reconnect" );
					log( "RECONNECT immediate" );
					// The immediate path calls monLib directly, whereas the delayed path in
					// reconnectRunnable goes through connectMonlib.
					vpn.monLib.ConnectAfterLocalAuthentication( );
				}
				else if( disconnectInProgress == true ) // reconnect after the disconnect ...
				{
					if( reconnectInProgress == false )
					{
						vpn.logMessage( "ConnectivityReceiver: storing delayed reconnect" );
					}
					log( "RECONNECT delayed" );
					// reconnectRunnable sees this flag once the state reaches 0; posting again is
					// harmless because run removes other pending copies.
					reconnectInProgress = true;
					handler.postDelayed( reconnectRunnable, 200 );
				}
				else
				{
					// Connection is active and no disconnect is pending, so the existing
					// connection is left alone.
					log( "RECONNECT ignoring" );
				}
			}
		}
		lastNetwork = activeNetwork;
		lastAddress = activeAddress;
		log( "--------------------" );
	}

	/**
	 * Compares only type, state and availability; two nulls are equal, one null differs. Example:
	 * the same Wi-Fi going from CONNECTING to CONNECTED counts as different.
	 */
	private static boolean isSameNetwork( NetworkInfo info, NetworkInfo oldInfo )
	{
		if( info == null && oldInfo == null )
		{
			return true;
		}
		if( info == null || oldInfo == null )
		{
			return false;
		}

		if( info.getType( ) != oldInfo.getType( ) )
		{
			return false;
		}

		if( info.getState( ) != oldInfo.getState( ) )
		{
			return false;
		}

		if( info.isAvailable( ) != oldInfo.isAvailable( ) )
		{
			return false;
		}

		return true;
	}

	private static boolean isSameAddress( Address addr1, Address addr2 )
	{
		if( addr1 == null && addr2 == null )
		{
			return true;
		}

		if( addr1 == null || addr2 == null )
		{
			return false;
		}

		return addr1.equals( addr2 );
	}

	/**
	 * Returns the first local IPv4 address of a non-loopback, non-tunnel interface, or null
	 */
	@SuppressWarnings( "null" )
	private Address findLocalAddress( )
	{
		Address result = null;

		try
		{
			for( Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces( ); networkInterfaces.hasMoreElements( ); )
			{
				NetworkInterface networkInterface = networkInterfaces.nextElement( );

				// Loopback interfaces and interfaces whose names start with tun are skipped, so
				// tunnel addresses never enter the comparison.
				if( ( networkInterface.isLoopback( ) ) ||
					( networkInterface.getName( ).startsWith( "tun" ) ) )
				{
					continue;
				}

				for( Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses( ); inetAddresses.hasMoreElements( ); )
				{
					InetAddress inetAddress = inetAddresses.nextElement( );

					// The first non-loopback IPv4 address in enumeration order wins; IPv6
					// addresses are ignored.
					if( !inetAddress.isLoopbackAddress( ) && ( inetAddress instanceof Inet4Address ) )
					{
						result = new Address( );
						result.interfaceName = networkInterface.getName( );
						result.ipAddress = inetAddress.getHostAddress( );
						nullPointerRetries = 0;
						return result;
					}
				}
			}
		}
		catch( SocketException ex )
		{
			nullPointerRetries = 0;
			return null;
		}
		catch( NullPointerException ex ) // system error in older Android versions, retried once
		{
			Log.e( "NCP ConnectivityReceiver", "Caught a NullPointerException! This is a system error, should be fixed in Android 4.1!" );

			nullPointerRetries++;
			// Trace: first exception raises the count to 1, which is below 2, so the lookup is
			// tried once more; a second consecutive exception raises it to 2 and null is returned.
			if( nullPointerRetries < 2 )
			{
				return findLocalAddress( );
			}
			else
			{
				return null;
			}
		}

		// No interface offered a usable IPv4 address.
		nullPointerRetries = 0;
		return null;
	}
}
