/*
 * Lets the user pick groups of app files to delete from internal storage: CA certificates,
 * certificates, log files, the configuration file, a debug file and a client config file. The
 * debug and client-config checkboxes are hidden when their file does not exist. On Delete, each
 * checked group is removed and the activity finishes.
 */
package de.eldavik.vpn.ncpmon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.VpnUtils;

import java.io.File;

/**
 * Activity to allow manual removing of files from the application scoped
 * internal storage
 */
public class ManageSpaceActivity extends Activity
{
    private Button deleteButton = null;
    private CheckBox caCertsCheck = null;
    private CheckBox certsCheck = null;
    private CheckBox logFilesCheck = null;
    private CheckBox configurationCheck = null;
    private CheckBox debugFileCheck = null;
    private CheckBox ncpclntFileCheck = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.managespace);

        caCertsCheck = (CheckBox) findViewById(R.id.manageSpaceChkCaCerts);
        certsCheck = (CheckBox) findViewById(R.id.manageSpaceChkCerts);
        logFilesCheck = (CheckBox) findViewById(R.id.manageSpaceChkLogfiles);
        configurationCheck = (CheckBox) findViewById(R.id.manageSpaceChkConfiguration);
        debugFileCheck = (CheckBox) findViewById(R.id.manageSpaceChkDebugFile);
        ncpclntFileCheck = (CheckBox) findViewById(R.id.manageSpaceChkNcpclntFile);

        // check if source file present
        boolean debugEnabled = VpnUtils.fileExists(this.getFilesDir().getAbsolutePath() + "/ncpdebug");
        // The check is reached only when the file is absent, so the ternary always yields GONE
        // here; with the file present the checkbox keeps its layout visibility.
        if (debugEnabled == false)
        {
            debugFileCheck.setVisibility(debugEnabled ? View.VISIBLE : View.GONE);
        }

        boolean ncpclntEnabled = VpnUtils.fileExists(this.getFilesDir().getAbsolutePath() + "/ncpclnt.conf");
        if (ncpclntEnabled == false)
        {
            ncpclntFileCheck.setVisibility(ncpclntEnabled ? View.VISIBLE : View.GONE);
        }

        deleteButton = (Button) findViewById(R.id.manageSpaceBtnDelete);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Paths are built from getFilesDir each time, the same base used for the existence
                // checks in onCreate.
                String internalStorageDir = getFilesDir().getAbsolutePath();
                if (caCertsCheck.isChecked() == true)
                {
                    File caCertsDirFile = new File(internalStorageDir + "/cacerts");
                    // listFiles returns null when the directory is missing or unreadable, so the
                    // null check skips deletion in that case.
                    File[] files = caCertsDirFile.listFiles();
                    if (files != null)
                    {
                        // Only direct entries are deleted one by one; the directory itself stays.
                        for (File file : files)
                        {
                            VpnUtils.deleteFile(file.getAbsolutePath());
                        }
                    }
                }
                if (certsCheck.isChecked() == true)
                {
                    File certsDirFile = new File(internalStorageDir + "/certs");
                    File[] files = certsDirFile.listFiles();
                    if (files != null)
                    {
                        for (File file : files)
                        {
                            VpnUtils.deleteFile(file.getAbsolutePath());
                        }
                    }
                }
                if (logFilesCheck.isChecked() == true)
                {
                    File logDirFile = new File(internalStorageDir + "/logs");
                    File[] files = logDirFile.listFiles();
                    if (files != null)
                    {
                        for (File file : files)
                        {
                            VpnUtils.deleteFile(file.getAbsolutePath());
                        }
                    }
                }
                if (configurationCheck.isChecked() == true)
                {

                    // The configuration group is a single file, not a directory.
                    VpnUtils.deleteFile(internalStorageDir + "/ncpphone.cfg");
                }
                if (debugFileCheck.isChecked() == true)
                {
                    VpnUtils.deleteFile(internalStorageDir + "/ncpdebug");
                }
                if (ncpclntFileCheck.isChecked() == true)
                {
                    VpnUtils.deleteFile(internalStorageDir + "/ncpclnt.conf");
                }
                // Finishes after all checked deletions, even when nothing was checked.
                finish();
            }
        });
    }
}
