/*
 * Shows certificate details passed in a bundle extra and asks the user to trust or reject the
 * certificate. Dialog type 7 swaps the title, warning and accept texts to their CRL-error
 * versions; other types keep the layout's default texts. Accept returns RESULT_OK with the dialog
 * type and the SHA-256 fingerprint. Decline finishes without setting a result, so the caller
 * receives Activity's default RESULT_CANCELED.
 */
package de.eldavik.vpn.ncpmon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.eldavik.vpn.R;

public class TrustCertificateDlg extends AppCompatActivity {
	private Bundle certData;
	private TextView warningTitle = null;
	private TextView warningText = null;
	private TextView warningAccept = null;
	private TextView issuerView = null;
	private TextView commonNameView = null;
	private TextView sha256View = null;
	private TextView sha1View = null;
	private TextView validToView = null;
	private TextView sanView = null;
    private Button acceptButton = null;
    private Button declineButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.trust_certificate_dlg);

        // build certificate info fields
        Intent incomingIntent = this.getIntent();
        certData = incomingIntent.getBundleExtra("de.eldavik.vpn.monservice.custom.intent.extra.CERTDATA");

		// The caller must fill the bundle with DialogType, Issuer, CommonName, FingerprintSHA256,
		// FingerprintSHA1, ValidTo and SAN. Every one of these keys is read below.
		int certDlgType = certData.getInt("DialogType");
		// adapt text information depending on dialog type
		if(certDlgType == 7) {
			// CRL error
			warningTitle = (TextView)findViewById(R.id.warningPanelTitle);
			warningTitle.setText(R.string.trustCertificateCrlErrWarningTitle);
			warningText = (TextView)findViewById(R.id.trustCertWarning);
			warningText.setText(R.string.trustCertificateCrlErrWarning);
			warningAccept = (TextView)findViewById(R.id.WarningCertAccept);
			warningAccept.setText(R.string.trustCertificateCrlErrInfo);
		}
        issuerView = (TextView) findViewById(R.id.IssuerName);
        issuerView.setText(certData.getString("Issuer"));
        commonNameView = (TextView) findViewById(R.id.CommonName);
        commonNameView.setText(certData.getString("CommonName"));
        sha256View = (TextView) findViewById(R.id.FingerprintSHA256);
        sha256View.setText(this.formatFingerprint(certData.getString("FingerprintSHA256")));
        sha1View = (TextView) findViewById(R.id.FingerprintSHA1);
        sha1View.setText(this.formatFingerprint(certData.getString("FingerprintSHA1")));
        validToView = (TextView) findViewById(R.id.ValidTo);
        validToView.setText(certData.getString("ValidTo"));
        sanView = (TextView) findViewById(R.id.SAN);
        sanView.setText(certData.getString("SAN"));

        acceptButton = (Button) findViewById(R.id.accept_button);
        declineButton = (Button) findViewById(R.id.decline_button);

        acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// return the dialog type and the accepted fingerprint to the caller
				Intent result = new Intent();
				// add dialog type to the intent
				result.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.CERTDLGTYPE", certData.getInt("DialogType"));
				// add accepted fingerprint
				result.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.TRUSTFINGERPRINT", certData.getString("FingerprintSHA256"));
				// The caller gets back the same dialog type it sent, so it can tell which check
				// was accepted. Only the SHA-256 fingerprint is returned; SHA-1 is only displayed.
				setResult(RESULT_OK, result);
				finish();
			}
		});

        declineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    }

    // inserts a colon between each pair of hex digits, e.g. ae:33:81 instead of ae3381
	private StringBuilder formatFingerprint(String fingerprint) {
    	// Works from the end, inserting a colon before each pair, and stops once start-2 is no
    	// longer positive, so no leading colon appears. "ae3381" becomes "ae33:81" and then
    	// "ae:33:81". An odd length leaves a single digit first ("abc" becomes "a:bc"), and
    	// strings of two or fewer characters are unchanged. A null fingerprint is not accepted by
    	// the StringBuilder constructor.
    	StringBuilder tmp = new StringBuilder(fingerprint);
    	int start = tmp.length();
    	while(start-2 > 0) {
    		tmp.insert(start-2, ":");
    		start-=2;
    	}
        return tmp;
    }
}
