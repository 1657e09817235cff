/*
 * Base activity that starts and binds two in-app services, the RSU service and the monitor
 * service, and forwards user actions to the monitor service. Each bind method first starts the
 * service with an explicit package. It then binds with an anonymous ServiceConnection that fills
 * the public service field and bound flag and calls an overridable hook so subclasses can react.
 * Action methods such as getProfileList or startVpn reach the monitor service only when monService
 * is set and both monBound and monReady are true. This class only ever clears monReady.
 */
package de.eldavik.vpn.ncpmon;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import de.eldavik.vpn.rsu.RwsrsuService;
import de.eldavik.vpn.service.LicenseInfo;
import de.eldavik.vpn.service.NcpMonService;
import de.eldavik.vpn.service.ncpmonlibXAuthData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public abstract class ConnActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Connections are kept so the matching unbind call can pass the same object; null means no
     * bind is recorded.
     */
    private ServiceConnection rwsrsuConnection;
    private ServiceConnection monConnection;

    public RwsrsuService rwsrsuService;
    public boolean rwsrsuBound;

    public NcpMonService monService = null;
    public boolean monBound = false; // indicates monService successfully bound to connection
    /**
     * Cleared on start failure and on disconnect; never set to true in this class.
     */
    public boolean monReady = false; // indicates monitor service can be assumed to be ready for calls
    protected KeyguardManager keyguardManager;
    /**
     * Request codes come back in onRequestPermissionsResult; the distinct values keep storage and
     * phone-state results apart.
     */
    private final int storagePermissionRequest = 123;
    protected final int phoneStatePermissionRequest = 124;
    /**
     * Set when startVpn forwards a start request; not reset in this class.
     */
    protected boolean sessionStarted = false;



    protected void requestStoragePermission(){
        // request WRITE_EXTERNAL_STORAGE permission
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},storagePermissionRequest);
    }

    protected void requestPhoneStatePermission(){
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE},phoneStatePermissionRequest);
    }


    ////////////////////////////////////
    // RwsrsuService Operations
    ////////////////////////////////////

    protected boolean bindRwsrsuService() {

        // Setting the package makes the intent explicit to this app. startService returning null
        // means no matching service was found; in that case all RSU fields are reset and false is
        // returned without binding.
        Intent mainIntent = new Intent("de.eldavik.vpn.rsu.rwsrsu");
        mainIntent.setPackage(getPackageName());
        if (startService(mainIntent) == null) {
            rwsrsuConnection = null;
            rwsrsuService = null;
            rwsrsuBound = false;
            return false;
        }

        // Runs on the main thread when the bind completes; the cast assumes the service's
        // in-process local binder.
        rwsrsuConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName cid, IBinder ibinder) {
                if (ibinder == null) {
                    onRwsrsuServiceInitFailed();
                }
                rwsrsuService = ((RwsrsuService.LocalBinder) ibinder).getService();
                if (rwsrsuService == null) {
                    rwsrsuBound = false;
                    onRwsrsuServiceInitFailed();
                } else {
                    rwsrsuBound = true;
                    onRwsrsuServiceConnected(); // notify activity
                }
            }

            // The hook runs before the fields are cleared, so a subclass can still read
            // rwsrsuService in its disconnect handler.
            public void onServiceDisconnected(ComponentName cid) {
                onRwsrsuServiceDisconnected();  // notify activity
                rwsrsuService = null;
                rwsrsuBound = false;
            }
        };
        // BIND_AUTO_CREATE creates the service if needed and BIND_ABOVE_CLIENT ranks the service
        // above this activity; the result only says whether the bind request was accepted, not
        // that onServiceConnected has run.
        return bindService(mainIntent, rwsrsuConnection, BIND_ABOVE_CLIENT | BIND_AUTO_CREATE);
    }

    protected boolean unbindRwsrsuService() {
        // Unbinds only after a successful connect callback, so a bind still waiting for its
        // callback is left alone. Exceptions from unbindService are logged and swallowed, and true
        // is returned in every case.
        if(rwsrsuService != null && rwsrsuBound && rwsrsuConnection != null) {
            try {
                unbindService(rwsrsuConnection);
                rwsrsuBound = false;
                rwsrsuConnection = null;
            } catch (Exception e) {
                Log.e("ConnActivity","----------------------------- unbind rwsrsu service exception");
                e.printStackTrace();
                Log.e("ConnActivity","----------------------------- unbind rwsrsu service exception");
            }
        }
        return true;
    }

    protected boolean stopRwsrsuService() {

        Log.v("ConnActivity", "stop Rwsrsu Service");
        Intent mainIntent = new Intent("de.eldavik.vpn.rsu.rwsrsu");
        mainIntent.setPackage(getPackageName());
        // stopService does not end a service that is still bound, so callers unbind first for the
        // service to stop.
        stopService(mainIntent);
        return true;
    }

    /**
     * These hooks only log; subclasses override them to react to the RSU service state.
     */
    protected void onRwsrsuServiceConnected() {
        Log.v("ConnActivity", "onRwsrsuServiceConnected");
    }

    protected void onRwsrsuServiceDisconnected() {
        Log.v("ConnActivity", "onRwsrsuServiceDisconnected");
    }

    protected void onRwsrsuServiceInitFailed() {
        Log.v("ConnActivity", "onRwsrsuServiceInitFailed");
    }

    ////////////////////////////////////
    // Mon Service Operations
    ////////////////////////////////////

    protected boolean bindMonService() {

        // The extra marks the start as coming from an activity so the monitor service can read it;
        // the VpnService action is pinned to this package.
        Intent mainIntent = new Intent("android.net.VpnService");
        mainIntent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.STARTEDFROMACTIVITY", 1);
        mainIntent.setPackage(getPackageName());
        if (startService(mainIntent) == null) {
            monConnection = null;
            monService = null;
            monBound = false;
            monReady = false;
            return false;
        }

        monConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName cid, IBinder ibinder) {
                if (ibinder == null) {
                    onMonServiceInitFailed();
                }
                monService = ((NcpMonService.LocalBinder) ibinder).getService();
                if (monService == null) {
                    monBound = false;
                    onMonServiceInitFailed();
                } else {
                    monBound = true;
                    // Tells the service which main screen class to use, choosing the JSC screen
                    // for JSC builds.
                    if (LicenseInfo.getInstance().isJscBuild()) {
                        monService.setMainActivityClass(MainScreenJsc.class);
                    } else {
                        monService.setMainActivityClass(MainScreen.class);
                    }
                    onNcpMonServiceConnected(); // notify activity
                }
            }

            // monReady is cleared as well, so action methods stop forwarding until the flag is set
            // again after a reconnect.
            public void onServiceDisconnected(ComponentName cid) {
                onMonServiceDisconnected();  // notify activity
                monService = null;
                monBound = false;
                monReady = false;
            }
        };
        return bindService(mainIntent, monConnection, BIND_ABOVE_CLIENT | BIND_AUTO_CREATE);
    }

    protected boolean unbindMonService() {
        // Unlike the RSU unbind, this needs only a stored connection, so it also unbinds a bind
        // whose callback has not run yet.
        if(monConnection != null) {
            try {
                unbindService(monConnection);
                monBound = false;
                monConnection = null;
            } catch (Exception e) {
                Log.e("ConnActivity","----------------------------- unbind mon service exception");
                e.printStackTrace();
                Log.e("ConnActivity","----------------------------- unbind mon service exception");
            }
        }
        return true;
    }

    protected boolean stopMonService() {

        Log.v("ConnActivity", "stop Mon Service");
        // Intents match on action and package, not extras, so this stops the same service
        // bindMonService started without the start extra.
        Intent mainIntent = new Intent("android.net.VpnService");
        mainIntent.setPackage(getPackageName());
        stopService(mainIntent);
        return true;
    }

    protected void onNcpMonServiceConnected() {
        Log.v("ConnActivity", "onAcmeMonServiceConnected");
    }

    protected void onMonServiceDisconnected() {
        Log.v("ConnActivity", "onAcmeMonServiceDisconnected");
    }

    protected void onMonServiceInitFailed() {
        Log.v("ConnActivity", "onAcmeMonServiceInitFailed");
    }

    ////////////////////////////////////
    // Service Actions
    ////////////////////////////////////

    public List<String> getProfileList() {
        // Each action method returns null or false unless the service is set, bound and ready.
        if (monService == null || !monBound || !monReady)
            return null;
        return monService.getProfileNames();
    }

    public String getActiveProfile() {
        if (monService == null || !monBound || !monReady)
            return null;
        return monService.getActiveUserName();
    }

    public boolean selectProfile(String profileName) {
        if (monService == null || !monBound || !monReady || profileName == null)
            return false;
        return monService.selectProfile(profileName);
    }

    public boolean startVpn() {
        if (monService != null && monBound && monReady) {
            // The flag is set before the start call, so it stays true even if startConnection
            // returns false.
            sessionStarted = true;
            return monService.startConnection();
        }
        return false;
    }

    protected boolean requestDeviceCredential() {
        // Without a secure lock screen the user is told how to set one and false is returned;
        // otherwise the system credential screen is started with request code 121 for
        // onActivityResult to match.
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (!keyguardManager.isKeyguardSecure()) {
            // Show a message that the user hasn't set up a lock screen.
            Toast.makeText(this, "Secure lock screen hasn't setup.\n"
                    + "Go to 'Settings -> Security -> Screenlock' to set up a lock screen", Toast.LENGTH_LONG).show();
            return  false;
        }

        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        intent.putExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (intent != null) {
            startActivityForResult(intent, 121);
        }
        return true;
    }

    public boolean isVpnActive() {
        if (monService == null || !monBound || !monReady)
            return false;
        return monService.disconnect();
    }

    /**
     * Forwards the PIN dialog result; returns true once forwarded, since the service call gives no
     * result.
     */
    public boolean pinDialogClosed(int option, String value) {
        if (monService == null || !monBound || !monReady)
            return false;
        monService.pinDialogClosed(option, value);
        return true;
    }

    public boolean applyAuthData(ncpmonlibXAuthData authdata) {
        if (monService == null || !monBound || !monReady)
            return false;
        return monService.xAuthDialogClosed(authdata);
    }

    /**
     * Reads the bundled License_en.txt asset line by line, ending each line with a newline; on an
     * IO error it logs and returns whatever was read so far, possibly an empty string but never
     * null.
     */
    public String readLicenseText(){
        String eulaText;
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("License_en.txt")));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }
            reader.close();
        } catch (IOException e){
            Log.e("ConnActivity","Failed to read the license data");
        }
        eulaText = builder.toString();
        return eulaText;
    }
}
