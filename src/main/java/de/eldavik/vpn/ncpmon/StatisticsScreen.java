/*
 * Shows VPN connection statistics from the bound monitoring service: time online, timeout, bytes
 * sent and received, VPN IP address, security mode and encryption. A handler task started in
 * onStart refreshes the fields once a second until onStop removes it. A broadcast receiver
 * registered in onResume also triggers a refresh whenever a statistics broadcast arrives. Both
 * paths, and the service-connected callback, call updateStatistics, which leaves the views
 * untouched until the service is bound. Binding and receiver registration are paired in onResume
 * and onPause, and the timer is paired in onStart and onStop.
 */
package de.eldavik.vpn.ncpmon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.ncpmonlibStatisticData;

public class StatisticsScreen extends ConnActivity {
	
	private TextView textTimeOnline = null;
    private TextView textTimeout    = null;
    private TextView textTotalTx    = null;
    private TextView textTotalRx    = null;
    private TextView textVpnIp      = null;
    private TextView textSecurityMode = null;
    private TextView textEncryption = null;

    private Handler  handler        = null;
    private Runnable updateTask     = null;
    private StatisticsReceiver receiver = null;
    
    int counter = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup GUI
        this.setContentView(R.layout.statistics);
        // Created once here so that onResume registers, and onPause unregisters, this same
        // receiver instance.
        this.receiver  = new StatisticsReceiver();
        this.handler   = new Handler();
        
        // refresh the statistics every second
        this.updateTask = new Runnable () {
            @Override
            public void run() {
                updateStatistics();

                // Reposting itself after each run makes this a repeating one-second timer. The
                // chain runs until onStop removes the task.
                handler.postDelayed(this, 1000);
            }	
        }; 
        
        this.textTimeOnline = (TextView)findViewById(R.id.statValTimeOnline);
        this.textTimeout   = (TextView)findViewById(R.id.statValTimeout);
        this.textTotalTx   = (TextView)findViewById(R.id.statValTotalTx);
        this.textTotalRx   = (TextView)findViewById(R.id.statValTotalRx);
        this.textVpnIp     = (TextView)findViewById(R.id.statValVpnIp);
        this.textSecurityMode = (TextView)findViewById(R.id.statValSecurityMode);
        this.textEncryption = (TextView)findViewById(R.id.statValEncryption);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Removing any pending copy before posting stops a repeated onStart from starting a second
        // chain, which would double the refresh rate. The first update runs 200 ms after the
        // screen starts.
        this.handler.removeCallbacks(this.updateTask);
        this.handler.postDelayed(this.updateTask, 200);
    }
    @Override
    protected void onStop() {
        this.handler.removeCallbacks(this.updateTask);
        super.onStop();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(!bindMonService()) {
            // the connection to the service could not be bound
            Log.v("NcpStatisticActivity", "----------> Bind Service failed");
        }

        // register for statistic data broadcasts
        IntentFilter statusintentfilter = new IntentFilter("de.eldavik.vpn.monservice.custom.intent.action.STATDATA");
        // Android throws IllegalArgumentException when a receiver that is not registered is
        // unregistered. This registration in onResume must therefore stay paired with the
        // unregister call in onPause.
        this.registerReceiver(this.receiver, statusintentfilter);

    }

    @Override
    protected void onPause() {
        // The service is unbound before the receiver is removed. A broadcast that arrives in
        // between still reaches updateStatistics, which returns early if the service is no longer
        // bound.
        unbindMonService();
        // unregister our BroadcastReceiver; onResume registers it again
        unregisterReceiver(this.receiver);
        super.onPause();
    }
    
    @Override
    protected void onNcpMonServiceConnected() {
    	// monReady is set only when the service reports ready and is never reset here. The refresh
    	// below runs either way.
    	if(this.monService.isReady()) {
    		monReady = true;
    	}
    	updateStatistics();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    public void updateStatistics() {

        // The timer can fire before the service connects or after it is unbound. In that case the
        // method returns and the views keep their last values.
        if((this.monService == null) || (!this.monBound)) {
            return;
        }

        ncpmonlibStatisticData statData = this.monService.getStatisticData();
        this.textTimeOnline.setText(statData.conStatsConTime + " sec.");
        this.textTimeout.setText(statData.conStatsConTimeout + " sec.");
        String str = "";
        // Byte totals pick a unit by size: below 10000 they show as bytes, below 10000 after
        // dividing by 1024 as KiB, otherwise as MiB. For example, 5000 shows as bytes, 20480 shows
        // as 20.0 KiB (20480/1024 = 20), and 20000000 shows as about 19.07 MiB because
        // 20000000/1024 ≈ 19531 is not below 10000.
        if (statData.conStatsTotTxBytes < 10000) {
            str = String.format(this.getString(R.string.statTxtByte), statData.conStatsTotTxBytes);
        } // end if
        else if ((statData.conStatsTotTxBytes / 1024) < 10000) {
            str = String.format(this.getString(R.string.statTxtKByte), statData.conStatsTotTxBytes / 1024.0f);
        } // end else if
        else {
            str = String.format(this.getString(R.string.statTxtMByte), statData.conStatsTotTxBytes / 1024.0f / 1024.0f);
        } // end else
        this.textTotalTx.setText(str);
        // Received bytes use the same three-unit scheme as sent bytes above.
        if (statData.conStatsTotRxBytes < 10000) {
            str = String.format(this.getString(R.string.statTxtByte), statData.conStatsTotRxBytes);
        } // end if
        else if ((statData.conStatsTotRxBytes / 1024) < 10000) {
            str = String.format(this.getString(R.string.statTxtKByte), statData.conStatsTotRxBytes / 1024.0f);
        } // end else if
        else {
            str = String.format(this.getString(R.string.statTxtMByte), statData.conStatsTotRxBytes / 1024.0f / 1024.0f);
        } // end else
        this.textTotalRx.setText(str);
        this.textVpnIp.setText(statData.conStatsIpAddress);
        // Numeric security-mode codes 0 to 4 map to named strings. Any other value, including a
        // negative one, shows the unknown text.
        switch (statData.conStatsSecMode) {
            case 0:
                this.textSecurityMode.setText(R.string.statSecurityModeNone);
                break;
            case 1:
                this.textSecurityMode.setText(R.string.statSecurityModeStatic);
                break;
            case 2:
                this.textSecurityMode.setText(R.string.statSecurityModeSSL);
                break;
            case 3:
                this.textSecurityMode.setText(R.string.statSecurityModeSSLPKI);
                break;
            case 4:
                this.textSecurityMode.setText(R.string.statSecurityModeIpsec);
                break;
            default:
                this.textSecurityMode.setText(R.string.statSecurityModeUnknown);
                break;
        } // end switch
        // Only the listed codes have names. Code 1, codes 13 to 18, negative values and anything
        // above 21 all fall through to the unknown encryption text.
        switch (statData.conStatsEncryptMode) {
            case 0:
                this.textEncryption.setText(R.string.statEncryptionNone);
                break;
            case 2:
                this.textEncryption.setText(R.string.statEncryptionDES);
                break;
            case 3:
                this.textEncryption.setText(R.string.statEncryption3DES);
                break;
            case 4:
                this.textEncryption.setText(R.string.statEncryptionBlowfish);
                break;
            case 5:
                this.textEncryption.setText(R.string.statEncryptionBlowfish448);
                break;
            case 6:
                this.textEncryption.setText(R.string.statEncryptionAES128);
                break;
            case 7:
                this.textEncryption.setText(R.string.statEncryptionAES192);
                break;
            case 8:
                this.textEncryption.setText(R.string.statEncryptionAES256);
                break;
            case 9:
                this.textEncryption.setText(R.string.statEncryptionAESCTR128);
                break;
            case 10:
                this.textEncryption.setText(R.string.statEncryptionAESCTR192);
                break;
            case 11:
                this.textEncryption.setText(R.string.statEncryptionAESCTR256);
                break;
            case 12:
                this.textEncryption.setText(R.string.statEncryptionSEED);
                break;
            case 19:
                this.textEncryption.setText(R.string.statEncryptionAESGCM128);
                break;
            case 20:
                this.textEncryption.setText(R.string.statEncryptionAESGCM192);
                break;
            case 21:
                this.textEncryption.setText(R.string.statEncryptionAESGCM256);
                break;
            default:
                this.textEncryption.setText(R.string.statEncryptionUnknown);
                break;
        } // end switch
    }

    /**
     * A non-static inner class, so onReceive can call the enclosing activity's updateStatistics
     * directly.
     */
    public class StatisticsReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null) return;

            // The action test matches the filter used at registration, so only statistics
            // broadcasts cause a refresh.
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.STATDATA"))
            {
                updateStatistics();
            }

        }
    }
	
}
