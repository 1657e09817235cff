/*
 * Shows a PIN entry dialog, captioned with the active profile's name when one is given. OK or
 * Enter reports the typed text with code 1, and Cancel reports an empty string with code 0. Both
 * echo the CLOSEMON option back in the result so the caller can act on it. The PIN field's
 * keyboard follows a numeric-only preference and the show-PIN check box, and the monitor service
 * is bound while the dialog is resumed.
 */
package de.eldavik.vpn.ncpmon;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.eldavik.vpn.R;

/**
 * Asks for the PIN of the active profile and passes it to the service through pinDialogClosed.
 */
public class PinDlg extends ConnActivity
{
    private EditText pinEdit = null;
    private CheckBox showPinCheck = null;
    /**
     * Set only when the CLOSEMON extra is exactly 1; any other value, or a missing extra read as
     * 0, leaves it false.
     */
    private boolean closeMonOnExit = false;
    private String activeProfile = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pindlg);

        Intent intent = getIntent();

        int closeMon = intent.getIntExtra(
                "de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 0);
        if (closeMon == 1)
            closeMonOnExit = true;

        activeProfile = intent.getStringExtra(
                "de.eldavik.vpn.monservice.custom.intent.option.ACTIVEPROFILE");
        TextView caption = (TextView)findViewById(R.id.pinCaptionTxt);
        // A null extra means there is no active profile; otherwise the name is shown in quotes
        // after the second caption text.
        if (activeProfile == null)
            caption.setText(R.string.pinTxtCaption); // No active profile
        else
            caption.setText(getString(R.string.pinTxtCaption2) + " " + "\"" +
                    activeProfile + "\":");

        NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted under id 2 once the dialog is open.
        notifyMgr.cancel(2);

        pinEdit = (EditText) findViewById(R.id.pinEditPin);
        showPinCheck = (CheckBox) findViewById(R.id.pinChkShowPin);

        Button okBtn = (Button) findViewById(R.id.pinBtnOk);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitPin();
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.pinBtnCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener()  {
            // Code 0 marks the cancel, where submitPin sends 1; the result still carries CLOSEMON
            // when it came in as 1.
            public void onClick(View v) {
                // cancel the pin input and set the pin to ""
                pinDialogClosed(0, "");
                Intent intent = new Intent();
                if (closeMonOnExit)
                    intent.putExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 1);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        showPinCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                updateInputType();
            }
        });
        // Called once here so the field starts in the right mode, and again on each check-box
        // click.
        updateInputType();

        pinEdit.setOnKeyListener(new View.OnKeyListener() {
            // Key code 6 is matched alongside KEYCODE_ENTER. Returning false lets the field still
            // handle the key after submitPin runs.
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // catch enter keys, once a press: on key down only
                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 6) && keyEvent.getAction() == KeyEvent.ACTION_DOWN)   {
                    submitPin();
                }
                return false;
            }
        });
    }

    private void submitPin() {
        // The close is reported before finish, and the CLOSEMON extra is added only when it came
        // in as 1.
        pinDialogClosed(1, pinEdit.getText().toString());
        Intent intent = new Intent();
        if (closeMonOnExit)
            intent.putExtra("de.eldavik.vpn.monservice.custom.intent.option.CLOSEMON", 1);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void updateInputType()  {

        boolean onlyNum = false;

        /** read preference onlyNumKeyboard without fragment **/
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read again on every toggle, so a changed setting applies the next time the box is
        // clicked.
        onlyNum = pref.getBoolean(getString(
                R.string.generalSettingsShowOnlyNumKeybordPin), false);


        // Four modes: numeric-only gives a number pad and otherwise a text keyboard, and either
        // one is masked through its password variation unless the box is checked.
        if (onlyNum)  {
            if (showPinCheck.isChecked())
                pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            else
                pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        else   {
            if (showPinCheck.isChecked())
                pinEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_NORMAL);
            else
                pinEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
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
        if (!bindMonService())
            Log.v("PinDlg", "----------> Bind Service failed");
    }

    @Override
    protected void onPause()
    {
        // onResume binds again each time, so every resume is paired with this unbind; onDestroy
        // calls unbindMonService as well.
        if (monService != null || monBound) {
            unbindMonService();
        }
        super.onPause();
    }

    @Override
    protected void onNcpMonServiceConnected()    {
        // monReady is only set here and is never cleared in this class.
        if (monService.isReady())  {
            monReady = true;
        }
    }

    @Override
    public void finish()    {
        super.finish();
    }
}
