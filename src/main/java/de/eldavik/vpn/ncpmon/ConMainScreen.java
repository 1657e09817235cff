/*
 * Runs the VPN monitor's main screen. onCreate asks for storage permission, and in enterprise
 * builds for phone-state permission too. Each onResume stops if a same-prefix package runs a VPN
 * service; otherwise it re-registers MonReceiver, binds the monitor service and imports MDM
 * restrictions, and onPause unbinds. MonReceiver turns service broadcasts into calls of the
 * overridable hooks, into ErrorDialogFragment dialogs chosen by numeric id, or into sub-activities
 * whose answers return through onActivityResult by request code. Those dialogs read shared fields
 * such as msgBoxText, licErrorCode and llsErrorText when built, so the fields are set first, and
 * PendingActionQueue replays dialogs held while fragment state was saved.
 */
package de.eldavik.vpn.ncpmon;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.LicenseInfo;
import de.eldavik.vpn.service.VpnUtils;
import de.eldavik.vpn.service.ncpmonlibLicInfo;
import de.eldavik.vpn.service.ncpmonlibParamLocks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ConMainScreen extends ConnActivity
{
    private static final String TAG = "AcmeMon ConMainScreen";

    /**
     * Built in each onCreate from a copy of the launching intent and kept static so the static
     * ErrorDialogFragment can reach it; the lost-connection dialog 1001 hands it to AlarmManager
     * to relaunch the screen one second after it finishes.
     */
    private static PendingIntent restartIntent;
    /**
     * The most recently created instance, set in onCreate; it is the Context for the alarm service
     * in dialog 1001 and for the dialog activity intents that MonReceiver builds. Being static, it
     * stays set until the next onCreate replaces it.
     */
    private static Activity activityInstance;

    /**
     * Package name that findOtherVpnService reported on the last resume, or null when none was
     * found; dialog 1003 appends it to its message in parentheses.
     */
    protected String otherServicePackage = null;

    /**
     * One receiver object serves every action registered in onResume; onResume unregisters it
     * before registering again and onDestroy unregisters it, so the same instance must be kept for
     * the activity's lifetime.
     */
    protected MonReceiver monReceiver = null;
    /**
     * In this class it is set to true only by the OK handlers of dialogs 1004, 1005 and 1013, just
     * before finish(); onDestroy then stops the rwsrsu service (enterprise builds) and the monitor
     * service.
     */
    protected boolean finishOnDestroy = false;
    /**
     * Set by onActivityResult when the VPN prepare activity (code 1) or the trial dialog (code 2)
     * returns RESULT_OK. The connect is deferred to onNcpMonServiceConnected, which performs it
     * once the service is bound again and then clears the flag so it fires once.
     */
    protected boolean connectAfterResult = false;

    /**
     * Set when a RELOADPROFILELIST broadcast arrives; from then on applyManagedRestrictions
     * returns before importing, so MDM values do not overwrite the profile list that was just
     * loaded. Nothing in this class sets it back to false.
     */
    private boolean profileListReloaded = false;
    /**
     * Last config, client certificate and CA certificate strings imported from MDM. Each apply
     * method compares the new value with its field and returns when they are equal, so repeated
     * restriction broadcasts with unchanged data do not rewrite files; the fields are only updated
     * while monService is non-null.
     */
    private String lastConfig = null;
    private String lastCertificate = null;
    private String lastCaCertificate = null;

    /**
     * Connection state from the last CONNECTIONSTATE broadcast, starting at 2. onConnectClicked
     * and toggleConnection treat 2 with a checked switch as the case that starts the VPN, and any
     * other value with an unchecked switch as the case that calls isVpnActive.
     */
    protected int connState = 2;
    /**
     * Compared with 2 when an UPDATEERRORTXT broadcast arrives: at 2 or above the error and
     * download texts are cleared, below it the error number goes to onErrorCode. Starts at 0.
     */
    protected int lastConnState = 0;
    /**
     * Error code text from the LICCHECKERROR broadcast extra; dialog 1005 shows it in parentheses
     * after the connection-failed message. It becomes null if the broadcast carries no such extra.
     */
    protected String licErrorCode = "";
    /**
     * Its checked state is read as the user's wish to connect. This class unchecks it when the
     * prepare or trial dialog is declined, local authentication cannot start or storage permission
     * is missing, and the CONNECTIONSTATE handler sets it from the reported state. It is
     * dereferenced without a null check, so it has to be assigned before those paths run.
     */
    protected Switch connectSwitch = null;
    /**
     * Its text becomes monLib.url for a "New Connection" profile when the Xauth (code 6) or trust
     * dialog (code 7) result is handled.
     */
    protected EditText serverUrlEdit = null;
    protected ImageButton menuButton = null;
    /**
     * Created in onCreate and drained at the start of every onResume; showDialogById and the
     * SHOWMSGBOX handler put dialogs here while the fragment manager's state is saved.
     */
    PendingActionQueue actionQueue;
    /**
     * Set to true when a download for a "New Connection" profile starts from the Xauth result, and
     * back to false once a DOWNLOADSTATE broadcast has reloaded the configuration.
     */
    protected boolean downloadingFlag = false;

    /**
     * Caption and text for the RSU message dialogs 1006, 1007 and 1008. The MSGBOX broadcast
     * handlers set both right before showDialogById, because the dialog reads them from the
     * activity when its onCreateDialog runs.
     */
    protected String msgBoxCaption = "";
    protected String msgBoxText = "";

    /**
     * Compared with the literal "New Connection" in onActivityResult: that value makes a download
     * use the URL typed into serverUrlEdit, while any other value looks up the profile's stored
     * download URL.
     */
    protected String activeProfileName = "";

    /**
     * Message for dialog 1011, chosen from the result code of checkLlsFile in the RSUCHECKLLSFILE
     * handler; an unknown result code sets it to the empty string.
     */
    protected String llsErrorText = "";

    protected List<String> pendingPermissions;
    /**
     * Holds the "gatewayurl" entry, a JSON object that maps download URLs to trusted certificate
     * fingerprints. loadGatewayMap reads it; the trust-dialog result and the DOWNLOADSTATE handler
     * write it back. It is dereferenced without a null check in this class.
     */
    SharedPreferences prefs;

    /**
     * Checked together by hasAllPermissions and requested together in enterprise builds. When both
     * come back, the combined result handler reads index 0 as storage and index 1 as phone state,
     * which matches this order, so reordering the array would swap how the answers are read.
     */
    private String[] requiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * The request codes must be compile-time constants because onRequestPermissionsResult uses
     * them as switch case labels: 123 for storage alone, 128 for the combined enterprise request.
     */
    protected final int storagePermissionRequestCode = 123;
    protected final int requiredPermissionsRequestCode = 128;

    /**
     * Sets up the static restart state, the receiver and the dialog queue, and issues permission
     * requests before super.onCreate. The requests return at once; the user's answers arrive later
     * in onRequestPermissionsResult. Config-download builds request nothing here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The PendingIntent wraps a copy of the launching intent, keeping the action, extras and
        // flags the screen was started with. Request code 0 with FLAG_UPDATE_CURRENT makes a later
        // onCreate update the existing PendingIntent's extras instead of adding a second one;
        // FLAG_IMMUTABLE satisfies newer platform levels, which require an explicit mutability
        // flag.
        Intent intentCached = new Intent(this.getIntent());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        restartIntent = PendingIntent.getActivity(this.getBaseContext(), 0, intentCached, flags);
        activityInstance = this;

        //Create a new Monitor Intent Receiver
        monReceiver = new MonReceiver();

        // Must exist before the first onResume, which calls runAll on it.
        actionQueue = new PendingActionQueue();

        // Runs before the build checks below, which decide which permissions are requested.
        LicenseInfo.getInstance().checkPackageLicense(getApplicationContext());

        // No permission requests in the configuration download build
        if (!LicenseInfo.getInstance().isConfigDownloadBuild()) {
            // Enterprise builds request storage and phone-state together under
            // requiredPermissionsRequestCode; only the permissions not yet granted are requested, so
            // the result may carry one or two entries.
            if (LicenseInfo.getInstance().isEnterpriseBuild()) {
                // Check for permissions "WRITE_EXTERNAL_STORAGE" and "READ_PHONE_STATE"
                if (!hasAllPermissions()) {
                    // Only the permissions still missing are requested. For example, with storage
                    // already granted and phone state not, the array holds just READ_PHONE_STATE,
                    // and the answer is handled by the single-permission branch of the
                    // requiredPermissionsRequestCode case.
                    List<String> permissions = new ArrayList<>();
                    for (String permission : requiredPermissions) {
                        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(permission);
                        }
                    }
                    ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), requiredPermissionsRequestCode);
                }
            } else {
                // Check for write permission  "WRITE_EXTERNAL_STORAGE".
                //If the permission is granted avoid calling the requestStoragePermission method
                if (ContextCompat.checkSelfPermission(ConMainScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                }
            }
        }

        super.onCreate(savedInstanceState);

    }

    /**
     * Stops at the first permission that is not granted and returns false; it returns true only
     * when both entries of requiredPermissions are granted.
     */
    private boolean hasAllPermissions() {
        for (String permission : requiredPermissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method is called when the user gets a request to allow or deny application permission to access the external storage or phone state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Three request codes arrive here: storagePermissionRequestCode for storage alone, 124 for
        // phone state alone, and requiredPermissionsRequestCode for the combined enterprise request.
        // An empty grantResults array means the request was cancelled and nothing is done.
        switch (requestCode) {
            // Storage requested alone, for example by the rationale dialogs below; only
            // grantResults[0] is read.
            case storagePermissionRequestCode:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "Permission granted by the user to access the external storage.");
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        Log.i(TAG, "Permission denied by the user to access the external storage.");
                        //Check if the user denied the permission or ticked the "Never ask again" check box.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(ConMainScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // This means that the user denied permission but didn't select the "never ask me again" option.
                            //We can therefore ask for permission again.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            // The dialog cannot be cancelled, so the user leaves only through OK,
                            // which asks again under the same code. The cycle repeats until the
                            // permission is granted or the user blocks further requests, which
                            // leads to the closing dialog in the else branch.
                            builder.setCancelable(false);
                            builder.setMessage(R.string.mainRequestPermissionErrmsg1);
                            builder.setTitle(R.string.mainRequestPermissionErrTitle);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(ConMainScreen.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
                                }
                            });
                            builder.create();
                            builder.show();
                        } else {
                            // This means that the user denied permission and ticked the "Never ask again" checkbox.
                            //This will mean that the client cannot be launched.
                            //We display a dialog quit the client.
                            Log.e(TAG, "Permission request failed. Stopping the client...");
                            // Last resort: OK resets the PIN and the monitor when a service is
                            // known, then closes the screen. onDestroy does not stop the services
                            // on this path, because finishOnDestroy stays false.
                            showMessageDialog(getString(R.string.mainRequestPermissionErrBoxTitle),
                                    getString(R.string.mainRequestPermissionErrBoxmsg),
                                    (dialog, which) -> {
                                        if (monService != null || monBound) {
                                            isVpnActive();
                                            monService.monLib.ResetPin();
                                            monService.resetMonitor();
                                        }
                                        finish(); // Close the application
                                    });

                        }
                    }
                }
                break;

            // Phone state requested alone, for example by the rationale dialogs below. A grant
            // binds the rwsrsu service at once; a failed bind is logged to the monitor library at
            // level 1 and to logcat, which requires monService to be set.
            case phoneStatePermissionRequest:
                // Single request for the phone state permission
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "Permission granted by the user to read the phone state.");
                        if (!bindRwsrsuService()) {
                            monService.monLib.Log(1, "failed to bind to rwsrsu service");
                            Log.e(TAG, "failed to bind to rwsrsu service");
                        }
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        Log.i(TAG, "Permission denied by the user to read the phone state.");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(ConMainScreen.this, Manifest.permission.READ_PHONE_STATE)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setCancelable(false);
                            builder.setMessage(R.string.mainRequestPermissionErrmsg2);
                            builder.setTitle(R.string.mainRequestPermissionErrTitle);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(ConMainScreen.this, new String[]{Manifest.permission.READ_PHONE_STATE}, phoneStatePermissionRequest);
                                }
                            });
                            builder.create();
                            builder.show();
                        } else {
                            Log.e(TAG, "Permission request failed. Stopping the client...");
                            showMessageDialog(getString(R.string.mainRequestPermissionErrBoxTitle),
                                    getString(R.string.mainRequestPermissionErrBoxmsg),
                                    (dialog, which) -> {
                                        if (monService != null || monBound) {
                                            isVpnActive();
                                            monService.monLib.ResetPin();
                                            monService.resetMonitor();
                                            // In the phone-state case the rwsrsu binding is
                                            // released as well, and stopRwsrsuService runs whether
                                            // or not a monitor service was known.
                                            unbindRwsrsuService();
                                        }
                                        stopRwsrsuService();
                                        finish(); // Close the application
                                    });
                        }
                    }
                }
                break;

            // The combined enterprise request. With two results, storage and phone state are
            // judged independently, so a storage dialog and a phone-state dialog can both be
            // shown. The rationale dialogs ask again with the single-permission codes, so those
            // answers arrive in the first two cases, not here.
            case requiredPermissionsRequestCode:
                // Check if all the required permissions have been granted
                if (grantResults.length > 0 && permissions.length == 2) { // Expecting exactly two permissions
                    // Index 0 is WRITE_EXTERNAL_STORAGE because requiredPermissions lists it first
                    // and a two-entry result means both were missing.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "Permission granted by the user to access the external storage.");
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        Log.i(TAG, "Permission denied by the user to access the external storage.");
                        //Check if the user denied the permission or ticked the "Never ask again" check box.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(ConMainScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // This means that the user denied permission but didn't select the "never ask me again" option.
                            //We can therefore ask for permission again.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setCancelable(false);
                            builder.setMessage(R.string.mainRequestPermissionErrmsg1);
                            builder.setTitle(R.string.mainRequestPermissionErrTitle);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(ConMainScreen.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
                                }
                            });
                            builder.create();
                            builder.show();
                        } else {
                            // This means that the user denied permission and ticked the "Never ask again" checkbox.
                            //This will mean that the client cannot be launched.
                            //We display a dialog quit the client.
                            Log.e(TAG, "Permission request failed. Stopping the client...");
                            showMessageDialog(getString(R.string.mainRequestPermissionErrBoxTitle),
                                    getString(R.string.mainRequestPermissionErrBoxmsg),
                                    (dialog, which) -> {
                                        if (monService != null || monBound) {
                                            isVpnActive();
                                            monService.monLib.ResetPin();
                                            monService.resetMonitor();
                                        }
                                        finish(); // Close the application
                                    });

                        }
                    }
                    //Check also permission for phone
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // Index 1 is READ_PHONE_STATE; a grant binds the rwsrsu service just as in
                        // the single phone-state case.
                        Log.i(TAG, "Permission granted by the user to read the phone state");
                        if (!bindRwsrsuService()) {
                            monService.monLib.Log(1, "failed to bind to rwsrsu service");
                            Log.e(TAG, "failed to bind to rwsrsu service");
                        }
                    } else if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
                        Log.i(TAG, "Permission denied by the user to read the phone state.");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(ConMainScreen.this, Manifest.permission.READ_PHONE_STATE)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setCancelable(false);
                            builder.setMessage(R.string.mainRequestPermissionErrmsg2);
                            builder.setTitle(R.string.mainRequestPermissionErrTitle);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(ConMainScreen.this, new String[]{Manifest.permission.READ_PHONE_STATE}, phoneStatePermissionRequest);
                                }
                            });
                            builder.create();
                            builder.show();

                        } else {
                            Log.e(TAG, "Permission request failed. Stopping the client...");
                            showMessageDialog(getString(R.string.mainRequestPermissionErrBoxTitle),
                                    getString(R.string.mainRequestPermissionErrBoxmsg),
                                    (dialog, which) -> {
                                        if (monService != null || monBound) {
                                            isVpnActive();
                                            monService.monLib.ResetPin();
                                            monService.resetMonitor();
                                            unbindRwsrsuService();
                                        }
                                        stopRwsrsuService();
                                        finish(); // Close the application
                                    });
                        }
                    }
                } else if (grantResults.length > 0 && permissions.length == 1) { // Expecting a single permission
                    // With a single result the permission is identified by name, because either
                    // entry of requiredPermissions can be the missing one, depending on which was
                    // already granted.
                    String permission = permissions[0];
                    // contentEquals compares the characters, so a different String instance with
                    // the same text still matches.
                    if (permission.contentEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            Log.i(TAG, "Permission granted by the user to access the external storage.");
                        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            Log.i(TAG, "Permission denied by the user to access the external storage.");
                            //Check if the user denied the permission or ticked the "Never ask again" check box.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(ConMainScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // This means that the user denied permission but didn't select the "never ask me again" option.
                                //We can therefore ask for permission again.
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setCancelable(false);
                                builder.setMessage(R.string.mainRequestPermissionErrmsg1);
                                builder.setTitle(R.string.mainRequestPermissionErrTitle);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(ConMainScreen.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
                                    }
                                });
                                builder.create();
                                builder.show();

                            } else {
                                // This means that the user denied permission and ticked the "Never ask again" checkbox.
                                //This will mean that the client cannot be launched.
                                //We display a dialog quit the client.
                                Log.e(TAG, "Permission request failed. Stopping the client...");
                                showMessageDialog(getString(R.string.mainRequestPermissionErrBoxTitle),
                                        getString(R.string.mainRequestPermissionErrBoxmsg),
                                        (dialog, which) -> {
                                            if (monService != null || monBound) {
                                                isVpnActive();
                                                monService.monLib.ResetPin();
                                                monService.resetMonitor();
                                            }
                                            finish(); // Close the application
                                        });

                            }
                        }
                    } else {
                        //If the permission is for phone state
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // Any single permission other than storage is handled as phone state,
                            // the only other entry in requiredPermissions.
                            Log.i(TAG, "Permission granted by the user to read the phone state.");
                            boolean success = bindRwsrsuService();
                            if (!success) {
                                monService.monLib.Log(1, "failed to bind to rwsrsu service");
                                Log.e(TAG, "failed to bind to rwsrsu service");
                            }
                        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            Log.i(TAG, "Permission denied by the user to read the phone state.");
                            if (ActivityCompat.shouldShowRequestPermissionRationale(ConMainScreen.this, Manifest.permission.READ_PHONE_STATE)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setCancelable(false);
                                builder.setMessage(R.string.mainRequestPermissionErrmsg2);
                                builder.setTitle(R.string.mainRequestPermissionErrTitle);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(ConMainScreen.this, new String[]{Manifest.permission.READ_PHONE_STATE}, phoneStatePermissionRequest);
                                    }
                                });
                                builder.create();
                                builder.show();

                            } else {
                                Log.e(TAG, "Permission request failed. Stopping the client...");
                                showMessageDialog(getString(R.string.mainRequestPermissionErrBoxTitle),
                                        getString(R.string.mainRequestPermissionErrBoxmsg),
                                        (dialog, which) -> {
                                            if (monService != null || monBound) {
                                                isVpnActive();
                                                monService.monLib.ResetPin();
                                                monService.resetMonitor();
                                                unbindRwsrsuService();
                                            }
                                            stopRwsrsuService();
                                            finish(); // Close the application
                                        });
                            }
                        }
                    }
                }

                break;

            }
        }

    // Utility method to show a dialog with a message
    protected void showMessageDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
        // Shown directly rather than through actionQueue, and not cancelable, so the only way out
        // is the OK button. The caller supplies that button's listener; the permission handlers
        // use it to reset the monitor and finish.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .create().show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Back moves the whole task to the background instead of finishing, so onDestroy does not run
     * and the services are not stopped; only the unbinding in onPause happens.
     */
    @Override
    public void onBackPressed()
    {
        // Send task to back instead of destroying Activity, service or unbinding
        this.moveTaskToBack(true);
        return;
    }

    @Override
    public void onLowMemory()
    {
        Log.w(TAG, "onLowMemory");
        super.onLowMemory();
        return;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        return;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        return;
    }

    /**
     * Order matters. The queue is drained first. The other-service check can end the method before
     * any receiver or binding exists. Receivers are registered next, and the service is bound only
     * when storage permission is granted. onPause undoes the binding, so each visible period binds
     * once.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // After super.onResume the fragment manager's state is no longer saved, so dialogs queued
        // by showDialogById while the screen was in the background can be shown now.
        actionQueue.runAll();
        String s;
        IntentFilter filter;

        // A running service from another package with the same package prefix blocks this screen:
        // dialog 1003 is shown and onResume returns before any receiver is registered or service
        // bound; the dialog's OK finishes the activity.
        otherServicePackage = findOtherVpnService();
        if (otherServicePackage != null) {

            showDialogById(1003);
            return;
        }

        // Subclass hook that runs before the state refresh and before any receiver is registered.
        onPrepareMonitor();

        onRefreshState();

        // The filters of the last resume are removed first, so each broadcast is handled once.
        try {
            this.unregisterReceiver(monReceiver);
        } catch (IllegalArgumentException e) {
            // ignored - not registered before the first resume
        }

        // set up the receivers for the vpnactions
        s = "de.eldavik.vpn.monservice.custom.intent.action.GUIFLAGS";
        // Each action gets its own IntentFilter and its own registerReceiver call on the same
        // receiver, and MonReceiver tells the actions apart by comparing strings.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.CONNSTATE";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.intent.action.DOWNLOADSTATE";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.intent.action.DOWNLOADERR";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // set up the receivers for the vpnactions
        s = "de.eldavik.vpn.monservice.custom.intent.action.TRUSTDLG";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //Add an intent action for the message Box Dialog
        s = "de.eldavik.vpn.monservice.custom.intent.action.SHOWMSGBOX";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //Add an intent action for the PinDlg
        s = "de.eldavik.vpn.monservice.custom.intent.action.GETPIN";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //Add an intent action for the XauthDlg
        s = "de.eldavik.vpn.monservice.custom.intent.action.XAUTHDATA";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.LOCALAUTH";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.UPDATEERRORTXT";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // This action lives in the rwsrsu component's namespace rather than the monitor service's,
        // yet goes to the same receiver, where it triggers the phone-state permission request.
        s = "de.eldavik.vpn.rsu.rwsrsu.custom.intent.action.REQUESTPERMISSION";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.REQSTORAGEPERMISSION";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.STATDATA";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.LICCHECKDONTALLOW";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.LICCHECKERROR";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.RELOADPROFILELIST";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //Add an intent action for the message Box Dialog
        s = "de.eldavik.vpn.monservice.custom.intent.action.MSGBOXINFOOK";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.MSGBOXINFOOKERROR";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.MSGBOXQUESTIONYESNO";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.RSUPASSWORD";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.UPDATESTATE";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //Add an intent action for the VPN prepare request
        s = "de.eldavik.vpn.monservice.custom.intent.action.PREPAREVPN";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.RSUCHECKLLSFILE";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        s = "de.eldavik.vpn.monservice.custom.intent.action.CONNECTIONSTATE";
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The platform's restrictions-changed broadcast runs applyManagedRestrictions again while
        // the screen is resumed.
        s = Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED;
        filter = new IntentFilter(s);
        ContextCompat.registerReceiver(this, monReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // Without storage permission the method returns at the end without binding, so no monitor
        // service connection exists until a later resume finds the permission granted.
        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(storagePermissionCheck == PackageManager.PERMISSION_GRANTED) {

            // Try to bind and start the monitor
            if (!bindMonService()) {
                // A failed bind is only logged; the rest of this branch still runs.
                Log.e(TAG, "failed to bind to vpn mon service");
            }

            // Restrictions are applied after the bind attempt; the writers below only reach the
            // service when it is already connected, otherwise onNcpMonServiceConnected applies them
            // again.
            applyManagedRestrictions();

            // Refreshed a second time so subclasses can show state that depends on the bind
            // attempt and the restrictions import.
            onRefreshState();
            // Covers a service that is already connected and ready; when monReady is not yet set,
            // onNcpMonServiceConnected activates the monitor instead.
            if (monService != null && monReady) {
                monService.setMonitorActive(true);
            }
            return;
        }

        return;
    }

    /**
     * Mirror of onResume: the monitor is deactivated and unbound on every pause, and in enterprise
     * builds the rwsrsu binding is dropped too, so both are bound again on the next resume.
     */
    @Override
    protected void onPause()
    {
        // First onPause and service bound?
        if (monService != null || monBound) {
            // Yes - unbind from service and deactivate it
            monService.setMonitorActive(false);
            unbindMonService();
        } else {
            Log.e(TAG, "MainActivity: onPause without unbind (Mon Service)");
        }

        // Only enterprise builds bind the rwsrsu service, so only they unbind it; a missing
        // binding is logged and the pause continues.
        if (LicenseInfo.getInstance().isEnterpriseBuild()) {
            // Service bound?
            if (rwsrsuService != null) {
                // Yes - unbind from service
                unbindRwsrsuService();
            } else {
                Log.e(TAG, "MainActivity: onPause without unbind (Rwsrsu Service)");
            }
        }

        super.onPause();
        return;
    }

    @Override
    protected void onDestroy()
    {
        // When onResume returned early because another VPN service was found, the receiver was
        // never registered; the exception from that case is caught.
        try {
            this.unregisterReceiver(monReceiver);
        } catch (IllegalArgumentException e) {
            // ignored - if RegisterReceiver has never been called
        }
        // Monitor Service bound?
        if (monService != null && monBound) {
            unbindMonService();
        }
        // In this class only the OK handlers of dialogs 1004, 1005 and 1013 lead here. The
        // isVpnActive call runs first, then the rwsrsu service (enterprise builds) and the monitor
        // service are stopped. Any other destroy leaves both services running.
        if (finishOnDestroy) {
            isVpnActive();

            if (LicenseInfo.getInstance().isEnterpriseBuild()) {
                stopRwsrsuService();
            }
            stopMonService();
        }
        super.onDestroy();
        return;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        return;
    }

    /**
     * Callback for the monitor service connection. Order: activate the monitor, stop on a Knox
     * container mismatch, mark ready, apply license data, bind rwsrsu for enterprise builds, run a
     * deferred connect, import MDM restrictions, delete old logs and read parameter locks.
     */
    @Override
    protected void onNcpMonServiceConnected()
    {
        if (monService != null || monBound) {
            monService.setMonitorActive(true);
            if (monService.knoxOutsideContainer) {
                // Dialog 1013 finishes the screen with finishOnDestroy set. Returning here leaves
                // monReady false and skips the rest of the setup, including any deferred connect.
                showDialogById(1013);
                return;
            }
        }

        // Set before applyManagedRestrictions below, because the file writers there only call into
        // the library when monService, monBound or monReady allows it.
        monReady = true;

        // License data from the native library must be applied before the screens read the
        // edition (MainScreen's premium layout).
        ncpmonlibLicInfo licInfo = monService.monLib.GetLicInfo();
        LicenseInfo.getInstance().applyLicenseInfo(licInfo);

        monService.setMonitorActive(true);

        // Enterprise extra feature available?
        if (LicenseInfo.getInstance().isEnterpriseBuild()) {
            // Yes - try to bind to it and start the service
            boolean success = bindRwsrsuService();
            if (!success) {
                monService.monLib.Log(1, "failed to bind to rwsrsu service");
                Log.e(TAG, "failed to bind to rwsrsu service");
            }
        }

        // A connect requested by the prepare or trial result is carried out now that the service
        // is available. Config-download builds call the library's mif32Connect with 0; other
        // builds go through toggleConnection(true), which skips the switch and state checks and
        // calls startVpn.
        if(connectAfterResult)
        {
            if(LicenseInfo.getInstance().isConfigDownloadBuild()) {
                monService.monLib.mif32Connect(0);
            }
            else
            {
                toggleConnection(true);
            }

            // Cleared so a later reconnection of the service does not connect again.
            connectAfterResult = false;
        }

        //Load managed restrictions if there are any
        monService.monLib.forceStateUpdate = true;
        // forceStateUpdate is set on the library first. The import then runs with the service
        // bound, so values that arrived while unbound, when the apply methods do not record
        // lastConfig and its peers, are written now.
        applyManagedRestrictions();

        // Old logs are removed and parameter locks are read on each service connection, after the
        // restrictions import.
        VpnUtils.deleteOldLogs();
        // update parameter lock information
        updateParamLocks();

        return;
    }

    @Override
    protected void onRwsrsuServiceConnected()
    {
        // Hands the monitor service to the rwsrsu service as its callback target. On the path
        // through onNcpMonServiceConnected, the rwsrsu bind starts after monService is set.
        rwsrsuService.setCallback(monService);
    }

    // Apply the managed (MDM) restrictions of the app: configuration, client certificate and CA certificate
    private void applyManagedRestrictions() {
        // Managed restrictions come from RestrictionsManager. The import stops early when the
        // bundle is empty, when the library reports license state 10, when rsudata/ncpphone.cnf
        // exists, or after a profile list reload. Called from onResume, onNcpMonServiceConnected
        // and the restrictions-changed broadcast.
        RestrictionsManager restrictionsManager = (RestrictionsManager)
                getSystemService(Context.RESTRICTIONS_SERVICE);

        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();

        if (appRestrictions.isEmpty()) {
            return;
        }

        // The license check needs the library, so with no service bound this guard is passed and
        // the import continues.
        if (monService != null && monService.monLib.GetLicInfo().state == 10) {
            return;
        }

        // Check if there is already a configuration file imported to rsudata dir
        String monRsuDataDir = getFilesDir().getAbsolutePath() + "/rsudata" + File.separator + "ncpphone.cnf";
        File monRsuDataDirFile = new File(monRsuDataDir);
        // An existing rsudata/ncpphone.cnf takes precedence over MDM data; nothing is imported
        // while it exists.
        if (monRsuDataDirFile.exists()) {
            Log.d(TAG, "The rsudata dir contains a CNF file");
            return;
        }

        // If a new profile is already imported, complete the process
        if (profileListReloaded) {
            return;
        }

        // The manifest's declared restriction entries decide which keys are examined, while each
        // apply method reads the value from appRestrictions. An entry declared in the manifest but
        // missing from the bundle therefore just returns inside its apply method.
        List<RestrictionEntry> restrictionEntries = restrictionsManager.getManifestRestrictions(getPackageName());
        for (RestrictionEntry entry : restrictionEntries) {
            String key = entry.getKey();
            Log.d(TAG, " Restriction entry key : " + key);
            if (key.equals(getString(R.string.key_config_restriction))) {
                applyConfigRestriction(entry, appRestrictions);
            } else if (key.equals(getString(R.string.key_certificate_restriction))) {
                applyCertRestriction(entry, appRestrictions);
            } else if (key.equals(getString(R.string.key_ca_certificate_restriction))) {
                applyCaCertRestriction(entry, appRestrictions);
            }
        }

        // Remove the already imported managed configuration file
        VpnUtils.deleteFile(Environment.getExternalStorageDirectory().getPath() + "/" + VpnUtils.importDir +
                File.separator + "ncpphone.cfg");
    }

    /**
     * Writes the MDM configuration string to the external import directory as ncpphone.txt, and as
     * ncpphone.cfg through the library when a service is known. It then copies ncpphone.cfg into
     * the app's files directory and, with a service, reloads the phonebook and calls
     * onConfigReloaded.
     */
    private void applyConfigRestriction(RestrictionEntry entry, Bundle appRestrictions) {
        // Retrieve profile config
        String profileConfig = "";
        if (appRestrictions != null) {
            profileConfig = appRestrictions.getString(getString(R.string.key_config_restriction));
            if (profileConfig == null) {
                return;
            }
            Log.d(TAG, "Received configuration from MDM");
        }

        // Duplicates are skipped only with a service: two restrictions-changed broadcasts carrying
        // the same config while bound write once, because the second returns at the equals check.
        // Without a service lastConfig is not updated, so the next call with a service writes
        // again.
        if (monService != null) {
            if (lastConfig != null) {
                if (lastConfig.equals(profileConfig)) {
                    return;
                }
                lastConfig = profileConfig;
            } else {
                lastConfig = profileConfig;
            }

        }

        // Write config file to external storage
        String monPhoneFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + VpnUtils.importDir;
        // The write must come first, because the copy below reads the ncpphone.cfg that the
        // library writes to the import directory in writeConfigFile.
        writeConfigFile(profileConfig, monPhoneFilePath);

        // Copy config file from external storage
        String monPhoneFilePathName = Environment.getExternalStorageDirectory().getPath() + "/" + VpnUtils.importDir +
                File.separator + "ncpphone.cfg";
        String destMonFileName = getFilesDir().getAbsolutePath() + "/" + "ncpphone.cfg";
        VpnUtils.copyFile(monPhoneFilePathName, destMonFileName, false);  // rename to ncpphone.cfg in files dir

        if (monService != null || monBound || monReady) {
            monService.monLib.ReloadPhonebook();
            onConfigReloaded();
        }
    }

    /**
     * Creates the directory if needed, writes profileConfig as ncpphone.txt in the default
     * charset, then asks the library to store the same text as ncpphone.cfg in that directory.
     */
    private void writeConfigFile(String profileConfig, String monPhoneFilePath) {
        File monPhoneFileDir = new File(monPhoneFilePath);
        if (!monPhoneFileDir.exists()) {
            monPhoneFileDir.mkdirs();
        }

        String monPhoneFilePathName = monPhoneFileDir + File.separator + "ncpphone.txt";
        File monPhoneFile = new File(monPhoneFilePathName);

        // try-with-resources closes the writer and the stream even when the write fails; a failure
        // is only logged and the .cfg step below still runs.
        try (FileOutputStream fOut = new FileOutputStream(monPhoneFile);
             OutputStreamWriter osw = new OutputStreamWriter(fOut)) {
            osw.write(profileConfig);
        } catch (IOException e) {
            Log.e("Exception", "file write failed :" + e.toString());
        }

        // Store config file with name ncpphone.cfg
        if (monService != null || monBound || monReady) {
            // Conversion from .txt to .cfg
            monPhoneFilePathName = monPhoneFilePath + File.separator + "ncpphone.cfg";
            monService.monLib.WriteToPhonebook(profileConfig, monPhoneFilePathName);
        }
    }

    /**
     * Same pattern as applyConfigRestriction for the client certificate: return when the value is
     * missing or unchanged, then write the data to certs/user-certificate.p12 under the files
     * directory.
     */
    private void applyCertRestriction(RestrictionEntry entry, Bundle appRestrictions) {
        // Retrieve client certificate
        String clientCertificate = "";
        if (appRestrictions != null) {
            clientCertificate = appRestrictions.getString(getString(R.string.key_certificate_restriction));
            if (clientCertificate == null) {
                return;
            }
            Log.d(TAG, "Received certificate from MDM ");
        }

        if (monService != null) {
            if (lastCertificate != null) {
                if (lastCertificate.equals(clientCertificate)) {
                    return;
                }
                lastCertificate = clientCertificate;
            } else {
                lastCertificate = clientCertificate;
            }
        }

        // Write certificate to user-certificate.p12
        File clientCertFile = new File (getFilesDir().getAbsolutePath() + "//certs");
        // java.io.File normalizes the doubled separator in "//certs", so the directory is the
        // certs folder directly under the files directory.
        if (!clientCertFile.exists()) {
            clientCertFile.mkdirs();
        }

        String clientCertFilePathName = clientCertFile + "/user-certificate.p12";
        writeCertFile(clientCertificate, clientCertFilePathName);
    }

    /**
     * The data reaches disk only through the library, so without a service reference, a bind or
     * the ready flag the certificate is not written.
     */
    protected void writeCertFile(String certData, String certFilePath) {
        if (monService != null || monBound || monReady) {
            monService.monLib.WriteToCertDir(certData, certFilePath);
        }
    }

    /**
     * Same pattern for the CA certificate, written to cacerts/ca-certificate.crt under the files
     * directory.
     */
    private void applyCaCertRestriction(RestrictionEntry entry, Bundle appRestrictions) {
        // Retrieve external CA certificate
        String caCertificateFile = "";
        if (appRestrictions != null) {
            caCertificateFile = appRestrictions.getString(getString(R.string.key_ca_certificate_restriction));
            if (caCertificateFile == null) {
                return;
            }
            Log.d(TAG, "Received ca certificate from MDM");
        }

        if (monService != null) {
            if (lastCaCertificate != null) {
                if (lastCaCertificate.equals(caCertificateFile)) {
                    return;
                }
                lastCaCertificate = caCertificateFile;
            } else {
                lastCaCertificate = caCertificateFile;
            }
        }

        // Write certificate to ca-certificate.crt
        File caCertFile = new File (getFilesDir().getAbsolutePath() + "//cacerts");
        if (!caCertFile.exists()) {
            caCertFile.mkdirs();
        }

        String caCertFilePathName = caCertFile + "/ca-certificate.crt";
        writeCaCertFile(caCertificateFile, caCertFilePathName);
    }

    /**
     * Same library-only write as writeCertFile, for the CA certificate directory.
     */
    private void writeCaCertFile(String caCertData, String caCertFilePath) {
        if (monService != null || monBound || monReady) {
            monService.monLib.WriteToCaCertDir(caCertData, caCertFilePath);
        }
    }

    // --------------------------------------------------------------------------
    // Methods called by the derived classes
    // Open the statistics screen
    protected void openStatistics()
    {
        // Opens the statistics screen as a separate activity; this screen's onPause then unbinds
        // the monitor service until it resumes.
        Intent intent = new Intent(this, StatisticsScreen.class);
        startActivity(intent);
    }

    // Open the log viewer
    protected void openMonLog()
    {
        Intent intent = new Intent(this, MonLogScreen.class);
        startActivity(intent);
    }

    // open the new License Info Screen
    protected boolean openLicInfo()
    {
        // The fixed true return reports that the screen was started.
        Intent intent = new Intent(this, LicInfoScreen.class);
        startActivity(intent);
        return true;
    }

    // update lock information of parameters in License Info
    protected boolean updateParamLocks()
    {
        // Returns false without touching LicenseInfo when no service is bound.
        if (monService == null) {
            // service not bound
            return false;
        }

        // Query parameter lock information and pass it to the LicenseInfo Object
        ncpmonlibParamLocks paramlockinfo = monService.monLib.GetParamLocks();
        // A missing lock answer is treated as three lock pages of zero.
        if (paramlockinfo == null) {
            paramlockinfo = new ncpmonlibParamLocks(0, 0, 0);
        }
        // The three lock pages go to LicenseInfo.setVersion, and the result of
        // CheckRwsconfMifPresent is stored as its extra-feature flag.
        LicenseInfo.getInstance().setVersion(paramlockinfo.GetLocksPage1(),
                paramlockinfo.GetLocksPage2(),
                paramlockinfo.GetLocksPage3());
        boolean rwsconfextra = monService.monLib.CheckRwsconfMifPresent();
        LicenseInfo.getInstance().setExtraFeature(rwsconfextra);
        return true;
    }

    /**
     * A standard edition at state 2 with a checked switch opens TrialDlg under request code 2 and
     * returns true; its OK result sets connectAfterResult, so the connect runs on the next service
     * connection. Every other case goes straight to toggleConnection(false).
     */
    protected boolean onConnectClicked()
    {
        if (LicenseInfo.getInstance().isStandardEdition() && connState == 2
                && connectSwitch.isChecked()) {
            Intent trialDlg = new Intent(this, TrialDlg.class);
            trialDlg.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(trialDlg, 2);
            return true;
        }

        return connectWithoutTrial();
    }

    protected boolean connectWithoutTrial()
    {
        return this.toggleConnection(false);
    }

    // Make connection accessible to the local authentication implementation
    protected boolean toggleConnection(boolean authenticated)
    {
        // Returns false when no service is bound.
        if (monService == null || !monBound) {
            return false;
        }

        // Decision table: authenticated starts the VPN whatever the state. Otherwise, state 2 with
        // a checked switch starts it, a state other than 2 with an unchecked switch calls
        // isVpnActive, and the two mismatched combinations return false. Example: connState 3 with
        // a checked switch returns false without any call.
        if (authenticated) {
            return startVpn();
        }
        else if (connState == 2 && this.connectSwitch.isChecked()) {
            return startVpn();
        } else if (connState != 2 && !this.connectSwitch.isChecked()) {
            return isVpnActive();
        } else {
            return false;
        }
    }

    /**
     * Walks the running services and returns the package of the first one whose name starts with
     * the shared prefix but differs from this app's package, or null; onResume blocks the screen
     * when a name comes back.
     */
    private String findOtherVpnService()
    {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> rs = mActivityManager
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo r : rs) {
            if (r.service.getPackageName().startsWith("de.eldavik.vpn.")
                    && !r.service.getPackageName().equals(this.getPackageName())) {
                Log.d(TAG, "another Acme VPN service is already running: "
                        + r.service.getPackageName());
                return r.service.getPackageName();
            }
        }

        return null;
    }

    /**
     * Request codes match the startActivityForResult calls in this class: 1 VPN prepare, 2 trial
     * dialog, 3 RSU password, 4 parameter unlock, 5 PIN, 6 Xauth, 7 trust certificate, 121 local
     * authentication.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 1: // Prepare - if the call succeeded and we should
                // continue the connection, do so
                if (resultCode == RESULT_OK) {
                    // A granted prepare makes onNcpMonServiceConnected connect; a refusal unchecks
                    // the switch so it no longer shows a connect in progress.
                    connectAfterResult=true;
                } else {
                    connectSwitch.setChecked(false);
                }
                break;

            // Handled like the prepare result, so a user who accepts the trial notice connects
            // only once the service connection callback runs.
            case 2: // Trial dialog
                if (resultCode == RESULT_OK) {
                    connectAfterResult = true;
                } else
                {
                    connectSwitch.setChecked(false);
                }
                break;

            case 3: // RSU password dialog
                if (resultCode == RESULT_OK) {
                    // The dialog returns its values in the extras "UserId" and "AuthCode"; a
                    // cancel answers the rwsrsu service with false and empty strings.
                    String user_id  = data.getExtras().getString("UserId");
                    String password = data.getExtras().getString("AuthCode");
                    if(rwsrsuService != null) {
                        rwsrsuService.answerCredentials(true,user_id,password);
                    }
                } else {
                    if(rwsrsuService != null) {
                        rwsrsuService.answerCredentials(false,"","");
                    }
                }
                break;

            case 4: // Unlock parameters
                // Only the three listed result codes lead to a dialog; any other result shows
                // nothing.
                if (resultCode == UnlockParamsScreen.RESULT_UNLOCKED) {
                    // Unlocking of parameter(s) successful: show information to user
                    showDialogById( 1009 );
                } else if ((resultCode == UnlockParamsScreen.RESULT_WRONG_PARAMS) ||
                        (resultCode == UnlockParamsScreen.RESULT_NOT_BOUND)) {
                    // Unlocking of parameter(s) failed: show error message to user
                    showDialogById( 1010 );
                }
                break;

            case 5: // PIN dialog
                // Close the Monitor Activity given the data
                if(data != null) {
                    // A CLOSEMON extra of 1, passed on from the GETPIN broadcast, closes this
                    // screen; a null data intent leaves it open.
                    int close = data.getIntExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 0);
                    if (close == 1) {
                        this.finish();
                    }
                }
                break;

            // The close flag is handled first, but finish() does not leave this method, so
            // config-download builds still start the download below.
            case 6: // Xauth dialog
                if(data != null) {
                    int close = data.getIntExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 0);
                    if (close == 1) {
                        this.finish();
                    }

                    if (LicenseInfo.getInstance().isConfigDownloadBuild()) {
                        // Nothing to do if the dialog was cancelled
                        if (resultCode == RESULT_CANCELED) {
                            // A cancelled dialog starts no download.
                            return;
                        }

                        // Set up the credentials and download URL
                        monService.monLib.url = serverUrlEdit.getText().toString();
                        // The dialog's credentials are stored on the library object, together with
                        // the URL taken from serverUrlEdit, before startDownload is called.
                        monService.monLib.username = data.getExtras().getString("username"); // Save user name
                        monService.monLib.password = data.getExtras().getString("password"); // Save password
                        String downloadUrl = "";

                        // The import log is deleted and created again empty so it holds only this
                        // download's output; a failed delete is logged to the library and creation
                        // errors to logcat.
                        if (VpnUtils.fileExists(VpnUtils.logDir + "/NcpImport.log")) {
                            if (!VpnUtils.deleteFile(VpnUtils.logDir + "/NcpImport.log")) {
                                monService.monLib.Log(1, "Configuration download failed to delete the ini import log");
                            }
                        }

                        // Re-create the import log
                        File logFile = new File(VpnUtils.logDir + "/NcpImport.log");
                        if (!logFile.exists()) {
                            try {
                                logFile.createNewFile();
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }


                        // Interpret the result
                        String fingerprint = " ";
                        // fingerprint stays a single space when no stored entry applies; the CRL
                        // branch of the trust result stores that same single space.
                        Map<String, String> map = new HashMap<>();

                        loadGatewayMap(map);

                        // A "New Connection" downloads from the typed URL and passes it to
                        // startDownload. For an existing profile downloadUrl stays empty and the
                        // fingerprint is looked up under the profile's stored download URL.
                        // Example: if the map holds the typed URL with an empty value, added after
                        // an earlier download, the empty string is passed as fingerprint.
                        if (activeProfileName.equals("New Connection")) {
                            // Store the URL
                            downloadUrl = monService.monLib.url;

                            // Flag new download
                            downloadingFlag = true;

                            if (map.containsKey(monService.monLib.url)) {
                                if (map.get(monService.monLib.url) != null) {
                                    // Use fingerprint of profile (if available)
                                    fingerprint = map.get(monService.monLib.url);
                                }
                            }
                        } else
                        {
                            String profileName = activeProfileName;
                            String downloadedLocation = monService.monLib.GetDownloadUrlForProfileName(profileName);

                            if (map.get(downloadedLocation) != null)
                            {
                                // Use fingerprint of profile (if available)
                                fingerprint = map.get(downloadedLocation);
                            }

                        }

                        // Passes false as the third argument, whereas the trust-dialog path passes
                        // toConnect.
                        monService.startDownload(fingerprint, downloadUrl, false);
                    }
                }
                break;

            // On OK with data, the chosen fingerprint is saved in the gateway map under the
            // current URL and the download is started again with it; any other result only writes
            // a log line.
            case 7: // Trust certificate dialog
                String fingerPrint = " ";
                boolean toConnect = false;
                if (resultCode == RESULT_OK) {
                    // Call connect again if it is request by the TrustDlg - reset the message
                    if (data != null) {
                        // Clears the download error shown before the retry.
                        onDownloadMessage("", "");

                        Map<String, String> fpMap = new HashMap<>();
                        loadGatewayMap(fpMap);

                        // The map key is the URL being downloaded: the typed URL for a new
                        // connection, otherwise the download URL of the library's active user
                        // name. If that name is null, monLib.url keeps its previous value.
                        if (activeProfileName.equals("New Connection")) {
                            monService.monLib.url = serverUrlEdit.getText().toString();
                        } else {
                            String profileName = monService.monLib.GetActiveUserName();
                            if (profileName != null) {
                                String downloadedLocation = monService.monLib.GetDownloadUrlForProfileName(profileName);
                                monService.monLib.url = downloadedLocation;
                            }
                        }

                        // Save also the finger print of the approved certificate

                        int certType = data.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.CERTDLGTYPE", 0);

                        // Types 5 and 6 carry a TRUSTFINGERPRINT extra that is stored and logged;
                        // type 7 stores a single space and sets toConnect. Any other type stores
                        // nothing, yet the map is still saved and the download restarted with
                        // fingerprint " ".
                        switch (certType) {
                            case 5:
                            case 6:
                                monService.monLib.Log(1, "Configuration download: User trusts certificate");

                                // Get the finger print from data for saving
                                if ((certType == 6) ||
                                        (certType == 5)) {
                                    fingerPrint = data.getStringExtra("de.eldavik.vpn.monservice.custom.intent.extra.TRUSTFINGERPRINT");
                                    fpMap.put(monService.monLib.url, fingerPrint);

                                    // Also log the fingerprint that the user trusts
                                    monService.monLib.Log(1, "Configuration download: Trusted fingerprint (SHA-256): " + fingerPrint);
                                }
                                break;
                            case 7:
                                monService.monLib.Log(1, "Configuration download: User trusts certificate (CRL)");
                                toConnect = true;
                                fpMap.put(monService.monLib.url, " ");
                                break;
                        }
                        // Store the gateway map.
                        SharedPreferences.Editor add = prefs.edit();
                        // commit writes synchronously, so the stored map is current before
                        // startDownload runs; the whole map, including entries loaded from
                        // preferences, is rewritten as one JSON string.
                        add.putString("gatewayurl", new JSONObject(fpMap).toString());
                        add.commit();

                        monService.monLib.Log(1, "Configuration download: Start config download once again");
                        // Put the gateway URL here
                        monService.startDownload(fingerPrint, monService.monLib.url, toConnect);

                    }
                } // end: Trust dialog's OK was pressed
                else {
                    monService.monLib.Log(1, "Configuration download: User does not trust certificate");
                }
                break;
            // With OK and a service, the library continues the connect. If a session was started,
            // the flag is cleared and the screen stays; otherwise the screen finishes. A cancel
            // follows the same sessionStarted rule, while OK without a service does nothing.
            case 121: // Local Authentication
                if (resultCode == RESULT_OK) {
                    if (monService != null) {
                        this.connectSwitch.isEnabled();
                        monService.monLib.ConnectAfterLocalAuthentication();

                        // Pass back the intent result if session has been started
                        if (sessionStarted) {
                            sessionStarted = false;
                            return;
                        }

                        // Close the activity
                        this.finish();
                        return;
                    }
                } else {
                    // Pass back the intent result if session has been started
                    if (sessionStarted) {
                        sessionStarted = false;
                        return;
                    }

                    // Close the activity
                    this.finish();
                }
                break;
        }
    }

    /**
     * Builds the dialog fragment now and shows it now or, while the fragment manager's state is
     * saved, queues the show for the next onResume; showing a DialogFragment after the state is
     * saved would throw IllegalStateException. All dialogs use the tag "dialog".
     */
    private void showDialogById(int dlgId)
    {
        DialogFragment dialog = ErrorDialogFragment.newInstance(dlgId);
        actionQueue.runOrQueue(getSupportFragmentManager().isStateSaved(), new PendingActionQueue.PendingAction() {
            @Override
            public void run() {
                dialog.show(getSupportFragmentManager(),"dialog");
            }
        });
    }

    // Load the stored gateway URL / fingerprint map into the given map.
    private void loadGatewayMap(Map<String, String> fpMap) {
        // Reads the "gatewayurl" preference as JSON and adds each key and value to fpMap on top of
        // whatever it already holds; a missing preference yields "{}" and adds nothing.
        JSONObject jsonStoredMap;

        String storedMap = prefs.getString("gatewayurl", (new JSONObject()).toString());

        try {
            jsonStoredMap = new JSONObject(storedMap);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            jsonStoredMap = null;
        }

        // An entry whose value cannot be read as a string is logged and skipped, and the loop goes
        // on with the rest.
        Iterator<String> iter = jsonStoredMap.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                String value = jsonStoredMap.getString(key);
                fpMap.put(key, value);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

    }

    //
    // -------------------------------------------------------------------------
    // Protected methods to be overwritten by all derived
    // screens for customizations
    //

    // Called before the receivers are registered in onResume
    protected void onPrepareMonitor()
    {
        // Base implementation - empty
        return;
    }

    // Called to refresh the displayed state
    protected void onRefreshState()
    {
        // Base implementation - empty
        return;
    }

    // Called when statistics data is received
    protected void onStatDataReceived()
    {
        // Base implementation - empty
        return;
    }

    // Called after a configuration has been reloaded
    protected void onConfigReloaded()
    {
        // Base implementation - empty
        return;
    }

    // Message received when a download fails
    protected void onDownloadMessage(String info, String key)
    {
        // Base implementation - empty
        return;
    }

    // Called if the connection state changes
    protected void onConnStateChanged(int connState)
    {
        // Base implementation - empty
        return;
    }

    // Called on error (main screen)
    protected void onErrorCode(int errCode)
    {
        // Base implementation - empty
        return;
    }

    // Check availability
    protected boolean isMonitorAvailable()
    {
        // Base implementation - ready
        return true;
    }

    /**
     * Builds the id-based dialogs of this screen from the id stored in the fragment arguments, so
     * a recreated fragment rebuilds the same dialog. Values that are not in the arguments are read
     * from the host ConMainScreen when onCreateDialog runs, and the buttons act on that host
     * through requireActivity.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        public static ErrorDialogFragment newInstance(int dlgId) {
            ErrorDialogFragment frag = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", dlgId);
            frag.setArguments(args);
            return frag;
        }

        /**
         * Puts the id into the caller's bundle itself, so for dialog 1000 the broadcast extras
         * supply message and caption under their intent-extra keys.
         */
        public static ErrorDialogFragment newInstanceWithArgs(int dlgId, Bundle args) {
            ErrorDialogFragment frag = new ErrorDialogFragment();
            args.putInt("title", dlgId);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The "title" argument holds the dialog id, not a title text.
            int dlgId = getArguments().getInt("title");
            switch (dlgId) {
                // Service message box: text and caption come from the broadcast extras passed by
                // the SHOWMSGBOX handler, and OK only closes it.
                case 1000: // message box from the service
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setMessage( getArguments().getString("de.eldavik.vpn.monservice.custom.intent.extra.MSGBOXMSGTEXT"));
                    builder.setTitle(getArguments().getString("de.eldavik.vpn.monservice.custom.intent.extra.MSGBOXINFOTEXT"));

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    Dialog errDlg = builder.create();
                    return errDlg;
                // The binding is dropped and the service fields cleared when the dialog is built,
                // before the user answers. Yes schedules restartIntent one second ahead on the
                // wall-clock (RTC) alarm and finishes, so the screen is launched again when the
                // alarm fires; No only finishes.
                case 1001: // lost connection to the service
                    ((ConMainScreen)requireActivity()).unbindMonService();
                    ((ConMainScreen)requireActivity()).monService = null;
                    ((ConMainScreen)requireActivity()).monBound = false;
                    //Create dialog
                    AlertDialog.Builder lostBuilder = new AlertDialog.Builder(getActivity());
                    lostBuilder.setCancelable(false);
                    lostBuilder.setMessage("Restart Acme Monitor?");
                    lostBuilder.setTitle("Lost connection to VPN Service");

                    lostBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AlarmManager mgr = (AlarmManager) activityInstance.getSystemService(Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, restartIntent);
                            requireActivity().finish();
                        }
                    });
                    lostBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requireActivity().finish();
                        }
                    });

                    Dialog lostDlg = lostBuilder.create();
                    return lostDlg;
                // The prepare activity could not be started. OK unbinds, stops the rwsrsu service
                // in enterprise builds and the monitor service, then finishes.
                case 1002: // prepare activity not found
                    //Create dialog
                    AlertDialog.Builder errBuilder = new AlertDialog.Builder(getActivity());
                    errBuilder.setCancelable(false);
                    errBuilder.setMessage(getString(R.string.mainErrActNotFoundTxt));
                    errBuilder.setTitle(getString(R.string.mainErrActNotFoundTitle));

                    errBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((ConMainScreen)requireActivity()).unbindMonService();
                            if (LicenseInfo.getInstance().isEnterpriseBuild()) {
                                ((ConMainScreen)requireActivity()).stopRwsrsuService();
                            }
                            ((ConMainScreen)requireActivity()).stopMonService();
                            ((ConMainScreen)requireActivity()).finish();
                        }
                    });
                    Dialog errActDlg = errBuilder.create();
                    return errActDlg;
                // The message is the resource text plus the other package name in parentheses; OK
                // finishes without stopping any service.
                case 1003: // another VPN service is already running
                    //Create dialog
                    AlertDialog.Builder errBuilder2 = new AlertDialog.Builder(getActivity());
                    errBuilder2.setCancelable(false);
                    errBuilder2.setMessage(getString(R.string.mainErrServiceAlreadyRunningTxt) +
                            "\n(" + ((ConMainScreen)requireActivity()).otherServicePackage + ")");
                    errBuilder2.setTitle(getString(R.string.mainErrServiceAlreadyRunningTitle));
                    errBuilder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requireActivity().finish();
                        }
                    });
                    Dialog bindErrDlg = errBuilder2.create();
                    return bindErrDlg;
                // isVpnActive is called both when the dialog is built and again on OK. OK also
                // resets the monitor when a service exists and sets finishOnDestroy, so that
                // onDestroy stops the services.
                case 1004: // license check does not allow
                    ((ConMainScreen)requireActivity()).isVpnActive();

                        // Create a dialog
                    AlertDialog.Builder licErrBuilder = new AlertDialog.Builder(getActivity());
                    licErrBuilder.setCancelable(false);
                    licErrBuilder.setMessage(getString(R.string.mainErrLicDontAllow));
                    licErrBuilder.setTitle(getString(R.string.mainErrLicDontAllowTitle));
                    licErrBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((ConMainScreen)requireActivity()).isVpnActive();

                                // Stop the service
                            if (((ConMainScreen)requireActivity()).monService != null) {
                                ((ConMainScreen)requireActivity()).monService.resetMonitor();
                            }

                            // Now close the main activity
                            ((ConMainScreen)requireActivity()).finishOnDestroy = true; // Destroy the service also
                            requireActivity().finish();
                        }
                    });
                    Dialog licErrDlg = licErrBuilder.create();
                    return licErrDlg;
                // Same flow as dialog 1004, with licErrorCode placed in parentheses between the
                // two message strings.
                case 1005: // license check error
                    ((ConMainScreen)requireActivity()).isVpnActive();

                    // Now show the error dialog
                    AlertDialog.Builder licContBuilder = new AlertDialog.Builder(getActivity());
                    licContBuilder.setCancelable(false);
                    licContBuilder.setMessage(getString(R.string.mainErrLicConnectionFailed) +
                            " (" + ((ConMainScreen)requireActivity()).licErrorCode + ")\n" + getString(R.string.mainErrLicConnectionConntactSupport));
                    licContBuilder.setTitle(getString(R.string.mainErrLicDontAllowTitle));
                    licContBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((ConMainScreen)requireActivity()).isVpnActive();

                                // Stop the service
                            if (((ConMainScreen)requireActivity()).monService != null) {
                                ((ConMainScreen)requireActivity()).monService.resetMonitor();
                            }

                            // Now close the main activity
                            ((ConMainScreen)requireActivity()).finishOnDestroy = true; // Destroy the service also
                            requireActivity().finish();
                        }
                    });
                    Dialog licContDlg = licContBuilder.create();
                    return licContDlg;

                // RSU info box built from msgBoxCaption and msgBoxText; OK answers the rwsrsu
                // service with 1 when it is bound.
                case 1006: // RSU info message box
                    //Create dialog
                    AlertDialog.Builder msgBox = new AlertDialog.Builder(getActivity());
                    msgBox.setCancelable(false);
                    msgBox.setMessage(((ConMainScreen)requireActivity()).msgBoxText);
                    msgBox.setTitle(((ConMainScreen)requireActivity()).msgBoxCaption);
                    msgBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(((ConMainScreen)requireActivity()).rwsrsuService != null) {
                                ((ConMainScreen) requireActivity()).rwsrsuService.answerInfoBox(1);
                            }
                        }
                    });

                    Dialog msgDlg = msgBox.create();
                    return msgDlg;
                // Error variant of the same box, answered through answerErrorBox(1).
                case 1007: // RSU error message box
                    //Create dialog
                    AlertDialog.Builder msgBoxError = new AlertDialog.Builder(getActivity());
                    msgBoxError.setCancelable(false);
                    msgBoxError.setMessage(((ConMainScreen)requireActivity()).msgBoxText);
                    msgBoxError.setTitle(((ConMainScreen)requireActivity()).msgBoxCaption);
                    msgBoxError.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(((ConMainScreen)requireActivity()).rwsrsuService != null) {
                                ((ConMainScreen) requireActivity()).rwsrsuService.answerErrorBox(1);
                            }
                        }
                    });

                    Dialog msgErrDlg = msgBoxError.create();
                    return msgErrDlg;
                // Question box built from msgBoxCaption and msgBoxText; both buttons answer the
                // rwsrsu service when it is bound.
                case 1008: // RSU yes/no question
                    //Create dialog
                    AlertDialog.Builder msgBoxYesNo = new AlertDialog.Builder(getActivity());
                    msgBoxYesNo.setCancelable(false);
                    msgBoxYesNo.setMessage(((ConMainScreen)requireActivity()).msgBoxText);
                    msgBoxYesNo.setTitle(((ConMainScreen)requireActivity()).msgBoxCaption);
                    // answerYesNoBox uses 0 for Yes and 1 for No.
                    msgBoxYesNo.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(((ConMainScreen)requireActivity()).rwsrsuService != null) {
                                ((ConMainScreen)requireActivity()).rwsrsuService.answerYesNoBox(0);
                            }
                        }
                    });

                    msgBoxYesNo.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(((ConMainScreen)requireActivity()).rwsrsuService != null) {
                                ((ConMainScreen) requireActivity()).rwsrsuService.answerYesNoBox(1);
                            }
                        }
                    });

                    Dialog msgYesNoDlg = msgBoxYesNo.create();
                    return msgYesNoDlg;


                // Reports the unlock screen's success (request code 4); dialog 1010 reports
                // failure. Both only inform the user.
                case 1009: // parameters unlocked
                    //Create dialog
                    AlertDialog.Builder unlockOkBuilder = new AlertDialog.Builder(getActivity());
                    unlockOkBuilder.setCancelable(false);
                    unlockOkBuilder.setMessage(getString(R.string.mainUnlockParamOk));
                    unlockOkBuilder.setTitle(getString(R.string.mainUnlockParamTitle));

                    unlockOkBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    Dialog errUnlockOkDlg = unlockOkBuilder.create();
                    return errUnlockOkDlg;

                case 1010: // unlocking parameters failed
                    //Create dialog
                    AlertDialog.Builder unlockFailedBuilder = new AlertDialog.Builder(getActivity());
                    unlockFailedBuilder.setCancelable(false);
                    unlockFailedBuilder.setMessage(getString(R.string.mainUnlockParamFailed));
                    unlockFailedBuilder.setTitle(getString(R.string.mainUnlockParamTitle));

                    unlockFailedBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    Dialog errUnlockOfailedDlg = unlockFailedBuilder.create();
                    return errUnlockOfailedDlg;
                // The text is chosen by the RSUCHECKLLSFILE handler; an unknown check result
                // leaves it empty, giving a dialog with only a title.
                case 1011: // reading the LLS file failed
                    //Create dialog
                    AlertDialog.Builder readLlsFileErr = new AlertDialog.Builder(getActivity());
                    readLlsFileErr.setCancelable(false);
                    readLlsFileErr.setMessage(((ConMainScreen)requireActivity()).llsErrorText);
                    readLlsFileErr.setTitle(getString(R.string.mainErrReadLlsFileTitle));

                    readLlsFileErr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    Dialog errReadLlsFileDlg = readLlsFileErr.create();
                    return errReadLlsFileDlg;
                // Shown when checkLlsFile returns 1.
                case 1012: // LLS file read successfully
                    //Create dialog
                    AlertDialog.Builder readLlsSuccess = new AlertDialog.Builder(getActivity());
                    readLlsSuccess.setCancelable(false);
                    readLlsSuccess.setMessage(getString(R.string.readLlsFileErrLicAuto));
                    readLlsSuccess.setTitle(getString(R.string.readLlsFileErrCheckSuccess));

                    readLlsSuccess.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    Dialog errReadLlsSuccessDlg = readLlsSuccess.create();
                    return errReadLlsSuccessDlg;
                // OK sets finishOnDestroy before finish, so onDestroy stops the services as well.
                case 1013: // Knox client outside of the container
                    //Create dialog
                    AlertDialog.Builder knoxError = new AlertDialog.Builder(getActivity());
                    knoxError.setCancelable(false);
                    knoxError.setMessage(getString(R.string.mainErrKnoxClientOutsideContainerTxt));
                    knoxError.setTitle(getString(R.string.mainErrKnoxClientOutsideContainerTitle));
                    knoxError.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Now close the main activity
                            ((ConMainScreen)requireActivity()).finishOnDestroy = true; // Destroy the service also
                            requireActivity().finish();
                        }
                    });
                    Dialog knoxErrDlg = knoxError.create();
                    return knoxErrDlg;
                // Unknown ids fall back to DialogFragment's default dialog.
                default:
                    return super.onCreateDialog(savedInstanceState);
            }
        }
    }

    //
    // -------------------------------------------------------------------------
    //
    // App Service Intent receiver
    //
    // This inner class is the receiver for custom Intents
    //
    // -------------------------------------------------------------------------
    //
    public class MonReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the action string with one equals test per action. Most branches return
         * after handling; GETPIN and XAUTHDATA fall through to the remaining tests, which do not
         * match. The receiver is registered without a handler, so it runs on the main thread and
         * can touch views and start activities directly.
         */
        @Override
        public void onReceive(android.content.Context context, Intent intent)
        {
            // Check if we either have an action or if this
            // intent is withouth an action - in that case
            // return gracefully
            if (intent == null) {
                return;
            }

            // Require the custom intent action for GUI flags
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.GUIFLAGS")) {
                // Update our flags because someone else changed some state.
                onRefreshState();

                return;
            }

            // Require the custom intent action for connection state
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.CONNSTATE")) {
                // Get the new state
                int newConnState = intent.getIntExtra("CONNSTATE_VALUE", 0);

                // Call the method
                onConnStateChanged(newConnState);

                return;
            }

            // Message id 18 becomes the lost-connection dialog 1001. Any other id shows dialog
            // 1000 with the whole extras bundle as its arguments, queued the same way as in
            // showDialogById while state is saved.
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.SHOWMSGBOX")) {

                Log.v(TAG, "Got MsgBox Intent");
                int msgID = intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.MSGBOXMSGID", 0);

                // Message 18 shows the lost connection dialog
                if (msgID == 18)
                {
                    showDialogById(1001);
                } else {
                    DialogFragment dialog = ErrorDialogFragment.newInstanceWithArgs(1000, intent.getExtras());
                    actionQueue.runOrQueue(getSupportFragmentManager().isStateSaved(), new PendingActionQueue.PendingAction() {
                        @Override
                        public void run() {
                            dialog.show(getSupportFragmentManager(),"dialog");
                        }
                    });
                }
                return;
            }

            // Starts PinDlg under request code 5. CLOSEMON is forwarded only when it is 1, and
            // ACTIVEPROFILE is forwarded with a null profile replaced by an empty string. The
            // result handler closes this screen when the dialog reports CLOSEMON 1.
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.GETPIN")) {

                // Start the PIN dialog
                Intent i = new Intent(activityInstance, PinDlg.class);

                // Pass the close option on to the class PinDlg
                if(intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 0) == 1)
                {
                    i.putExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 1);
                }

                String profileName = intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.option.ACTIVEPROFILE");

                if(profileName == null)
                {
                    i.putExtra("de.eldavik.vpn.monservice.custom.intent.option.ACTIVEPROFILE", "");
                } else
                {
                    i.putExtra("de.eldavik.vpn.monservice.custom.intent.option.ACTIVEPROFILE", profileName);
                }

                // SINGLE_TOP with CLEAR_TOP brings a PinDlg already in the task to the top instead
                // of stacking another one when the request repeats.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(i, 5);

            }
            // Same forwarding as the PIN request, started under request code 6, whose result can
            // also start a configuration download.
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.XAUTHDATA")) {

                // Start a new activity
                Intent i = new Intent(activityInstance, XauthDlg.class);

                if(intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 0) == 1)
                {
                    i.putExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 1);
                }

                String profileName = intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.option.ACTIVEPROFILE");

                if(profileName == null)
                {
                    i.putExtra("de.eldavik.vpn.monservice.custom.intent.option.ACTIVEPROFILE", "");
                } else
                {
                    i.putExtra("de.eldavik.vpn.monservice.custom.intent.option.ACTIVEPROFILE", profileName);
                }

                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(i, 6);
            }

            // Request local authentication
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.LOCALAUTH")) {
                // When requestDeviceCredential returns false, the switch is unchecked so it no
                // longer shows a connect in progress.
                if (!requestDeviceCredential())
                {
                    connectSwitch.setChecked(false);
                }
                return;
            }

            // Check for restriction changes
            if (intent.getAction().equals(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)) {
                // Restrictions changed while the receiver is registered; the import follows the
                // same early-exit rules as on resume.
                applyManagedRestrictions();
                return;
            }

            if (intent.getAction().equals("de.eldavik.vpn.rsu.rwsrsu.custom.intent.action.REQUESTPERMISSION")) {
                requestPhoneStatePermission();
                return;
            }

            // Storage is missing while the service needs it: a toast explains this, the switch is
            // unchecked and the permission is requested again.
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.REQSTORAGEPERMISSION")) {

                //Inform the user that the permission is not available.
                Toast.makeText(ConMainScreen.this, "Permission not available to access the external storage.", Toast.LENGTH_LONG).show();
                connectSwitch.setChecked(false);

                //Call the requestStoragePermission to re-request the permission.
                requestStoragePermission();
                return;

            }

            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.UPDATEERRORTXT")) {

                // The error number extra; it reads as 0 when absent.
                int errNum = intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.action.UPDATEERRORTXTERRNUM", 0);

                // Connected (state 2) or beyond - reset the error text fields
                if (lastConnState >= 2) {
                    onErrorCode(0);
                    onDownloadMessage("", "");
                } else
                {

                    // The nested checks guard each step of the chain to statData; if any link is
                    // missing, no filtering happens and the error passes through. Example:
                    // licState 1 with errNum 3021 returns without a call, while licState 2 with
                    // errNum 3021 reaches onErrorCode(3021).
                    if (monService != null) {
                        if (monService.monLib!= null) {
                            if (monService.monLib.statData != null) {
                                // Ignore the license errors 3020 - 3022 unless the license state is 2
                                if (monService.monLib.statData.licState != 2) {
                                    if (errNum == 3020 ||
                                            errNum == 3021 ||
                                            errNum == 3022) {

                                        return;
                                    }
                                }
                            }
                        }
                    }

                    onErrorCode(errNum);
                }

                return;
            }

            // The reported state is stored in connState and mirrored on the switch: 2 unchecks it,
            // 0, 3 and 4 check it, and any other value leaves it as it is. invalidateOptionsMenu
            // then has the options menu rebuilt for the new state.
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.CONNECTIONSTATE")) {

                int connectState = intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.STATE", 0);
                intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.HASACTIVEUSER", 0);

                connState = connectState;

                //Set the State of the switch.
                switch (connectState) {
                    case 2:
                        connectSwitch.setChecked(false);

                        break;
                    case 0:
                    case 3:
                    case 4:
                        connectSwitch.setChecked(true);
                        break;
                    default:

                        break;

                }

                invalidateOptionsMenu();
                return;
            }


            // After a configuration download the first profile of the list is selected. Between
            // beginDownload and endDownload the downloaded URL is added to the gateway map with an
            // empty fingerprint if it is new, downloadingFlag is cleared and subclasses are told
            // the configuration was reloaded.
            if (intent.getAction().equals("de.eldavik.vpn.monservice.intent.action.DOWNLOADSTATE")) {
                // Someone postet a downloaded file - we need to reload the configuration.
                // Remove the selected profile name
                List<String> profileList = getProfileList();
                // A null or empty profile list leaves the selection unchanged.
                if (profileList != null && !profileList.isEmpty()) {
                    String profileName = profileList.get(0);
                    selectProfile(profileName);
                }

                // Read the configuration after this
                monService.beginDownload();
                Map<String, String> map = new HashMap<>();

                loadGatewayMap(map);

                // Add the URL to the stored gateway map
                if ((monService.monLib.url!= null) && (!monService.monLib.url.isEmpty())) {
                    // Only a new URL is added, with an empty fingerprint, so a fingerprint stored
                    // earlier by the trust dialog is not overwritten; a null or empty URL is not
                    // stored.
                    if (!map.containsKey(monService.monLib.url)) {
                        map.put(monService.monLib.url, "");

                        // Store the gateway map
                        SharedPreferences.Editor add = prefs.edit();
                        add.putString("gatewayurl", new JSONObject(map).toString());
                        add.commit();
                    }
                }

                // Flag configuration reloaded
                downloadingFlag = false;

                onConfigReloaded();

                // End download mode
                monService.endDownload();

                return;
            }

            // Show the trust certificate dialog
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.TRUSTDLG")) {
                // Start a new activity
                Intent i = new Intent(activityInstance, TrustCertificateDlg.class);
                // The certificate data bundle is forwarded under the same extra key. The result
                // returns under request code 7, where CERTDLGTYPE decides what is stored.
                i.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.CERTDATA",
                        intent.getBundleExtra("de.eldavik.vpn.monservice.custom.intent.extra.CERTDATA"));

                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if(intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 0) == 1)
                {
                    i.putExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 1);
                }

                startActivityForResult(i, 7);
                return;
            }

            if (intent.getAction().equals("de.eldavik.vpn.monservice.intent.action.DOWNLOADERR")) {
                // Someone postet an download error - pass it to the currently
                // running activity
                String errorInfo = intent.getStringExtra("de.eldavik.vpn.monservice.intent.extra.CONFIGDWNERRMSG");

                String errorKey = "";

                // A non-empty message gets the key "Configuration download"; an empty one is
                // passed on with an empty key, the same pair onActivityResult uses to clear the
                // message.
                if (!errorInfo.isEmpty())
                {
                    errorKey = "Configuration download";
                }

                // Call the method
                onDownloadMessage(errorInfo, errorKey);
                return;
            }

            // The intent carries no statistics for this handler; the hook is only told that new
            // data is available.
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.STATDATA")) {
                // Statistics received - pass it to the currently running activity
                onStatDataReceived();

                return;
            }

            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.LICCHECKDONTALLOW")) {
                showDialogById(1004);
                return;
            }

            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.LICCHECKERROR")) {
                // Stored before showDialogById so dialog 1005 can read it when it is built.
                licErrorCode = intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.action.LICCHECKERRORCODE");
                showDialogById(1005);
                return;
            }

            // Marks the list as reloaded, which blocks later MDM imports, and has the library read
            // the cnf file when a service is bound. Then subclasses are notified and the parameter
            // locks refreshed; updateParamLocks returns false without a service.
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.RELOADPROFILELIST")) {
                profileListReloaded = true;
                if (monService != null) {
                    monService.monLib.Log(10, "received new cnf vpn message");
                    // Reload the phonebook
                    monService.monLib.CheckAndReadCnfFile();
                }

                // Call the received method
                onConfigReloaded();
                updateParamLocks();
                return;
            }

            // Prepare the VPN for connection establishment
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.PREPAREVPN")) {
                // The prepare intent arrives as an extra of the broadcast; without extras or
                // without that extra nothing is started.
                Intent prepareVPNIntent = null;

                Bundle extrasIntent = intent.getExtras();
                if (extrasIntent != null) {
                    prepareVPNIntent = (Intent) extrasIntent
                            .get("de.eldavik.vpn.monservice.custom.intent.extra.PREPARE_INTENT");
                }

                if (prepareVPNIntent != null) {
                    try {
                        // Start the activity for result with a call back to the main activity
                        prepareVPNIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // Started under request code 1: RESULT_OK sets connectAfterResult, and any
                        // other result unchecks the switch.
                        startActivityForResult(prepareVPNIntent, 1);

                    } // If the call for prepare fails
                    catch (ActivityNotFoundException e) {
                        Log.v(TAG, "Prepare: Activity not found exception");
                        e.printStackTrace();
                        // A missing activity shows dialog 1002, which shuts the services down and
                        // closes the screen.
                        showDialogById(1002);
                    }
                }
                return;
            }

            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.MSGBOXINFOOK")) {
                intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.CAPTIONID", 0);
                String captionText = intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.extra.CAPTIONTEXT");

                intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.TEXTID", 0);
                String  msgText = intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.extra.TEXTTEXT");

                // Stored before showDialogById, since dialog 1006 reads caption and text from the
                // activity when it is created.
                msgBoxCaption = captionText;
                msgBoxText = msgText;

                showDialogById(1006);
                return;
            }

            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.MSGBOXINFOOKERROR")) {
                intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.CAPTIONID", 0);
                String captionText = intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.extra.CAPTIONTEXT");

                intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.TEXTID", 0);
                String  msgText = intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.extra.TEXTTEXT");

                // Same as the info box, for error dialog 1007.
                msgBoxCaption = captionText;
                msgBoxText = msgText;

                showDialogById(1007);
                return;
            }

            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.MSGBOXQUESTIONYESNO")) {
                intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.CAPTIONID", 0);
                String captionText = intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.extra.CAPTIONTEXT");

                intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.TEXTID", 0);
                String  msgText = intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.extra.TEXTTEXT");

                // Same again for yes/no dialog 1008, whose buttons answer through answerYesNoBox.
                msgBoxCaption = captionText;
                msgBoxText = msgText;

                showDialogById(1008);
                return;
            }

            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.RSUPASSWORD")) {
                int type = intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.RSUPASSWORDTYPE", 0);
                intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.extra.RSUPASSWORDPRODNAME");
                intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.RSUPASSWORDLANGUAGE", 0);

                // Only the password type is forwarded to RsuPasswordDlg; its result under request
                // code 3 hands the user id and auth code to the rwsrsu service.
                Intent i = new Intent(activityInstance, RsuPasswordDlg.class);
                i.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.RSUPASSWORDTYPE", type);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(i, 3);
                return;
            }

            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.UPDATESTATE")) {
                intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.extra.RSUUPDATESTATE", 0);
                return;
            }

            // Only enterprise builds with a bound rwsrsu service check the LLS file; the result
            // code picks either success dialog 1012 or a message for dialog 1011. Afterwards,
            // whatever the result, the monitor service is told the check is done, the file is
            // deleted and the rwsrsu check is released, in that order.
            if (intent.getAction().equals("de.eldavik.vpn.monservice.custom.intent.action.RSUCHECKLLSFILE")) {

                if (!LicenseInfo.getInstance().isEnterpriseBuild()) {
                    return;
                }

                if (rwsrsuService != null) {
                    String llsfile = intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.extra.FILENAME");

                    // VpnUtils.filesDir is passed together with the file name taken from the
                    // broadcast.
                    int checkresult = rwsrsuService.checkLlsFile(llsfile, VpnUtils.filesDir);
                    switch (checkresult) {
                        case 1:
                            showDialogById(1012);
                            break;
                        case -7:
                            llsErrorText = getString(R.string.readLlsFileErrWrongOem);
                            showDialogById(1011);
                            break;
                        case -10:
                            llsErrorText = getString(R.string.readLlsFileErrWrongProduct);
                            showDialogById(1011);
                            break;
                        case -8:
                            llsErrorText = getString(R.string.readLlsFileErrInvalidSfw);
                            showDialogById(1011);
                            break;
                        case -9:
                            llsErrorText = getString(R.string.readLlsFileErrWrongVersion);
                            showDialogById(1011);
                            break;
                        case -5:
                            llsErrorText = getString(R.string.readLlsFileErrLowMem);
                            showDialogById(1011);
                            break;
                        case -3:
                            llsErrorText = getString(R.string.readLlsFileErrFileOpenFailed);
                            showDialogById(1011);
                            break;
                        case -4:
                            llsErrorText = getString(R.string.readLlsFileErrFileIncludesNoKey);
                            showDialogById(1011);
                            break;
                        case -6:
                            llsErrorText = getString(R.string.readLlsFileErrFileReadError);
                            showDialogById(1011);
                            break;
                        case -2:
                            llsErrorText = getString(R.string.readLlsFileErrFileDoesNotExist);
                            showDialogById(1011);
                            break;
                        case -11:
                            llsErrorText = getString(R.string.readLlsFileErrOpenDb);
                            showDialogById(1011);
                            break;
                        case -1:
                            llsErrorText = getString(R.string.readLlsFileErrUnknown);
                            showDialogById(1011);
                            break;
                        default:
                            // An unknown code still shows dialog 1011, with an empty message.
                            llsErrorText = "";
                            showDialogById(1011);
                            break;
                    }

                    if (monService != null) {
                        monService.onLlsCheckDone();
                    }

                    // Delete the file after use
                    VpnUtils.deleteFile(llsfile);

                    rwsrsuService.releaseLlsCheck();
                }
                return;
            }
        }
    }

    /**
     * Defers UI actions while fragment state is saved: runOrQueue runs an action at once when
     * queue is false and stores it otherwise, and runAll replays the stored actions.
     */
    public static class PendingActionQueue {
        /**
         * Vector keeps insertion order, so dialogs are replayed in the order they were requested.
         */
        Vector<PendingAction> actions = new Vector<>();

        public void runOrQueue(boolean queue, PendingAction action) {
            if (queue) {
                actions.add(action);
            } else {
                action.run();
            }
        }

        /**
         * Called from onResume; runs the stored actions in order, then clears the list so none
         * runs twice. With nothing stored it does nothing.
         */
        public void runAll() {
            if (actions != null) {
                for (PendingAction action: actions) {
                    action.run();
                }
                actions.clear();
            }
        }

        /**
         * Single-method callback, implemented by the anonymous classes that show dialog fragments.
         */
        public interface PendingAction {
            void run();
        }
    }
}
