/*
 * Trial reminder screen with three close buttons. All three stay disabled during a countdown;
 * after it, one randomly chosen button closes the screen with RESULT_OK while the other two open
 * the app's store page. The result is preset to RESULT_CANCELED, so leaving any other way, such as
 * with the back key, reports cancelled. A handler task started at creation ticks the countdown and
 * updates the button labels each second. When the count reaches zero it enables all three buttons
 * and sets their final labels.
 */
package de.eldavik.vpn.ncpmon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import de.eldavik.vpn.R;

import java.util.Random;

public class TrialDlg extends Activity {
	private Button closeButton1 = null;
	private Button closeButton2 = null;
	private Button closeButton3 = null;
	private Handler handler     = null;
	private int countdown = 0;
	private int winningButton = 0;
	private String appPackage = "";
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        this.setContentView(R.layout.trialdialog);
        this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        // Preset so that any exit not through the chosen button reports cancelled.
        this.setResult(Activity.RESULT_CANCELED);
        
        // setup GUI
        this.closeButton1 = (Button)findViewById(R.id.trial_dlg_close_1);
        this.closeButton2 = (Button)findViewById(R.id.trial_dlg_close_2);
        this.closeButton3 = (Button)findViewById(R.id.trial_dlg_close_3);
        // select winning button
        Random generator = new Random();
        // nextInt(3) yields 0..2; adding 1 gives the button numbers 1..3 that the click handlers
        // and final labels test against.
        this.winningButton = generator.nextInt(3) + 1; // returns a value from [0 .. 2] - rescale to [1 .. 3]
        // initalize package
        this.appPackage = this.getApplicationContext().getPackageName(); 
        // replaceAll treats its first argument as a regular expression, where "." matches any
        // single character. So any character followed by "trial" is removed, for example
        // "a.b.trial" becomes "a.b".
        this.appPackage = this.appPackage.replaceAll(".trial", "");
        
        this.closeButton1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(winningButton == 1) {
					setResult(Activity.RESULT_OK);
					finish();
				} else	{
					openStore();
				}
			}
		});
        this.closeButton1.setEnabled(false);
        
        this.closeButton2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(winningButton == 2) {
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					openStore();
				}
			}
		});
        this.closeButton2.setEnabled(false);        

        this.closeButton3.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(winningButton == 3) {
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					openStore();
				}
			}
		});
        this.closeButton3.setEnabled(false);      
        
    	// disable close button for 5 seconds
    	this.countdown      = 5;
	    this.handler        = new Handler();
	    // Timing: the first run, 100 ms after creation, drops the count from 5 to 4 and shows 4.
	    // Later runs, one second apart, show 3, 2 and 1. At about 4.1 s the count reaches 0 and
	    // the buttons are enabled.
	    Runnable updateTask = new Runnable () {
            public void run() {

                countdown--;

                // enable close button?
                if(countdown == 0) {
                	closeButton1.setEnabled(true);
                	closeButton2.setEnabled(true);
                	closeButton3.setEnabled(true);
                	// set final countdown text
                    if(winningButton == 1) {
                    	closeButton1.setText(TrialDlg.this.getString(R.string.trialDlgClose));
                    	closeButton2.setText(TrialDlg.this.getString(R.string.trialDlgCloseGooglePlay));
                    	closeButton3.setText(TrialDlg.this.getString(R.string.trialDlgCloseGooglePlay));
                    } else if(winningButton == 2) {
                    	closeButton1.setText(TrialDlg.this.getString(R.string.trialDlgCloseGooglePlay));
                    	closeButton2.setText(TrialDlg.this.getString(R.string.trialDlgClose));
                    	closeButton3.setText(TrialDlg.this.getString(R.string.trialDlgCloseGooglePlay));
                    } else if(winningButton == 3) {
                    	closeButton1.setText(TrialDlg.this.getString(R.string.trialDlgCloseGooglePlay));
                    	closeButton2.setText(TrialDlg.this.getString(R.string.trialDlgCloseGooglePlay));
                    	closeButton3.setText(TrialDlg.this.getString(R.string.trialDlgClose));
                    }
                } // end if
                else {
                	// update countdown text
                	closeButton1.setText(String.format(TrialDlg.this.getString(R.string.trialDlgCloseFormat), countdown));
                	closeButton2.setText(String.format(TrialDlg.this.getString(R.string.trialDlgCloseFormat), countdown));
                	closeButton3.setText(String.format(TrialDlg.this.getString(R.string.trialDlgCloseFormat), countdown));
                    // The task reposts only while the count is above zero. Reaching zero ends the
                    // chain.
                    handler.postDelayed(this, 1000);
                }

            }
        }; 
        this.handler.removeCallbacks(updateTask);
        this.handler.postDelayed(updateTask, 100);
    }
    
    private void openStore() {
    	try {
    	    // First tries the store app's market: link. If no activity handles it, the
    	    // ActivityNotFoundException falls back to the web URL for the same package id.
    	    startActivity(new Intent(Intent.ACTION_VIEW,
    	              Uri.parse("market://details?id=" + this.appPackage)));    	              
    	} catch (ActivityNotFoundException anfe) {
    	    startActivity(new Intent(Intent.ACTION_VIEW,
    	              Uri.parse("http://play.google.com/store/apps/details?id=" + this.appPackage)));    	              
    	}    	
    }
}
