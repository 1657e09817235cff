/*
 * Shows a screen with the installed product, its version and commit ID, and the license status
 * reported by the monitoring service, plus clickable texts for the EULA, privacy policy and open
 * source licenses. onCreate looks up the views and wires the click handlers. onResume binds the
 * monitor service and onPause unbinds it. When the service connects and reports ready, showLicInfo
 * fills the views from the library's license info and status data. The service fields and flags
 * (monService, monBound, monReady) come from ConnActivity and are shared through it.
 */
package de.eldavik.vpn.ncpmon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.LicenseInfo;
import de.eldavik.vpn.service.ncpmonlibLicInfo;

public class LicInfoScreen extends ConnActivity
{
    /**
     * These views are looked up once in onCreate and written later by showLicInfo, so they must
     * not be used before onCreate has run.
     */
    private TextView instProduct = null;
    private TextView instProduct2 = null;
    private TextView instVersion = null;
    private TextView commitId = null;
    private TextView licLicensedVersion = null;
    private TextView licProduct = null;
    private TextView licVersion = null;
    private TextView licSerial = null;
    private TextView licType = null;
    private TextView license = null;
    private TextView privacyPolicy = null;
    private TextView osLicense = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licinfo);

        instProduct = (TextView) findViewById(R.id.txtInstProduct);
        instProduct2 = (TextView) findViewById(R.id.txtInstProduct2);
        instVersion = (TextView) findViewById(R.id.txtInstVersion);

        licLicensedVersion = (TextView) findViewById(R.id.txtLicLicensedVersion);
        licProduct = (TextView) findViewById(R.id.txtLicProduct);
        licVersion = (TextView) findViewById(R.id.txtLicVersion);
        commitId = (TextView) findViewById(R.id.txtCommitId);
        licSerial = (TextView) findViewById(R.id.txtLicSerial);
        licType = (TextView) findViewById(R.id.txtLicType);

        license = (TextView) findViewById(R.id.txtLicense);
        // On OEM builds the EULA is shown inside this screen by scrolling to the eulainfo view and
        // filling it. Other builds open the license URL from LicenseInfo instead.
        license.setOnClickListener(new TextView.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // show End User License Agreement
                if(LicenseInfo.getInstance().isOemBuild())
                {
                    ScrollView sv = (ScrollView)findViewById(R.id.licScrollView);
                    // The scroll target is the top of eulainfo as currently laid out, before
                    // showEula replaces its text.
                    sv.scrollTo(0,findViewById(R.id.eulainfo).getTop());
                    showEula();
                }else{
                    openUrl(LicenseInfo.getInstance().getLicenseUrl());
                }
            }
        });

        if(LicenseInfo.getInstance().isOemBuild())
        {
            TextView t = (TextView) findViewById(R.id.txtLicTxt3);
            t.setText(R.string.licTxtSecureConnect5);
        }

        privacyPolicy = (TextView) findViewById(R.id.txtPrivacyPolicy);
        privacyPolicy.setOnClickListener(new TextView.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                openUrl(LicenseInfo.getInstance().getPrivacyUrl());
            }
        });

        osLicense = (TextView) findViewById(R.id.txtOsLicense);
        osLicense.setOnClickListener(new TextView.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                openUrl(LicenseInfo.getInstance().getOpenSourceUrl());
            }
        });

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Binding happens on every resume and unbinding on every pause, so the license data is
        // re-read each time the screen comes back. A failed bind is only logged, and the views
        // keep their layout text.
        if(!bindMonService())
        {
            Log.v("LicInfoScreen","----------> Bind Service failed");
        }
    }

    @Override
    protected void onPause()
    {
        // Unbinding is done if either a service reference or the bound flag is still set, so a
        // half-finished connection is also released.
        if(monService != null || monBound)
        {
            unbindMonService();
        }
        super.onPause();
    }

    @Override
    protected void onNcpMonServiceConnected()
    {
        // The views are filled only when the service is ready. Otherwise monReady stays unchanged
        // and nothing is shown.
        if( monService.isReady() )
        {
            monReady = true;
            showLicInfo();
        }
    }

    private void showLicInfo()
    {
        // The license info and licState come from two separate sources: GetLicInfo and the
        // library's status data.
        ncpmonlibLicInfo licInfo = monService.monLib.GetLicInfo();
        int licState = monService.monLib.statData.licState;

        if (licInfo == null)
        {
            Log.v("LicInfoScreen", "get lic info failed");
            return;
        }

        instProduct.setText(licInfo.productName);
        if(LicenseInfo.getInstance().isEnterpriseBuild())
        {
            // Values 1 or 2 label the volume edition and 10 the enterprise edition. Any other
            // value disables the second product line instead of setting its text.
            if (licInfo.state == 1 || licInfo.state == 2)          //licType-Info (0-local 1-ENT/VOL 2-GOV)
            {
                instProduct2.setText("(Volume License Edition)");
            }
            else  if (licInfo.state == 10)
            {
                instProduct2.setText("(Enterprise Edition)");
            }else
            {
                instProduct2.setEnabled(false);
            }
        }


        if (LicenseInfo.getInstance().isOemBuild())
        {
            instVersion.setText(getString(R.string.licInfoScreenVersion) + " " + licInfo.displayVersion + " " + licInfo.versionExt);
        }else{
            // verSw encodes major*100+minor, for example 1205 gives 12 and 5, shown as "12.5". The
            // minor part is not zero-padded.
            instVersion.setText(getString(R.string.licInfoScreenVersion) + " " + licInfo.verSw/100 + "." + licInfo.verSw%100 + " " + licInfo.versionExt);
        }
        commitId.setText("Commit ID " + licInfo.scmId);

        licProduct.setText("");
        // licVersion is written only for test versions. Otherwise it keeps its layout text.
        if (licInfo.isTestVer)
        {
            // testversion
            licVersion.setText(getString(R.string.licInfoScreenVersion) + ": ---");
        }

        if (!LicenseInfo.getInstance().isOemBuild())
        {
            licSerial.setText(getString(R.string.licInfoScreenSerial) + ": " + licInfo.serNr);
        }

        if (licInfo.isTestVer)
        {
            // Zero seconds left means no usable trial. valid==2 (not started) is checked before
            // state, and unknown states fall back to "expired".
            if (licInfo.secToRun == 0)
            {
                if (licInfo.valid == 2)
                    licType.setText(getString(R.string.licInfoScreenTrialNotStarted));
                else if (licInfo.state == 0)
                    licType.setText(getString(R.string.licInfoScreenTrialExpired));
                else if (licInfo.state == 1)
                    licType.setText(getString(R.string.licInfoScreenLlsPrepared));
                else if (licInfo.state == 2)
                    licType.setText(getString(R.string.licInfoScreenLicRevoked));
                else
                    licType.setText(getString(R.string.licInfoScreenTrialExpired));
            }
            else
            {
                // Adding half a day before the integer division rounds to the nearest day. For
                // example, 129600 s (1.5 days) + 43200 = 172800, which gives 2, while 129599 s
                // gives 1.
                int testlichDays = (licInfo.secToRun + 60 * 60 * 12) / (60 * 60 * 24)/* round to nearest full day */;
                licType.setText(String.format(getString(R.string.licInfoScreenTrialValidDays), testlichDays));
            }
        }
        else
        {
            // For full versions the status data's licState decides the text: 0 means full version
            // with a suffix by license type, 1 means a validity check is needed (or "not SEM
            // bound" for type 10), and 2 means revoked. Any other value leaves licType unchanged.
            if (licState == 0)
            {
                String s = getString(R.string.licInfoScreenFullVersion);
                if (licInfo.state == 0)   // lictype - 0 = local license
                    ;
                else if (licInfo.state == 10) // lictype in license when binded with SEM Server
                    s = s + " " + getString(R.string.licInfoScreenSEM);
                else
                    s = s + " " + getString(R.string.licInfoScreenLServer);

                licType.setText(s);
            }

            if (licState == 1)
            {
                if(licInfo.state != 10)
                {
                    licType.setText(getString(R.string.licInfoScreenCheckValid));
                }else{
                    licType.setText(getString(R.string.licInfoScreenNotSemBind));
                }
            }
            if (licState == 2)
            {
                licType.setText(getString(R.string.licInfoScreenLicRevoked));
            }
        }
    }

    private void showEula()
    {
        TextView licinfo = (TextView) findViewById(R.id.eulainfo);
        // If no license text is returned, the view keeps its current content.
        String data = readLicenseText();
        if (data != null)
        {
            licinfo.setText(data);
        }
    }

    private void openUrl( String url)
    {
        Uri uri = Uri.parse(url);
        Intent openurl = new Intent(Intent.ACTION_VIEW,uri);
        // The intent is started only if some activity can handle it, so a click with no matching
        // browser does nothing instead of throwing ActivityNotFoundException.
        if (openurl.resolveActivity(getPackageManager()) != null)
        {
            startActivity(openurl);
        }
    }

}
