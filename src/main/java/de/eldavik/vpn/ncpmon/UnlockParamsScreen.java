/*
 * Collects a user ID and password, checks them through the monitoring service's library, and then
 * finishes with one of four custom result codes. The service is bound in onResume and released in
 * onPause. The OK button or the Done action on either field submits, and Cancel returns
 * RESULT_CANCELLED. A check sets the shared LicenseInfo spareFlag to true on success and false on
 * failure.
 */
package de.eldavik.vpn.ncpmon;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.LicenseInfo;

public class UnlockParamsScreen extends ConnActivity {

    /**
     * The codes are offset from RESULT_FIRST_USER so they cannot collide with the standard
     * RESULT_OK or RESULT_CANCELED. The caller compares its result against these fields.
     */
    public static int RESULT_UNLOCKED = RESULT_FIRST_USER + 1;
    public static int RESULT_WRONG_PARAMS = RESULT_FIRST_USER + 2;
    public static int RESULT_CANCELLED = RESULT_FIRST_USER + 3;
    public static int RESULT_NOT_BOUND = RESULT_FIRST_USER + 4;

    private Button cancelButton = null;
    private Button okButton = null;
    private EditText userIdEdit = null;
    private EditText passwordEdit = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.paramunlockdlg);

        this.cancelButton = (Button)this.findViewById(R.id.paramUnlockBtnCancel);
        this.okButton = (Button)this.findViewById(R.id.paramUnlockBtnOk);
        this.userIdEdit = (EditText)this.findViewById(R.id.paramUnlockEditUserId);
        this.passwordEdit = (EditText)this.findViewById(R.id.paramUnlockEditPass);

        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitParams();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent retIntent = new Intent();
                setResult(RESULT_CANCELLED, retIntent);
                finish();
            }
        });

        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking with IME_MASK_ACTION keeps only the action bits of actionId. Returning
                // false for Next lets the default focus move to the next field, while Done submits
                // and consumes the event.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                        return (false);
                    case EditorInfo.IME_ACTION_DONE:
                        submitParams();
                        return (true);
                }
                return (false);
            }
        };

        this.userIdEdit.setOnEditorActionListener(editorActionListener);
        this.passwordEdit.setOnEditorActionListener(editorActionListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(!this.bindMonService()) {
            // the connection to the service could not be bound
            Log.v("UnlockParamsScreen", "----------> Bind Service failed");
        }
    }

    @Override
    protected void onPause() {
        // unbind the Monitoring Service to which we are bound
        if((this.monService != null) || (this.monBound)) {
            this.unbindMonService();
        }
        super.onPause();

    }

    /**
     * Nothing is needed on connect, because submitParams reads the service only when the user
     * submits.
     */
    @Override
    protected void onNcpMonServiceConnected() {

    }

    private void submitParams() {
        // If the service has not connected yet, for example when the user submits right away, the
        // screen finishes with RESULT_NOT_BOUND instead of waiting.
        if(this.monService == null) {
            Log.e("UnlockParamsScreen", "Activity not bound, can't check locks");
            Intent retIntent = new Intent();
            setResult(RESULT_NOT_BOUND, retIntent);
            this.finish();
            return;
        }


        String userId = this.userIdEdit.getText().toString();
        String password = this.passwordEdit.getText().toString();
        Intent retIntent = new Intent();
        // spareFlag is written before finish, so the caller sees the updated value when it handles
        // the result.
        if(this.monService.monLib.CheckUnlockParams(userId, password)) {
            LicenseInfo.getInstance().spareFlag = true;
            setResult(RESULT_UNLOCKED, retIntent);
        } else {
            LicenseInfo.getInstance().spareFlag = false;
            setResult(RESULT_WRONG_PARAMS, retIntent);
        }
        this.finish();
    }
}
