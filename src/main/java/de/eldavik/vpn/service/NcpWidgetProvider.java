/*
 * Drives the home screen widget: each widget shows a stored profile name and an icon for the last
 * connection state broadcast. Clicking a widget sends a WIDGETONCLICK broadcast carrying its
 * profile name back to this provider, which then starts the app's service through an
 * android.net.VpnService intent. When required permissions are missing, the click opens
 * EmptyActivity instead. CONNSTATE broadcasts update the shared static connectionState and redraw
 * every widget of this provider.
 */
package de.eldavik.vpn.service;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import de.eldavik.vpn.R;

public class NcpWidgetProvider extends AppWidgetProvider
{
	/**
	 * Stays -1 until the first CONNSTATE broadcast in this process; -1 and any other unknown value
	 * draw the disconnected icon.
	 */
	static private int connectionState = -1;

	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
	{
		super.onUpdate( context, appWidgetManager, appWidgetIds );
		int widgetCount = appWidgetIds.length;

		for( int i = 0; i < widgetCount; i++ )
		{
			// The active profile is passed as empty, so only widgets with no stored name (also "")
			// take the icon for connectionState.
			updateWidget( context, appWidgetManager, appWidgetIds[i], loadProfileName( context, appWidgetIds[i] ), "" );
		}
	}

	@Override
	public void onEnabled( Context context )
	{
		super.onEnabled( context );

		// Placing the first widget starts the service without a profile, but only when storage
		// permission is granted.
		if( ContextCompat.checkSelfPermission( context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			Log.e( "NCP Widget", "Permission not available to access the external storage" );
			return;
		}

		startConnection( context, null );
	}

	@Override
	public void onDisabled( Context context )
	{
		super.onDisabled( context );
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		super.onReceive( context, intent );

		if( intent.getAction().equals( "de.eldavik.vpn.monservice.intent.action.CONNSTATE" ) )
		{
			// A broadcast without the value extra is read as 0, which shows the disconnected icon.
			connectionState = intent.getIntExtra( "CONNSTATE_VALUE", 0 );
			String activeProfile = intent.getStringExtra( "CONNSTATE_ACT_PROFILE" );
			if( activeProfile == null )
			{
				activeProfile = "";
			}

			// Every widget instance of this provider is redrawn with the same active profile.
			ComponentName componentName = new ComponentName( context.getApplicationContext(), "de.eldavik.vpn.service.NcpWidgetProvider" );
			int[] widgetIds = AppWidgetManager.getInstance( context.getApplicationContext() ).getAppWidgetIds( componentName );
			for( int i = 0; i < widgetIds.length; i++ )
			{
				String profileName = loadProfileName( context, widgetIds[i] );
				updateWidget( context, AppWidgetManager.getInstance( context.getApplicationContext() ), widgetIds[i], profileName, activeProfile );
			}
		}
		else if( intent.getAction().equals( "de.eldavik.vpn.monservice.custom.intent.action.WIDGETONCLICK" ) )
		{
			String profileName = intent.getStringExtra( "PROFILE_NAME" );

			// Both branches behave the same, since startConnection adds no profile extra when
			// given null.
			if( profileName != null )
			{
				startConnection( context, profileName );
			}
			else
			{
				startConnection( context, null );
			}
		}
	}

	public static void updateWidget( Context context, AppWidgetManager appWidgetManager, int widgetId, String profileName, String activeProfile )
	{
		// Create the broadcast Intent sent when the widget is clicked

		Intent intent = new Intent();
		intent.setAction( "de.eldavik.vpn.monservice.custom.intent.action.WIDGETONCLICK" );
		intent.putExtra( "PROFILE_NAME", profileName );
		intent.setPackage( context.getPackageName() );

		// Using widgetId as request code gives each widget its own PendingIntent; with one shared
		// code, FLAG_UPDATE_CURRENT would overwrite the profile extra of the others.
		PendingIntent pendingIntent = PendingIntent.getBroadcast( context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT );

		// Get the layout for the App Widget and attach an on-click listener
		// to the button

		RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.widgetlayout );

		boolean permissionMissing = false;
		if( ContextCompat.checkSelfPermission( context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			permissionMissing = true;
		}

		// Enterprise builds additionally require READ_PHONE_STATE before the click may start a
		// connection.
		if( LicenseInfo.getInstance().isEnterpriseBuild() == true )
		{
			if( ( ContextCompat.checkSelfPermission( context, Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED ) || //check READ_PHONE_STATE
			  	( permissionMissing == true ) )
			{
				//on permission missing start an empty activity on click with an info dialog
				Intent intent4Activity = new Intent( context, EmptyActivity.class );
				intent4Activity.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
				// Request code 0 can be shared by all widgets because this intent carries no
				// per-widget extras.
				pendingIntent = PendingIntent.getActivity( context, 0, intent4Activity, PendingIntent.FLAG_UPDATE_CURRENT );
			}
		}
		else
		{
			if( permissionMissing == true )
			{
				//on permission missing start an empty activity on click with an info dialog
				Intent intent4Activity = new Intent( context, EmptyActivity.class );
				intent4Activity.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
				pendingIntent = PendingIntent.getActivity( context, 0, intent4Activity, PendingIntent.FLAG_UPDATE_CURRENT );
			}
		}

		views.setOnClickPendingIntent( R.id.imgBtn, pendingIntent );
		views.setTextViewText( R.id.txtProfileName, profileName );

		// Only the widget whose profile matches the active one shows the state; mapping: 0
		// disconnected, 1 pending, 2 connected, 3 expired, 4 logical.
		if( profileName.equals( activeProfile ) == true )
		{
			if( connectionState == 0 )
			{
				views.setImageViewResource( R.id.imgBtn, R.drawable.icon_disconnected );
			}
			else if( connectionState == 1 )
			{
				views.setImageViewResource( R.id.imgBtn, R.drawable.icon_pending );
			}
			else if( connectionState == 2 )
			{
				views.setImageViewResource( R.id.imgBtn, R.drawable.icon_connected );
			}
			else if( connectionState == 3 )
			{
				views.setImageViewResource( R.id.imgBtn, R.drawable.icon_expired );
			}
			else if( connectionState == 4 )
			{
				views.setImageViewResource( R.id.imgBtn, R.drawable.icon_logical );
			}
			else
			{
				views.setImageViewResource( R.id.imgBtn, R.drawable.icon_disconnected );
			}
		}
		else
		{
			views.setImageViewResource( R.id.imgBtn, R.drawable.icon_disconnected );
		}

		// Tell the AppWidgetManager to perform an update on the current app widget

		appWidgetManager.updateAppWidget( widgetId, views );
	}

	static String loadProfileName( Context context, int widgetId )
	{
		SharedPreferences settings = context.getSharedPreferences( "de.eldavik.vpn.settings.widget", Context.MODE_PRIVATE );
		// Keys are "widget_" plus the id, for example widget_17; a missing entry yields "".
		String profileName = settings.getString( "widget_" + widgetId, null );
		return ( profileName != null ) ? profileName : "";
	}

	private boolean startConnection( Context context, String profileName )
	{
		Intent intent = new Intent( "android.net.VpnService" );
		intent.putExtra( "de.eldavik.vpn.monservice.custom.intent.extra.STARTFROMWIDGET", true );
		// Restricting the intent to this package makes it resolve to a service within this app.
		intent.setPackage( context.getPackageName() );

		if( profileName != null )
		{
			intent.putExtra( "PROFILE_NAME", profileName );
		}

		// startService returns the started component or null when no service matches; the callers
		// here ignore the result.
		if( context.startService( intent ) != null )
		{
			return true;
		}

		return false;
	}
}
