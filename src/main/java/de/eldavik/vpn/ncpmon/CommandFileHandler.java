/*
 * Acts on marker files on external storage to switch expert mode, turn full tracing on or off, and
 * import or export the database. processCommandFiles stores the caller's context for the toasts
 * the private helpers show. It then checks that storage is available and that write permission is
 * granted. After that it runs the helpers in a fixed order: expert mode, trace disable, database
 * import, trace enable, and finally export if requested. The expert-mode and trace markers sit
 * under the named folder on the external storage root, while the import file and export marker
 * live in the app's own external files folder.
 */
package de.eldavik.vpn.ncpmon;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import de.eldavik.vpn.service.VpnUtils;

public class CommandFileHandler {
    /**
     * Names the folder under the external storage root that holds the expert-mode and trace marker
     * files; being static, it holds whatever the latest constructor call set, shared by every
     * instance.
     */
    private static String folderName = "NCP";
    private Context context = null;
    /**
     * Last observed expert-mode state, kept between calls so updateExpertMode can tell a switch
     * from a repeat.
     */
    private boolean expertMode = false;

    public CommandFileHandler(String folderName) {
        this.folderName = folderName;
    }

    /** Processes the command files found in the app folder on external storage */
    public boolean processCommandFiles(Context context) {
        // Kept for the helpers, which need it to show toasts; it is set back to null only on the
        // successful path at the end.
        this.context = context;
        if (!VpnUtils.isExternalStorageAvailable()) {
            Log.w("Acme Command file", "Removal Storage not available");
            return false;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            String folderPath = Environment.getExternalStorageDirectory().getPath();
            String ncpAppDir = folderPath + "/" + folderName;
            // The database is imported from and exported on request of files in the app's own
            // folder on external storage, which other apps cannot write.
            String commandDir = context.getExternalFilesDir(null).getPath();
            String exportPath = folderPath + "/" + VpnUtils.exportDir;

            // Disable runs before enable, so if both markers are present the existing trace target
            // is deleted first and then recreated from the fulltrace file.
            updateExpertMode(ncpAppDir);
            disableFulltrace(ncpAppDir);
            importDatabase(commandDir);
            enableFulltrace(ncpAppDir);

            // Writability is checked only before the export, so the import and trace changes above
            // still run on read-only storage.
            if (!VpnUtils.isExternalStorageWritable()) {
                Log.w("Acme Command file", "Removal Storage not writeable");
                return false;
            }
            // The export marker is deleted after the export attempt whether or not the copy
            // succeeded, so one marker triggers one export.
            String exportDBFile = commandDir + "/export_ncpdb";
            if (VpnUtils.fileExists(exportDBFile)) {
                exportDatabase(exportPath);
                VpnUtils.deleteFile(exportDBFile);
            }
        } else {
            Log.w("Acme Command file", "Permission not available to access the removal storage");
            Toast.makeText(context, "Permission not available to access the removal storage", Toast.LENGTH_LONG).show();
            return false;
        }
        this.context = null;
        return true;
    }

    /**
     * Returns true when the expert_mode marker exists. Example: if the marker is present and
     * expertMode is false, the enabled toast shows and the flag is set; a second call with the
     * marker still present shows nothing.
     */
    private boolean updateExpertMode(String folderPath) {
        if (VpnUtils.fileExists(folderPath + "/expert_mode")) {
            // we just put out the message if we switch the mode, not every
            // time a runtime starts
            if (!expertMode)
                Toast.makeText(context, "expert mode enabled", Toast.LENGTH_LONG).show();
            expertMode = true;
        } else {
            if (expertMode)
                Toast.makeText(context, "expert mode disabled", Toast.LENGTH_LONG).show();
            expertMode = false;
        }
        return expertMode;
    }

    public boolean isExpertMode() {
        return expertMode;
    }

    /**
     * Copies ncp.db from the given folder over the app database; the source is deleted and the
     * toast shown only when the copy succeeds, while the return value only reports whether the
     * file was found.
     */
    private boolean importDatabase(String importPath) {
        if (VpnUtils.fileExists(importPath + "/ncp.db")) {
            if (VpnUtils.copyFile(importPath + "/ncp.db", VpnUtils.dbFile, false)) {
                VpnUtils.deleteFile(importPath + "/ncp.db");
                Toast.makeText(context, "ncp.db imported successfully, please restart VPN service", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return false;
    }

    private void exportDatabase(String exportPath) {
        if (VpnUtils.copyFile(VpnUtils.dbFile, exportPath + "/ncp.db", false))
            Toast.makeText(context, "ncp.db exported successfully", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true whenever the fulltrace marker exists, even if the copy fails; the marker is
     * removed only after a successful copy, so a failed copy is tried again on the next call.
     */
    private boolean enableFulltrace(String ncpAppDir) {
        String enableFulltraceFile = ncpAppDir + "/fulltrace";

        if (VpnUtils.fileExists(enableFulltraceFile)) {
            if (VpnUtils.copyFile(enableFulltraceFile, VpnUtils.fullTraceDir, false)) {
                VpnUtils.deleteFile(enableFulltraceFile);
                Toast.makeText(context, "fulltrace enabled, please restart VPN service", Toast.LENGTH_LONG).show();
            }
            return true;
        }

        return false;
    }

    /**
     * Deletes the trace target and then the del_fulltrace marker itself, so one request is acted
     * on once.
     */
    private void disableFulltrace(String ncpAppDir) {
        String disableFulltraceFile = ncpAppDir + "/del_fulltrace";

        if (VpnUtils.fileExists(disableFulltraceFile)) {
            VpnUtils.deleteFile(VpnUtils.fullTraceDir);
            VpnUtils.deleteFile(disableFulltraceFile);
            Toast.makeText(context, "fulltrace disabled, please restart VPN service", Toast.LENGTH_LONG).show();
        }
    }
}
