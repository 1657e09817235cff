/*
 * Displays trace text fetched from the monitoring service. It lets the user start and stop
 * periodic fetching, clear the view and set three debug levels. While logging is on, a handler
 * task pulls trace text every second and appends it to the log view, then scrolls to the bottom.
 * The logging flag gates every append from the service, so nothing is fetched into the view while
 * logging is off. The log-level dialog writes the chosen levels into the activity's level fields
 * and, if the service is bound, passes them on to the service.
 */
package de.eldavik.vpn.ncpmon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import de.eldavik.vpn.R;

public class TraceScreen extends ConnActivity {

	private TextView logBody = null;
	private ScrollView logScrollView       = null;
	private Button   startStopButton = null;                              // start/stop button
	private boolean logging = false;
	private Handler handler = null;
    private Runnable refreshTask = null;
    /**
     * The three levels are shared with LogLevelDialog, which seeds its pickers from them and
     * writes them back on confirm, and with the confirm callback, which sends them to the service.
     * All start at 0.
     */
    private Integer driverDebugLevel = new Integer(0);
    private Integer pppDebugLevel = new Integer(0);
    private Integer capiDebugLevel = new Integer(0);
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set view
        this.setContentView(R.layout.trace);

        this.handler = new Handler();
	    this.logBody = (TextView) this.findViewById(R.id.logBody);
	    this.logScrollView = (ScrollView) this.findViewById(R.id.logScrollView);

        // set start/stop button
        this.startStopButton = (Button)this.findViewById(R.id.logBtnStartStop);
        this.startStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                toggleLogging();
			}
		});

		// clear button
		Button button = (Button)this.findViewById(R.id.logBtnClear);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearLog();
			}
		});

		// log level button
		Button setLogLevelButton = (Button)this.findViewById(R.id.logBtnLogLevel);
		setLogLevelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLogLevelDialog();
			}
		});
		
    } // end onCreate
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        if(!this.bindMonService()) {
            // the connection to the service could not be bound
            Log.v("NcpMon TraceScreen", "----------> Bind Service failed");
        }
    }
    
    @Override
    protected void onPause() {
        // stop logging
        this.stopLogging();
        // Pausing stops the refresh and clears the flag. After returning, logging is off and the
        // button reads start again.
        this.logging = false;
    	
        // unbind the Monitoring Service to which we are bound
        if((this.monService != null) || (this.monBound)) {
            this.unbindMonService();
        }
        super.onPause();      
    }
    
    @Override
    protected void onNcpMonServiceConnected() {
    	if(this.monService.isReady()) {
    		monReady = true;
    	}
    	// Appends only if logging is already on, so connecting while logging is stopped shows
    	// nothing new.
    	appendLogFromService();
    }
    
    private void toggleLogging() {
        // The flag is read before it is flipped. If logging is off, startLogging runs, the flag
        // becomes true, and one immediate append shows text before the first one-second tick.
        if (this.logging)
            this.stopLogging();
        else
            this.startLogging();

    	if (this.logging) {
    		this.logging = false;
    	} // end if
    	else {
    		this.logging = true;
    	} // end else
       
    	// update body
        if (this.logging)
            this.appendLogFromService();
    } // end toggleLogging

    /**
     * Starts the periodic refresh of the log.
     */
    private boolean startLogging() {
        
        this.startStopButton.setText(R.string.logTxtStop);
        
        // start refreshing of device log
        this.refreshTask = new Runnable() {
            public void run() {
                appendLogFromService();

                // The task reposts itself every second. The chain ends when stopLogging removes
                // this instance.
                handler.postDelayed(this, 1000);
            }	
        };            
        // Each start creates a new runnable. stopLogging removes tasks by this reference, so
        // refreshTask must still hold the posted instance when stop runs.
        this.handler.postDelayed(this.refreshTask, 1000);

        return true;
    }

    /**
     * Stops the periodic refresh of the log.
     */
    private boolean stopLogging() {

    	this.startStopButton.setText(R.string.logTxtStart);
    	
    	// stop debug log refresh
    	this.handler.removeCallbacks(this.refreshTask);    	
    	this.refreshTask = null;
    	return (true);
    } // end stopLogging

    /**
     * Clears the log display.
     */
    private void clearLog() {
		this.logBody.setText("");
    }
    
    private void showLogLevelDialog() {
    	this.openDialog(1);
    }

    /**
     * Appends the trace output from the service to the LogTextView.
     */
    private void appendLogFromService() {
        if((this.monService == null) || (!this.monBound))
            return;
        
        // A null result from the service changes nothing, because appendText ignores null.
        if (this.logging)
            appendText(this.monService.getTraceData());
    }
    
    /**
     * Appends the given text to the LogTextView.
     */
    private void appendText(final String text) {

        if (text == null) {
            return;
        }
        this.logBody.append(text);
        // The scroll is posted rather than run directly so the view can first lay out the appended
        // text. Otherwise fullScroll would stop short of the new bottom.
        this.logScrollView.post(new Runnable() {
            public void run() {
            	logScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        
    }

    private void openDialog(int id) {
    	// Only dialog id 1 is handled. Any other id does nothing.
    	if(id == 1) {
    		LogLevelDialog dlg = new LogLevelDialog(this, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// This runs after LogLevelDialog.onClick has stored the picker values. If the
					// service is not bound, the new levels stay saved locally but are not sent.
					if((monService == null) || (!monBound)) {
						return;
					}
					else
					{
						appendText("setting debug levels to: " + String.valueOf(driverDebugLevel) + ", " + String.valueOf(pppDebugLevel) + ", " + String.valueOf(capiDebugLevel) + "\n");
						monService.setDebugLevels(driverDebugLevel.intValue(), pppDebugLevel.intValue(), capiDebugLevel.intValue());
					}
					
				}
			});
    		dlg.show();
    	}
    	
    }

    /**
     * A confirm dialog with three pickers, one per debug level, each limited to 0..99. It writes
     * the picked values into the activity's fields before forwarding the click to the given
     * callback.
     */
    private class LogLevelDialog extends AlertDialog implements DialogInterface.OnClickListener {

    	NumberPicker driverPicker = null;
    	NumberPicker pppPicker = null;
    	NumberPicker capiPicker = null;
    	DialogInterface.OnClickListener callback = null;
    	
    	public LogLevelDialog(Context context, DialogInterface.OnClickListener callback) {
			super(context);
			
			this.callback = callback;
			this.setTitle(R.string.loglevelTxtTitle);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.loglevel, null);
			this.setView(view);
			
			driverPicker = (NumberPicker)view.findViewById(R.id.numDriverDebugLevel);
			driverPicker.setMaxValue(99);
			driverPicker.setMinValue(0);
			
			pppPicker = (NumberPicker)view.findViewById(R.id.numPppDebugLevel);
			pppPicker.setMaxValue(99);
			pppPicker.setMinValue(0);
			
			capiPicker = (NumberPicker)view.findViewById(R.id.numCapiDebugLevel);
			capiPicker.setMaxValue(99);
			capiPicker.setMinValue(0);

			this.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.loglevelTxtSet), this);
			// Cancel has no listener, so it only dismisses the dialog and the stored levels stay
			// unchanged.
			this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.loglevelTxtCancel), (OnClickListener) null);
		}

		@Override
		protected void onStart() {
			super.onStart();
			
			// Seeding the pickers in onStart, rather than in the constructor, shows the last
			// confirmed levels each time the dialog opens. The Integer fields are auto-unboxed
			// here.
			driverPicker.setValue(driverDebugLevel);
			pppPicker.setValue(pppDebugLevel);
			capiPicker.setValue(capiDebugLevel);

		}    	

		/**
		 * Only the positive button is wired to this listener, so values are stored only on Set.
		 */
		public void onClick(DialogInterface dialog, int which) {
			driverDebugLevel = driverPicker.getValue();
			pppDebugLevel = pppPicker.getValue();
			capiDebugLevel = capiPicker.getValue();
			if(this.callback != null)
				this.callback.onClick(dialog, which);
		}
    	
    }
    
}
