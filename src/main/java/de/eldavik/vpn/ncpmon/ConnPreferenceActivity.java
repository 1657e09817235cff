/*
 * Base for preference screens that need the monitor service. It starts and binds the service with
 * an explicit package, records the bound service in public fields and calls overridable hooks when
 * the connection is made, fails or drops. It has its own storage permission request code so
 * results can be told apart.
 */
package de.eldavik.vpn.ncpmon;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import de.eldavik.vpn.service.LicenseInfo;
import de.eldavik.vpn.service.NcpMonService;

public class ConnPreferenceActivity extends androidx.appcompat.app.AppCompatActivity {
    public NcpMonService monService;
    public boolean monConnected;
    /**
     * Cleared on start failure and on disconnect but never set to true in this class.
     */
    public boolean monStarted;
    private ServiceConnection monConnection;
    protected final int storagePermissionRequest = 126;


    protected void requestStoragePermission(){
        // request WRITE_EXTERNAL_STORAGE permission
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},storagePermissionRequest);
    }

    protected boolean bindMonService() {

        Intent mainIntent = new Intent("android.net.VpnService");
        mainIntent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.STARTEDFROMACTIVITY", 1);
        mainIntent.setPackage(getPackageName());
        // A null result means no service matched the action in this package, so the fields are
        // reset and nothing is bound.
        if (startService(mainIntent) == null) {
            monConnection = null;
            monService = null;
            monConnected = false;
            monStarted = false;
            return false;
        }

        monConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName cid, IBinder ibinder) {
                if (ibinder == null) {
                    onMonServiceInitFailed();
                }
                // The cast assumes the service's in-process local binder.
                monService = ((NcpMonService.LocalBinder) ibinder).getService();
                if (monService == null) {
                    monConnected = false;
                    onMonServiceInitFailed();
                } else {
                    monConnected = true;
                    if (LicenseInfo.getInstance().isJscBuild()) {
                        monService.setMainActivityClass(MainScreenJsc.class);
                    } else {
                        monService.setMainActivityClass(MainScreen.class);
                    }
                    onNcpMonServiceConnected();
                }
            }

            public void onServiceDisconnected(ComponentName cid) {
                onMonServiceDisconnected();
                monService = null;
                monConnected = false;
                monStarted = false;
            }
        };
        // BIND_AUTO_CREATE creates the service if needed; the result only says the bind request
        // was accepted.
        return bindService(mainIntent, monConnection, BIND_ABOVE_CLIENT | BIND_AUTO_CREATE);
    }

    /**
     * Unbinds whenever a connection object exists. monConnected and monService keep their values,
     * since onServiceDisconnected is not called for an explicit unbind.
     */
    protected boolean unbindMonService() {
        if(monConnection != null) {
            unbindService(monConnection);
            monConnection = null;
        }
        return true;
    }

    protected void onNcpMonServiceConnected() {
        Log.v("ConnPreferenceActivity", "onAcmeMonServiceConnected");
    }

    protected void onMonServiceDisconnected() {
        Log.v("ConnPreferenceActivity", "onAcmeMonServiceDisconnected");
    }

    protected void onMonServiceInitFailed() {
        Log.v("ConnPreferenceActivity", "onAcmeMonServiceInitFailed");
    }
}
