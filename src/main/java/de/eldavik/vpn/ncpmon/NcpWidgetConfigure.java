/*
 * Lets the user pick which VPN profile an app widget shows. The activity checks storage
 * permission, binds the monitor service on resume only once it is granted, and when the service
 * reports ready puts a WidgetProfileFragment in the content area. The fragment lists the profile
 * names from the service library; a click stores the choice under the widget's id, redraws the
 * widget through NcpWidgetProvider and returns RESULT_OK with that id. Until then the result stays
 * RESULT_CANCELED, and the service is unbound on every pause.
 */
package de.eldavik.vpn.ncpmon;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.NcpWidgetProvider;
import de.eldavik.vpn.service.ncpmonlibProfileConfInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NcpWidgetConfigure extends ConnPreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)  {

        // check for storage permissions
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Asked before super.onCreate; the answer arrives later in onRequestPermissionsResult, and
        // onResume binds nothing until the permission is granted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // try to get permission
            requestStoragePermission();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)   {
        switch (requestCode) {
            case storagePermissionRequest:
                // Only a denial is handled here; after a grant, binding is left to onResume.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // When the system says a rationale should be shown, the user gets an
                    // explanation whose OK asks again with the same request code, so the answer
                    // comes back into this method.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("This permission is important to access external storage.");
                        builder.setTitle("Important permission required");
                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ActivityCompat
                                                .requestPermissions(NcpWidgetConfigure.this,
                                                        new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        storagePermissionRequest);
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    else {
                        // Otherwise the denial ends this screen: the error dialog's OK
                        // disconnects, resets the PIN and the monitor, and closes the activity
                        // without a widget choice.
                        showErrorDialog(getString(R.string.mainRequestPermissionErrBoxTitle),
                                getString(R.string.mainRequestPermissionErrBoxmsg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (monService != null || monConnected) {
                                            monService.disconnect();
                                            monService.monLib.ResetPin();
                                            monService.resetMonitor();
                                        }
                                        finish();
                                    }
                                }
                        );
                    }
                }
                return;
        }
    }

    /**
     * Builds a one-button dialog; the given listener runs when OK is pressed.
     */
    protected void showErrorDialog(String msgTitle, String msg,
                                      DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(msgTitle)
                .setMessage(msg).setPositiveButton("OK", onClickListener).create();
        dialog.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.e("Widget Conf", "----------> start and bind");

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission nothing is bound, so onNcpMonServiceConnected never runs and no
        // profile list appears.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            if (!bindMonService())
                Log.v("Widget Conf", "----------> Bind Service failed");
        }
    }

    @Override
    protected void onPause()
    {
        // Unbinds on every pause; the next onResume binds again, and a ready service on the new
        // connection installs a fresh fragment.
        if (monService != null || monConnected)
        {
            Log.e("Widget Conf", "----------> unbind");
            unbindMonService();
        }

        super.onPause();
    }

    @Override
    protected void onNcpMonServiceConnected()    {
        // monStarted is set before the fragment is built because buildProfileScreen returns null
        // without it; a service that is not ready shows nothing.
        if (monService.isReady())  {
            monStarted = true;
            WidgetProfileFragment fragment = new WidgetProfileFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    /***************************************************************************************
     * This is the fragment of the profile list
     *
     */
    public static class WidgetProfileFragment extends PreferenceFragmentCompat       {
        private List<ncpmonlibProfileConfInfo> profiles = null;
        /**
         * Read once per build and handed to the widget update on every click, so a later change of
         * user is not seen until the screen is rebuilt.
         */
        private String activeUserName = "";
        /**
         * Starts at 0, the value of AppWidgetManager.INVALID_APPWIDGET_ID, so missing extras also
         * close the activity.
         */
        private int widgetId = 0;

        @Override
        public void onCreate(Bundle savedInstanceState)    {
            super.onCreate(savedInstanceState);
            // Set first so that leaving without a choice, by back or by the finish below, reports
            // a cancelled configuration and the host does not keep the widget.
            getActivity().setResult(RESULT_CANCELED);
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null)  {
                // "appWidgetId" is the string value of AppWidgetManager.EXTRA_APPWIDGET_ID, the
                // same key the result carries back.
                widgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                getActivity().finish();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)       {
            PreferenceScreen prefScreen = buildProfileScreen();
            setPreferenceScreen(prefScreen);
        }

        // build the profile screen menu
        private PreferenceScreen buildProfileScreen()   {

            // Returns null until the activity is connected and the service ready, so the fragment
            // then gets no profile entries.
            if (((NcpWidgetConfigure) getActivity()).monService == null ||
                    !((NcpWidgetConfigure) getActivity()).monConnected ||
                    !((NcpWidgetConfigure) getActivity()).monStarted)
                return null;

            List<String> profileNames = new ArrayList<String>();
            profiles = ((NcpWidgetConfigure) getActivity()).monService.monLib.GetProfileConfList();

            if (profiles == null)   {
                Log.v("Widget Conf", "GetProfileConfList failed");
                return null;
            }

            for (int i = 0; i < profiles.size(); i++) {
                profileNames.add(profiles.get(i).profileName);
            }
            // Natural String order, so sorting is case-sensitive: "Work" comes before "home".
            // Duplicate names are kept and each gets its own row.
            Collections.sort(profileNames);
            activeUserName = ((NcpWidgetConfigure) getActivity()).monService.monLib.GetActiveUserName();

            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getContext());

            PreferenceCategory profileCat = new PreferenceCategory(getContext());
            profileCat.setTitle(R.string.profileListCategory);
            root.addPreference(profileCat);
            for (int i = 0; i < profileNames.size(); i++) {
                String profile = profileNames.get(i);

                // Profile menu point
                PreferenceScreen profilePref = getPreferenceManager().createPreferenceScreen(getContext());
                profilePref.setTitle(profile);
                profilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // get the selected profile
                        String profile = preference.getTitle().toString();
                        Context context = getContext();
                        // Stored before the widget is drawn so the choice is on record for this
                        // id; the id then goes back with RESULT_OK, which tells the host to keep
                        // the widget.
                        saveWidgetProfile(context, widgetId, profile);
                        NcpWidgetProvider.updateWidget(context, AppWidgetManager.getInstance(context),
                                widgetId, profile, activeUserName);
                        // return the ok
                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        getActivity().setResult(RESULT_OK, resultValue);
                        getActivity().finish();
                        return true;
                    }
                });
                profileCat.addPreference(profilePref);
            }
            return root;
        }

        /**
         * Writes the name under "widget_" plus the id, so widget 17 gets the key "widget_17", and
         * configuring the same id again overwrites it. commit writes synchronously, so the value
         * is saved before the widget update and finish.
         */
        static void saveWidgetProfile(Context context, int widgetId, String profile)   {
            SharedPreferences sp = context.getSharedPreferences("de.eldavik.vpn.settings.widget",  MODE_PRIVATE);
            SharedPreferences.Editor  prefsEd = sp.edit();
            prefsEd.putString("widget_"+ widgetId, profile);
            prefsEd.commit();
        }
    }
}
