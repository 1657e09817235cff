/*
 * Main screen variant that takes a gateway URL for a new connection, offers saved URLs as
 * suggestions, and shows a license popup on first run or after an app update. onCreate wires the
 * URL field, a delete button and a popup list of suggestions. The list pendingPermissions starts
 * from the keys of a JSON object saved under gatewayurl in the prefurllist preferences. That same
 * list is shared by the adapter, the delete handler, the editor listener and the suggestion
 * listener. The connect switch becomes clickable only once a URL is confirmed or picked, or an
 * existing profile is selected.
 */
package de.eldavik.vpn.ncpmon;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;

import de.eldavik.vpn.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainScreenJsc extends MainScreen {

    /**
     * Popup list anchored to the URL field, showing pendingPermissions through suggestionAdapter.
     */
    private ListPopupWindow autoComplete = null;
    private PopupWindow urlPopup = null;
    /**
     * True until the license is accepted; loaded from isFirstRun in onCreate.
     */
    private boolean firstRun = true;
    private ArrayAdapter suggestionAdapter;
    /**
     * Starts at 0, which is also the fallback read in onTestAction when no acceptance time is
     * saved.
     */
    long lastUpdateTime = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mainjsc);

        initViews();

        // These inherited fields are looked up after setContentView because they come from the
        // mainjsc layout.
        serverUrlEdit = (EditText) findViewById(R.id.gatewayUrlInput);
        menuButton = (ImageButton) findViewById(R.id.urlDeleteButton);
        gatewayUrlLabel = (TextView) findViewById(R.id.gatewayUrl);

        // Deletes the URL now in the field from the suggestion list, from the saved JSON object
        // and, when the service is bound, from every library profile for that URL. The config is
        // then reloaded and the field shows the next suggestion or is emptied.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String currentUrl = serverUrlEdit.getText().toString();
                // remove with a String deletes only the first equal entry, so a URL added twice
                // through the editor keeps one copy.
                pendingPermissions.remove(currentUrl);

                //remove the url from shared preference if the url suggestion deleted
                String savedUrlString =  prefs.getString("gatewayurl", new JSONObject().toString());
                JSONObject gatewayUrl = null;
                try {
                    gatewayUrl = new JSONObject(savedUrlString);
                } catch (JSONException e) {
                    Log.e("AcmeMon MainScreenJSC", e.getMessage());
                }

                gatewayUrl.remove(currentUrl);

                // commit writes synchronously, so the saved list is updated before the profiles
                // are deleted and the config reloaded.
                prefs.edit().putString("gatewayurl", gatewayUrl.toString()).commit();

                boolean ret = false;
                if (monService != null) {
                    ret = monService.monLib.DeleteAllProfilesForUrl(currentUrl);
                    if(ret != true)
                        Log.e("AcmeMon MainScreenJSC","Failed to delete profiles for url" + currentUrl);
                }

                onConfigReloaded();

                // With no suggestions left, the switch is locked until a new URL is entered;
                // otherwise the first remaining suggestion fills the field.
                if (pendingPermissions.isEmpty()) {
                    connectSwitch.setClickable(false);
                    serverUrlEdit.setText("");
                } else {
                    serverUrlEdit.setText(pendingPermissions.get(0));
                }
                // The adapter wraps pendingPermissions itself, so after the list changes it only
                // needs notifying.
                suggestionAdapter.notifyDataSetChanged();
            }
        });

        // Replaced again below once the saved URLs are read; the adapter is built after that, on
        // the final list.
        pendingPermissions = new ArrayList<String>();
        prefs = getSharedPreferences("prefurllist", Context.MODE_PRIVATE);

        // URLs are the keys of the saved JSON object; HashSet gives no fixed order, so the
        // suggestion order can differ between runs.
        Set<String> gatewayUrls = new HashSet<String>();
        if (prefs.contains("gatewayurl")) {
            String savedUrlString =  prefs.getString("gatewayurl", new JSONObject().toString());
            JSONObject urlList = null;
            try {
                urlList = new JSONObject(savedUrlString);
            } catch (JSONException e) {
                Log.e("AcmeMon MainScreenJSC", e.getMessage());
            }

            Iterator<String> it  = urlList.keys();
            while(it.hasNext()) {
                gatewayUrls.add(it.next());
            }
        }
        pendingPermissions = new ArrayList<String>(gatewayUrls);
        // Defaults to true, so the license popup shows on the very first start.
        firstRun = prefs.getBoolean("isFirstRun", true);
        // Locked until a URL is confirmed in the editor or picked from the suggestions.
        connectSwitch.setClickable(false);

        //initialize the support library autocomplete widget
        autoComplete = new ListPopupWindow(this);
        suggestionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, pendingPermissions);
        autoComplete.setAdapter(suggestionAdapter);
        autoComplete.setAnchorView(serverUrlEdit);
        // Modal, so the popup takes all input and a touch outside it dismisses it.
        autoComplete.setModal(true);
        autoComplete.setOnItemClickListener(new UrlSuggestionListener());

        serverUrlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the search, done or next actions, or an Enter key-down, unless Shift is
                // held. Example: Shift+Enter returns false and leaves the key to the field.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) &&
                        (event == null || !event.isShiftPressed())) {

                    // hide the keyboard
                    InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    serverUrlEdit.clearFocus();
                    // The typed URL is added to the in-memory suggestion list only; it is not
                    // written to preferences here.
                    pendingPermissions.add(serverUrlEdit.getText().toString());
                    connectSwitch.setClickable(true);
                    return true;
                }
                return false;
            }
        });

        serverUrlEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable; a release within
                    // its width from the right edge opens the suggestions. Example: a 600 px field
                    // with a 48 px icon reacts to x at or above 552.
                    if (event.getX() >= (serverUrlEdit.getWidth() - serverUrlEdit.getCompoundDrawables()[2].getBounds().width())) {
                        autoComplete.show();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The popup shows on first run, or whenever the package's update time differs from the one
        // saved at acceptance, so each app update asks again.
        if (firstRun || onTestAction()) {
            openImport();
        }
    }

    /////////////////////////////////
    // menu
    /////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem pitem) {
        return super.onOptionsItemSelected(pitem);
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /////////////////////////////////
    // lifecycle (intercept activity lifecycle events)
    /////////////////////////////////

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNcpMonServiceConnected() {
        super.onNcpMonServiceConnected();
    }

    @Override
    protected void onConfigReloaded() {
        super.onConfigReloaded();
    }

    @Override
    public void onPrepareMonitor() {
        super.onPrepareMonitor();
    }

    @Override
    public void onRefreshState() {
        super.onRefreshState();
    }

    /**
     * Shows the URL input only while the "New Connection" entry is selected
     */
    @Override
    protected void onStatDataReceived() {
        super.onStatDataReceived();
        // Compares the selected item's text with the literal New Connection entry. For that entry
        // the URL field, label and delete button show, and the switch is locked while the field is
        // empty.
        if(profileSpinner.getSelectedItem() != null) {
            if (profileSpinner.getSelectedItem().toString().equals("New Connection")) {
                if (serverUrlEdit.getText().toString().isEmpty()) {
                    connectSwitch.setClickable(false);
                }
                serverUrlEdit.setVisibility(View.VISIBLE);
                gatewayUrlLabel.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.VISIBLE);
            } else {
                connectSwitch.setClickable(true);
                serverUrlEdit.setVisibility(View.GONE);
                menuButton.setVisibility(View.GONE);
                gatewayUrlLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param errorcode
     */
    @Override
    protected void onErrorCode(int errorcode) {
        super.onErrorCode(errorcode);
    }

    /**
     * @param state
     */
    @Override
    protected void onConnStateChanged(int state) {
        super.onConnStateChanged(state);
    }


    //////////////////////////////////////////////////////////////////////////////////


    public boolean onTestAction() {
        try {
            // Compares the saved acceptance time, 0 if none, with the package's current
            // lastUpdateTime; an unknown package name counts as no change.
            if( prefs.getLong("lastUpdateTime",lastUpdateTime) != getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime ){
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AcmeMon MainScreenJSC","Package name not found");
        }
        return false;
    }

    private void openImport() {

        // Inflates the license layout into the licensePopupLayout container. On empty or unread
        // text it shows an error dialog whose only button closes the activity.
        RelativeLayout mainPopup = (RelativeLayout) findViewById(R.id.licensePopupLayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View insideView = inflater.inflate(R.layout.activity_license_pop_screen, mainPopup);
        TextView eulaText = (TextView) insideView.findViewById(R.id.licenscePopData);
        String eulaData = readLicenseText();
        if(eulaData != null && !eulaData.isEmpty()){
            eulaText.setText(eulaData);
            urlPopup = new PopupWindow(this);
            urlPopup.setContentView(insideView);
            urlPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            urlPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            urlPopup.setFocusable(false);

            View myScrollview = findViewById(R.id.ScrlViewJsc);
            // Posting defers showAtLocation until the scroll view is attached and has a window
            // token for the popup.
            myScrollview.post(new Runnable() {

                @Override
                public void run() {
                    urlPopup.showAtLocation((View) findViewById(R.id.ScrlViewJsc), Gravity.CENTER, 0, 0);
                }
            });

            Button acceptBtn = (Button) insideView.findViewById(R.id.acceptLicButton);
            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting saves the package update time, so onTestAction returns false until
                    // the next update. It also clears the first-run flag and asks for storage
                    // permission if it is not yet granted.
                    urlPopup.dismiss();
                    firstRun = false;
                    try{
                        lastUpdateTime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
                        prefs.edit().putLong("lastUpdateTime", lastUpdateTime).commit();
                    }catch (PackageManager.NameNotFoundException e) {
                        Log.e("AcmeMon MainScreenJSC","PackageName not found");
                    }

                    prefs.edit().putBoolean("isFirstRun", firstRun).commit();
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestStoragePermission();
                    }
                }
            });

            Button declineBtn = (Button) insideView.findViewById(R.id.declineLicButton);
            declineBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining closes the activity without saving anything, so the popup returns
                    // on the next start.
                    finish();
                }
            });
        }else {
            Log.e("AcmeMon MainScreenJSC","License text read failed");
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.readEulaErrTitle));
            builder.setMessage(getString(R.string.readEulaErrTxt));
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * A picked suggestion fills the URL field and unlocks the connect switch; its touch handler
     * repeats the right-icon check used on the URL field.
     */
    public class UrlSuggestionListener implements View.OnTouchListener, AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int itemPosition, long id) {
            // itemPosition indexes pendingPermissions directly, since the adapter shows that same
            // list.
            String selectedUrl = pendingPermissions.get(itemPosition);
            serverUrlEdit.setText(selectedUrl);
            connectSwitch.setClickable(true);
            autoComplete.dismiss();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getX() >= (v.getWidth() - ((EditText) v).getCompoundDrawables()[2].getBounds().width())) {
                    autoComplete.show();
                    return true;
                }
            }
            return false;
        }
    }
}
