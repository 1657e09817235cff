/*
 * Shows a transparent activity holding only a non-cancelable dialog that says the widget lacks a
 * needed permission; pressing OK closes the activity.
 */
package de.eldavik.vpn.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

public class EmptyActivity extends Activity
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// A transparent window background leaves the dialog as the only visible content.
		getWindow().setBackgroundDrawable ( new ColorDrawable( Color.TRANSPARENT ) );

        new AlertDialog.Builder( this )
        	.setTitle( "Permission not available" )
            .setCancelable( false )
            .setMessage( "Permission not available to connect from the widget. Please enable the permission from the main application or from the system settings." )
            .setPositiveButton( android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                    	// Since the dialog cannot be cancelled, this button is the only way to
                    	// close the activity.
                    	finish();
                    }
                }
            )
            .show();
	}
}
