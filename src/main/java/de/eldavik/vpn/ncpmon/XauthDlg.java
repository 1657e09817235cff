/*
 * Collects an XAuth user name and password for the active profile, hands the answer to
 * applyAuthData and returns a result to the calling screen. The monitor service is bound in
 * onResume and unbound in onPause and onDestroy. onNcpMonServiceConnected sets monReady only when
 * the service reports ready. The OK and Cancel buttons both end in closeDialog, which builds the
 * answer, sets the result and finishes the activity.
 */
package de.eldavik.vpn.ncpmon;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.LicenseInfo;
import de.eldavik.vpn.service.ncpmonlibXAuthData;

/**
 * Asks for the XAuth user name and password of the active profile and answers the engine through
 * the service's XAuth answer.
 */
public class XauthDlg extends ConnActivity
{
    private EditText userEdit = null;
    private EditText passwordEdit = null;
    /**
     * Set from the CLOSEMON extra; when true, the result carries CLOSEMON 1.
     */
    private boolean closeMonOnExit = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.xauthdlg);

        Intent intent = getIntent();
        // The close flag is sent back unchanged in the result on both OK and cancel.
        if (intent.getIntExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 0) == 1)
            closeMonOnExit = true;

        String activeProfile = intent.getStringExtra(
                "de.eldavik.vpn.monservice.custom.intent.option.ACTIVEPROFILE");
        TextView caption = (TextView) findViewById(R.id.xauthCaptionTxt);
        // Without a profile name the plain caption is shown; otherwise the second caption text is
        // followed by the name in quotes and a colon.
        if (activeProfile == null || activeProfile.isEmpty())
            caption.setText(R.string.xauthTxtCaption);
        else
            caption.setText(getString(R.string.xauthTxtCaption2) + " \"" + activeProfile + "\":");

        NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes notification 2 now that the dialog is on screen.
        notifyMgr.cancel(2);

        userEdit = (EditText) findViewById(R.id.xauthEditUser);
        passwordEdit = (EditText) findViewById(R.id.xauthEditPassword);

        Button okBtn = (Button) findViewById(R.id.xauthBtnOk);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog(true);
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.xauthBtnCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog(false);
            }
        });
    }

    // Answers the engine (ret false on cancel) and returns the result ConMainScreen reads for
    // request 6.
    private void closeDialog(boolean ok)
    {
        String username = userEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        ncpmonlibXAuthData xAuthData = new ncpmonlibXAuthData();
        // On cancel the name, password and type keep their defaults, and only ret tells the engine
        // the user declined.
        if (ok) {
            xAuthData.username = username;
            xAuthData.password = password;
            xAuthData.type = 1;
        }
        xAuthData.ret = ok;
        // A failed answer is only logged; the dialog still sets its result and closes.
        if (!applyAuthData(xAuthData))
            Log.v("XauthDlg", "XAuth answer not sent, service not ready");

        Intent intent = new Intent();
        if (closeMonOnExit)
            intent.putExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 1);
        // the configuration download takes the credentials from the result
        if (ok && LicenseInfo.getInstance().isConfigDownloadBuild()) {
            intent.putExtra("username", username);
            intent.putExtra("password", password);
        }
        setResult(ok ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onDestroy()  {
        unbindMonService();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Binds again on each resume, since onPause drops the binding.
        if (!bindMonService())
            Log.v("XauthDlg", "----------> Bind Service failed");
    }

    @Override
    protected void onPause()
    {
        // Unbinds only while a service or binding is held; onDestroy calls unbindMonService
        // without this check.
        if (monService != null || monBound) {
            unbindMonService();
        }
        super.onPause();
    }

    @Override
    protected void onNcpMonServiceConnected()    {
        // monReady stays unchanged while the service is not yet ready.
        if (monService.isReady())  {
            monReady = true;
        }
    }
}
