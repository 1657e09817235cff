/*
 * Collects a user id and an auth code and returns them to the starting activity as the "UserId"
 * and "AuthCode" extras. OK or the keyboard's Done action returns the typed values with RESULT_OK,
 * and Cancel returns both as empty strings with RESULT_CANCELED. A password type of 1 hides the
 * auth code row.
 */
package de.eldavik.vpn.ncpmon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.eldavik.vpn.R;

public class RsuPasswordDlg extends Activity
{
    private Button cancelBtn = null;
    private Button okBtn = null;
    private TextView authLabel = null;
    private EditText authEdit = null;
    private EditText userIdEdit = null;

    /**
     * Stays 0 when there are no extras, and getInt also gives 0 for an absent key, so only an
     * explicit 1 hides the auth field.
     */
    private int passwordType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rsupasswddlg);

        cancelBtn = (Button) findViewById(R.id.rsuPasswdBtnCancel);
        okBtn = (Button) findViewById(R.id.rsuPasswdBtnOk);
        authLabel = (TextView) findViewById(R.id.rsuPasswdLblAuth);
        authEdit = (EditText) findViewById(R.id.rsuPasswdEditAuth);
        userIdEdit = (EditText) findViewById(R.id.rsuPasswdEditUserId);

        Bundle extras = getIntent().getExtras();
        if (extras != null)  {
            passwordType = extras.getInt("de.eldavik.vpn.monservice.custom.intent.extra.RSUPASSWORDTYPE");
            if (passwordType == 1)  {
                // The hidden field is still read by submitCredentials, so whatever it holds is
                // returned as AuthCode.
                authLabel.setVisibility(View.GONE);
                authEdit.setVisibility(View.GONE);
            }
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitCredentials();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                // cancel the dialog and set the CredentialsResult values to ""
                Intent intent = new Intent();
                intent.putExtra("UserId", "");
                intent.putExtra("AuthCode", "");
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masked to the action bits because actionId can also carry IME flags. Next
                // returns false so the default focus move still happens, while Done submits and
                // consumes the action; the same listener serves both fields.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                        return false;
                    case EditorInfo.IME_ACTION_DONE:
                        submitCredentials();
                        return true;
                }
                return false;
            }
        };

        authEdit.setOnEditorActionListener(onEditorAction);
        userIdEdit.setOnEditorActionListener(onEditorAction);
    }

    @Override
    protected void onDestroy()  {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void finish()    {
        super.finish();
    }

    private void submitCredentials()   {
        // Both fields are returned as typed, with no trimming and no check for empty input.
        String user = userIdEdit.getText().toString();
        String code = authEdit.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("UserId", user);
        intent.putExtra("AuthCode", code);
        setResult(RESULT_OK, intent);
        finish();
    }
}
