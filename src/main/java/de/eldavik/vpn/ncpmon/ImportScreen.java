/*
 * Runs the import, export and clear screens of the VPN app as preference fragments inside one
 * activity. The activity binds the monitor service on every resume. On the first connection it
 * adds the main screen. The import, export and clear fragments each register themselves in
 * currentFragment, and that is how onBackPressed knows which action to run. Leaving one of those
 * screens with back is what commits it: files are copied or deleted, and for imports the service
 * library is asked to reload the data. ClearPrefFragment's listener stores its log-clearing choice
 * in the activity-wide clearLogs flag, and clearSelectedData reads it.
 */
package de.eldavik.vpn.ncpmon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.LicenseInfo;
import de.eldavik.vpn.service.VpnUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Relies on monService, monBound, monReady, bindMonService and unbindMonService from ConnActivity;
 * the fragments reach these through getActivity().
 */
public class ImportScreen extends ConnActivity
{
	final private String logTag = "Vpn Import";

	/**
	 * Sub-screens set this in their onCreate (ClearPrefFragment sets it in buildScreen);
	 * onBackPressed uses it to pick which commit method to run, then sets it back to null.
	 */
	PreferenceFragmentCompat currentFragment = null;

	/**
	 * Written by ClearPrefFragment's ClearLogsListener and read and reset by clearSelectedData, so
	 * the choice survives on the activity rather than in the fragment.
	 */
	Boolean clearLogs = false;
	/**
	 * Guards against adding the main fragment twice, because onNcpMonServiceConnected runs again
	 * after every bind.
	 */
	Boolean mainFragmentPresent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Die Variable savedInstanceState enthält die Daten, die bei der
		// Initialisierung der Activity Instanz übergeben wurden.
		if (savedInstanceState != null) {
			// A non-null bundle means the activity is being recreated and the fragment manager
			// restores its fragments itself, so marking the main screen present keeps
			// onNcpMonServiceConnected from adding a second copy.
			mainFragmentPresent = true;
		}
	}


	/**
	 * Binding happens on each resume and onPause unbinds, so the service callback below fires once
	 * per visible period and not once per activity.
	 */
	@Override
	protected void onResume()
	{
		if( !bindMonService() ) {
			Log.e( logTag, "Bind Service failed");
		}

		super.onResume();
	}

	@Override
	protected void onNcpMonServiceConnected( )
	{
		// monReady is one of the three conditions importSelected checks before it asks the service
		// library to reload imported data.
		if( monService.isReady() ) {
			monReady = true;
		}
		else {
			Log.v(logTag, "Library not initialized");
		}

		if (!mainFragmentPresent) {
			// During initial setup, plug in the details fragment.
			PreferenceFragmentCompat mainFragment = new ImpExpMainScreenFragment();
			// The main screen is committed without addToBackStack, so while it alone is shown the
			// back stack count is zero and onBackPressed finishes the activity.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mainFragment)
					  .commit();
			// The service connects again on every resume; the main screen is added only once.
			mainFragmentPresent = true;
		}
	}

	@Override
	protected void onPause()
	{
		if (monService != null && monBound == true) {
			unbindMonService();
		}

		super.onPause();
	}


	/**
	 * Back commits the visible sub-screen: the import runs applyImport, the export runs
	 * exportSelected, and the clear screen runs clearSelectedData, each before its back stack
	 * entry is popped. No other action commits these screens.
	 */
	@Override
	public void onBackPressed() {

		if (currentFragment instanceof ImportScreenPrefFragment) {
			((ImportScreenPrefFragment) currentFragment).applyImport();
			getSupportFragmentManager().popBackStack();
			currentFragment = null;
		}
		else if (currentFragment instanceof ExportScreenPrefFragment) {
			((ExportScreenPrefFragment) currentFragment).exportSelected();
			getSupportFragmentManager().popBackStack();
			currentFragment = null;
		}
		else if (currentFragment instanceof ClearPrefFragment) {
			((ClearPrefFragment) currentFragment).clearSelectedData();
			getSupportFragmentManager().popBackStack();
			currentFragment = null;
		}

		// Clear Fragments when they are displayed the last time
		if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
			getSupportFragmentManager().popBackStack();
		}

		// popBackStack is asynchronous, so the counts read here still include entries whose pop is
		// only queued. The activity finishes only when the stack was already empty, which is the
		// case on the main screen.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			this.finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Each fragment calls this from onResume, so the action bar title follows whichever screen is
	 * in front, including after a pop back to the main screen.
	 */
	public void setScreenTitle( String title ) {
		getSupportActionBar().setTitle( title );
	}

	/**
	 * Shows the entries defined in the importscreen_preference_fragment resource and sets the
	 * title when it resumes.
	 */
	public static class ImpExpMainScreenFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.importscreen_preference_fragment, rootKey);
		}

		@Override
		public void onResume() {
			super.onResume();
			((ImportScreen)getActivity()).setScreenTitle("Import/Export Data");
		}

	}

	/**
	 * Lists the importable files found in importDir, grouped by kind. Configuration files,
	 * certificates and license files appear as checkboxes and are copied when back is pressed.
	 * Profile files open CfgImportWizard straight away, one file per click.
	 */
	public static class ImportScreenPrefFragment extends PreferenceFragmentCompat
	{
		/**
		 * External storage root plus VpnUtils.importDir. ImportDirChangeListener can replace it
		 * with any folder picked in expert mode; buildScreen and every copy source path read it.
		 */
		private String importDir;
		private PreferenceCategory configCategory;
		/**
		 * processCommandFiles runs on it before each screen build, and isExpertMode decides
		 * whether the directory picker is shown.
		 */
		private CommandFileHandler importHelper = new CommandFileHandler(VpnUtils.baseDirName);

		private PreferenceCategory userCertCategory = null;
		private PreferenceCategory caCertCategory = null;
		private PreferenceCategory licenseCategory = null;

		/**
		 * Created in buildScreen. The click listener reads it when a profile is opened, and
		 * importSelected reads it on back, so the switch state at each of those moments applies.
		 */
		private SwitchPreference deleteAfterImportPref = null;

		/**
		 * Matches the check in onActivityResult; a wizard result with any other request code is
		 * ignored.
		 */
		private final int importRequestCode = 1;
		private final String logTag = "Vpn Import";

		private Preference.OnPreferenceClickListener fileClickListener = null;
		/**
		 * Paths of profiles the wizard reported as imported. If the delete switch is on,
		 * importSelected removes these files.
		 */
		private ArrayList<String> importedFiles = new ArrayList<String>();

		/**
		 * Passed to requestPermissions and checked in onRequestPermissionsResult, so that only
		 * this fragment's own request rebuilds the screen.
		 */
		protected final int permissionRequestCode = 126;


		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferenceScreen(buildScreen());
		}

		@Override
		public void onResume() {
			super.onResume();
			((ImportScreen)getActivity()).setScreenTitle("Import Data");
		}

		/**
		 * The wizard returns its extras with "FileName" (the path it was given) and "Result". Only
		 * Result 1 records the file for later deletion. A cancelled wizard with no data intent
		 * changes nothing.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == importRequestCode) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					String fileName = (String) bundle.get("FileName");
					Integer result = (Integer) bundle.get("Result");

					if (result == 1) {
						if (importedFiles != null)
							importedFiles.add(fileName);
					}
				}
			}
		}


		/**
		 * Everything buildScreen reads is set up before super.onCreate: importDir, the command
		 * file processing and fileClickListener. PreferenceFragmentCompat calls
		 * onCreatePreferences from its own onCreate, so moving super.onCreate earlier would build
		 * the screen with a null importDir and no click listener.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			((ImportScreen)getActivity()).currentFragment = this;
		
			// Check if removal storage is available and mounted
			if (!VpnUtils.isExternalStorageAvailable())
			{
				Toast.makeText(getContext(), "removal storage is not available", Toast.LENGTH_SHORT).show();
			}
			
			// The path needs no permission. Without the permission it is requested, and the screen is
			// built again once it is granted.
			String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
			// get path removal storage or inform user 
			int result = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (result != PackageManager.PERMISSION_GRANTED) 
			{
				// first part of requesting permission; the result comes to this fragment
				requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
        		        permissionRequestCode);
			}
		
	
			// The folder is created whether or not permission was granted. Without the permission
			// the list starts empty, and onRequestPermissionsResult creates the folder again and
			// rebuilds.
			importDir = externalStoragePath + "/" + VpnUtils.importDir;
			File importPath = new File( importDir );
			importPath.mkdirs();

			importHelper.processCommandFiles( getContext() );
	
			fileClickListener = new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
	
					Bundle b = new Bundle();
					// buildScreen stores each profile's absolute path as its summary, so the
					// wizard receives the full path and not just the name shown as the title.
					b.putString("ImportFileName", preference.getSummary().toString());
					b.putBoolean("ImportFileDelete", deleteAfterImportPref.isChecked());
	
					Intent importIntent = new Intent(getActivity().getApplicationContext(),
							CfgImportWizard.class);
	
					importIntent.putExtras(b);
					startActivityForResult(importIntent, importRequestCode);
	
					return true;
				}
			};
	
			super.onCreate(savedInstanceState);
		}


		/**
		 * Builds a fresh screen from the current importDir each time it runs. It is called on
		 * create, after the permission is granted and after a directory change. Checkbox titles
		 * are exact file names, and importSelected later matches against these titles, so a title
		 * must not be changed into a display label.
		 */
		private PreferenceScreen buildScreen() {
			// Build Import Screen
			PreferenceScreen importScreen = getPreferenceManager().createPreferenceScreen(getContext());

			// Show current import directory
			EditTextPreference importDirInfo = new EditTextPreference(getContext());
			importDirInfo.setTitle(R.string.importImportDir);
			// The summary must be set before colorPreferenceText, which reads both the title and
			// the summary and recolours them.
			importDirInfo.setSummary(importDir);
			importDirInfo.setKey("ImportPath");
			colorPreferenceText(importDirInfo, Color.RED);
			// Disabled so that it acts only as a read-only display of the active folder.
			importDirInfo.setEnabled(false);
			importScreen.addPreference(importDirInfo);

			// additional import directories , if present
			if (importHelper.isExpertMode())
			{
				ListPreference importDirListPref = new ListPreference(getContext());
				importDirListPref.setOnPreferenceChangeListener( new ImportDirChangeListener() );
				importDirListPref.setTitle("Import Directory");
				importDirListPref.setKey("IMPORTDIRECTORY");
				importDirListPref.setDialogTitle("Choose Import Directory");
				importDirListPref.setSummary( importDir );
				// The current folder is passed as the listing base, so the picker offers its
				// parent and its visible subfolders.
				populateDirList(importDirListPref.getSummary().toString(), importDirListPref);
				importScreen.addPreference(importDirListPref);
			}

			// Build category for configuration files (independent of licence)
			configCategory = new PreferenceCategory(getContext());
			configCategory.setTitle(R.string.importScreenConfiguration);
			importScreen.addPreference(configCategory);
		
			// An entry appears only for a file that exists, so an empty import folder leaves the
			// configuration category with just its title.
			if (VpnUtils.fileExists(importDir + "/ncpphone.cfg")) {
				CheckBoxPreference configPref = new CheckBoxPreference(getContext());
				configPref.setTitle("ncpphone.cfg");
				// The entry is disabled when bit 0x10 of versionMinor is set and spareFlag is
				// false. For example, versionMinor 0x13 gives 0x13 & 0x10 = 0x10 > 0, so the
				// checkbox is disabled; 0x0F gives 0, so it stays enabled.
				if ( (LicenseInfo.getInstance().versionMinor & 0x10) > 0
						&& !LicenseInfo.getInstance().spareFlag )
					configPref.setEnabled(false);

				configCategory.addPreference(configPref);
			}

			if (VpnUtils.fileExists(importDir + "/ncpphone.cnf")) {
				CheckBoxPreference configPref = new CheckBoxPreference(getContext());
				configPref.setTitle("ncpphone.cnf");
				if ( (LicenseInfo.getInstance().versionMinor & 0x10) > 0
						&& !LicenseInfo.getInstance().spareFlag )
					configPref.setEnabled(false);

				configCategory.addPreference(configPref);
			}

			if (VpnUtils.fileExists(importDir + "/ncppki.conf")) {
				CheckBoxPreference configPref = new CheckBoxPreference(getContext());
				configPref.setTitle("ncppki.conf");
		
				configCategory.addPreference(configPref);
			}

			if (VpnUtils.fileExists(importDir + "/ncpclnt.conf")) {
				CheckBoxPreference configPref = new CheckBoxPreference(getContext());
				configPref.setTitle("ncpclnt.conf");
		
				configCategory.addPreference(configPref);
			}

			if (VpnUtils.fileExists(importDir + "/ncpdebug")) {
				CheckBoxPreference configPref = new CheckBoxPreference(getContext());
				configPref.setTitle("ncpdebug");
		
				configCategory.addPreference(configPref);
			}

			// build list of vpn profiles
			File dir = new File(importDir);
			// Profiles are plain Preferences, not checkboxes, so importSelected's instanceof test
			// skips them. They are imported only through the wizard, when they are clicked.
			File[] files = dir.listFiles(new VpnUtils.ProfileFileFilter());
			if (files != null) {

				for (File file : files) {

					Preference profilePref = new Preference(getContext());
					profilePref.setTitle(file.getName());
					profilePref.setSummary(file.getAbsolutePath());
					profilePref.setOnPreferenceClickListener(fileClickListener);
					if ( (LicenseInfo.getInstance().versionMinor & 0x10) > 0
							&& !LicenseInfo.getInstance().spareFlag )
						profilePref.setEnabled(false);

					configCategory.addPreference(profilePref);
				}
			}
		
			// Each of the following categories exists only under its license condition.
			// importSelected and importCategory test the same condition again before touching the
			// category, because otherwise it is null.
			if (LicenseInfo.getInstance().isLicensed()) {
				userCertCategory = new PreferenceCategory(getContext());
				userCertCategory.setTitle(R.string.importScreenUserCerts);
				importScreen.addPreference(userCertCategory);

				files = dir.listFiles(new VpnUtils.P12FileFilter());
				if (files != null) {
					for (File file : files) {
						CheckBoxPreference certPref = new CheckBoxPreference(getContext());
						certPref.setTitle(file.getName());
						userCertCategory.addPreference(certPref);
					}
				}
			}
		
			if (LicenseInfo.getInstance().hasPremiumFeatures()) {
				caCertCategory = new PreferenceCategory(getContext());
				caCertCategory.setTitle(R.string.importScreenCACerts);
				importScreen.addPreference(caCertCategory);

				files = dir.listFiles(new VpnUtils.CertFileFilter());
				if (files != null) {
					for (File file : files) {
						CheckBoxPreference certPref = new CheckBoxPreference(getContext());
						certPref.setTitle(file.getName());
						caCertCategory.addPreference(certPref);
					}
				}
			}

			// The license category, and the broadcast sent for it in importLicenseFiles, are only
			// offered on enterprise builds that are not OEM builds.
			if (LicenseInfo.getInstance().isEnterpriseBuild() && !LicenseInfo.getInstance().isOemBuild()) {
				licenseCategory = new PreferenceCategory(getContext());
				licenseCategory.setTitle(R.string.importScreenLicFile);
				importScreen.addPreference(licenseCategory);

				files = dir.listFiles(new VpnUtils.LlslicFileFilter());
				if (files != null) {
					for (File file : files) {
						CheckBoxPreference licensePref = new CheckBoxPreference(getContext());
						licensePref.setTitle((CharSequence) file.getName());
						licenseCategory.addPreference(licensePref);
					}
				}
			}
		
			// add delete option
			deleteAfterImportPref = new SwitchPreference(getContext());
			// Starts off every time the screen is rebuilt, so changing the directory resets the
			// choice.
			deleteAfterImportPref.setTitle(R.string.importDeleteAfterImport);
			deleteAfterImportPref.setChecked(false);
			importScreen.addPreference(deleteAfterImportPref);

			// The category is removed after it was filled. configCategory itself still exists, so
			// importSelected can iterate it without a null check.
			if (LicenseInfo.getInstance().hidesConfigImport()) {
				importScreen.removePreference(configCategory);
				importScreen.removePreference(importDirInfo);
			}

			return importScreen;
		}

		
		/**
		 * An empty grantResults array, as happens when the request is interrupted, leaves the
		 * screen as it is. Only a grant rebuilds the screen with the now readable folder.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			if (requestCode == permissionRequestCode)
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
				{
					// A true rationale result means the user denied once without choosing never
					// ask again, so the dialog's OK simply repeats the request with the same code.
					if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{ 
						// user denied the permission:
						// explain why it is needed and ask again
					
						final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage(R.string.mainRequestPermissionErrmsg1);	
						builder.setTitle(R.string.mainRequestPermissionErrTitle);	
					
					
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{	
								requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
    										permissionRequestCode);
							}
						});
		
						 // Create and show the AlertDialog
						builder.create();
						builder.show();
					}
					else 
					{
						// user selected never ask again:
						// show a dialog that explains, that the app cannot work without permission
						showDialog( getString(R.string.mainRequestPermissionErrBoxTitle), getString(R.string.mainRequestPermissionErrBoxmsg), new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i) 
							{
								if( ((ImportScreen)getActivity()).monService != null ||
									((ImportScreen)getActivity()).monBound == true)
								{
									((ImportScreen)getActivity()).monService.disconnect();
									((ImportScreen)getActivity()).monService.monLib.ResetPin();
									((ImportScreen)getActivity()).monService.resetMonitor();
								}	
								getActivity().finish();
							}
						});	
					}					
				}
				else if (grantResults.length > 0)
				{
					// granted: the folder is made, the command files read and the screen built again
					new File( importDir ).mkdirs();
					importHelper.processCommandFiles( getContext() );
					setPreferenceScreen(buildScreen());
				}
			}
		}	

		
		/**
		 * A one-button dialog whose OK runs the given listener; the permanent-denial branch uses
		 * it to shut the service down and close the activity.
		 */
		protected void showDialog(String title, String message, DialogInterface.OnClickListener listener) 
		{
			new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", listener)
				.create()
				.show();
		}
	
	
		/**
		 * Called by ImportScreen.onBackPressed; the boolean from importSelected is not used here.
		 */
		public void applyImport() {
				importSelected();	
		}
	
		/**
		 * First copies the checked configuration files, deletes the profiles the wizard imported,
		 * and copies certificates and license files. Then, if the service is bound and ready, it
		 * asks the library to reload each kind of data that changed. It returns false only when
		 * the reload is skipped; the file copies have been done by then.
		 */
		private boolean importSelected() {
		
			/*
			 * Import Konfig Dateien
			 */
			boolean phonebookImported = false;
			boolean configImported = false;
			
			boolean delete = deleteAfterImportPref.isChecked();

			// Only CheckBoxPreference entries are handled; profile entries in the same category
			// are skipped.
			for (int index = 0; index < configCategory.getPreferenceCount(); index++) {
				
				Preference configPref = configCategory.getPreference(index);
			
				if (configPref instanceof CheckBoxPreference) {
					
					CheckBoxPreference checkConfig = (CheckBoxPreference)configPref;
						
					if (checkConfig.isChecked()) {
					
						// Each checked name is tried against all five known names, and only the
						// matching call copies. For example, "ncpphone.cnf" copies only to
						// VpnUtils.configFileCnf, so configImported becomes true and the others
						// stay false.
						String fileName = checkConfig.getTitle().toString();

						// import externe Konfig Datei
						phonebookImported |= importSingleFile(fileName, "ncpphone.cfg", VpnUtils.configFile, delete );
						configImported |= importSingleFile(fileName, "ncpphone.cnf", VpnUtils.configFileCnf, delete );
						importSingleFile(fileName, "ncppki.conf", VpnUtils.pkiConfFile, delete);
						importSingleFile(fileName, "ncpclnt.conf", VpnUtils.clientConfFile, delete);
						
						// A debug file is copied to VpnUtils.debugDir, and afterwards the license
						// debug flag is refreshed.
						boolean debugImported = importSingleFile(fileName, "ncpdebug", VpnUtils.debugDir, delete );

						if ( debugImported )
							LicenseInfo.getInstance().refreshDebugFlag();
					}
				}
			}
			
			// Vpn Profile: importierte Dateien löschen
			if( importedFiles != null )
			{
				String importedFileName;
			
				// These deletions are independent of the checkboxes; they cover profiles already
				// imported through the wizard during this visit.
				if( delete )
				{
					Iterator<String> iterator = importedFiles.iterator();
					while( iterator.hasNext() )
					{ 
						importedFileName = iterator.next();
						boolean res = VpnUtils.deleteFile( importedFileName );
						
						if( res == true )
							Log.v(logTag, "Deleted file: " + importedFileName);
						else
							Log.v(logTag, "Delete file: " + importedFileName + " failed");
					}
				}
			}
			
			
			// Import default user certs, if available
			boolean userCertImported = false;
			if (LicenseInfo.getInstance().isLicensed()) {
				userCertImported = importCategory(userCertCategory, VpnUtils.certDir, delete);
			}
		
			// Import default ca certs, if available
			boolean caCertImported = false;
			if (LicenseInfo.getInstance().hasPremiumFeatures()) {
				caCertImported = importCategory(caCertCategory, VpnUtils.caCertDir, delete );
			}

			// Copy license file(s) and force refresh of license file
			// (if enterprise build)
			if (LicenseInfo.getInstance().isEnterpriseBuild() && !LicenseInfo.getInstance().isOemBuild()) {
				importLicenseFiles(licenseCategory, VpnUtils.filesDir, delete );
			}
			
			// The copied files stay in place if the library is not available, but the reload calls
			// below need monService, a bound connection and a ready library.
			if( ((ImportScreen)getActivity()).monService == null || ((ImportScreen)getActivity()).monBound == false
					|| ((ImportScreen)getActivity()).monReady == false ) {
				Log.v(logTag, "Library not initialized -> can't read new data");
				return false;
			}
				 			 			
			// Phonebook, Konfiguration für monlib neu laden

			if (phonebookImported) {
				((ImportScreen)getActivity()).monService.monLib.ReloadPhonebook();
			}

			// Only the kinds of data that were imported are reloaded: the phonebook, the cnf file,
			// or certificates through CheckRenewCert.
			if ( configImported ) {
				((ImportScreen)getActivity()).monService.monLib.CheckAndReadCnfFile();
			}
		
			if (userCertImported || caCertImported) {
				((ImportScreen)getActivity()).monService.monLib.CheckRenewCert();
			}
			
			// Artefakte von Ur Konfig löschen
			if ( phonebookImported || configImported )
				LicenseInfo.getInstance().spareFlag = false;
			
			return true;
		}

		
		/**
		 * Copies each checked file from importDir into destDir under the same name. It returns
		 * true if at least one copy succeeded, so one failed file does not hide others that
		 * worked.
		 */
		private boolean importCategory(PreferenceCategory category, String destDir, boolean deleteFile )
		{
		
			CheckBoxPreference certPref = null;
			String fileName;
			boolean result = false;
			
			for ( int index = 0; index < category.getPreferenceCount(); index++) {
					
				// The cast assumes the category holds only checkboxes, which buildScreen ensures
				// for the certificate categories.
				certPref = (CheckBoxPreference) category.getPreference(index);
				
				if (certPref == null)
					break;
				
				if (certPref.isChecked()) {
					fileName = certPref.getTitle().toString();
					
					// True if any selected file copied. The toast and the delete follow only a
					// successful copy.
					boolean copied = VpnUtils.copyFile(importDir + "/" + fileName,
									destDir + "/" + fileName, false );
					result |= copied;
					
					if( copied )
						Toast.makeText(getContext(), fileName + " imported", Toast.LENGTH_SHORT).show();

					if( deleteFile == true && copied )
						VpnUtils.deleteFile(importDir + "/" + fileName );	
				}
			}
			
			return result;
		
		}
	
		/**
		 * Copies checked license files like importCategory. It also sends a check broadcast
		 * carrying the destination path for each checked file, so the service can verify the new
		 * file.
		 */
		private boolean importLicenseFiles(PreferenceCategory category, String destDir, boolean deleteFile )
		{
		
			CheckBoxPreference certPref = null;
			String fileName;
			Intent rsuCheckIntent = null;
			boolean result = false;
			
			for ( int index = 0; index < category.getPreferenceCount(); index++) {
					
				certPref = (CheckBoxPreference) category.getPreference(index);
				
				if (certPref == null)
					break;
				
				if (certPref.isChecked()) {
					fileName = certPref.getTitle().toString();
					
					result |= VpnUtils.copyFile(importDir + "/" + fileName,
									destDir + "/" + fileName, false );
					
					// Here the toast and the optional delete do not depend on whether copyFile
					// succeeded.
					Toast.makeText(getContext(), fileName + " imported", Toast.LENGTH_SHORT).show();

					if( deleteFile == true )
						VpnUtils.deleteFile(importDir + "/" + fileName );	

					// Start file check
					rsuCheckIntent = new Intent();
					rsuCheckIntent.setAction("de.eldavik.vpn.monservice.custom.intent.action.RSUCHECKLLSFILE");
					rsuCheckIntent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.FILENAME", destDir + "/" + fileName );
					// Restricting the broadcast to the app's own package means only receivers
					// inside this app get the check request.
					rsuCheckIntent.setPackage( getContext().getPackageName() );
					getContext().sendBroadcast(rsuCheckIntent);
				}
			}
			
			return result;
		
		}
	
		/**
		 * Copies externFileName from importDir to destFileName only when fileName equals it
		 * exactly; any other name returns false without touching a file. For example, ("ncpdebug",
		 * "ncpphone.cfg", ...) returns false.
		 */
		private boolean importSingleFile(String fileName, String externFileName,
							String destFileName, boolean deleteFile )
		{
			
			boolean result = false;
			
			if (fileName.equals( externFileName )) {
				result = VpnUtils.copyFile(importDir + "/" + externFileName, destFileName, false );
				
				if( result )
					Toast.makeText(getContext(), externFileName + " imported", Toast.LENGTH_SHORT).show();
				
				// The source is deleted only once it was copied.
				if( deleteFile == true && result )
					VpnUtils.deleteFile(importDir + "/" + externFileName );
			} 

			return result;
		}
		
		
		/**
		 * Replaces the title and summary with plain-text copies spanned fully in the given colour.
		 * Both must already be set, because their lengths set the span range.
		 */
		private void colorPreferenceText(EditTextPreference pref, int color){
			CharSequence currentTitle = pref.getTitle();
			CharSequence currentSummary = pref.getSummary();
		
			// toString drops any existing spans, so a repeated call does not stack colour spans.
			String titleWithoutColorSpan = currentTitle.subSequence( 0, currentTitle.length()).toString();
		
			Spannable spanableTitleWithColor = new SpannableString(titleWithoutColorSpan);
			spanableTitleWithColor.setSpan(new ForegroundColorSpan(color), 0, spanableTitleWithColor.length(), 0);
		
			pref.setTitle(spanableTitleWithColor);
			
			String summaryWithoutColorSpan = currentSummary.subSequence( 0,  currentSummary.length()).toString();
			
			Spannable spanableSummaryWithColor = new SpannableString( summaryWithoutColorSpan );
			spanableSummaryWithColor.setSpan( new ForegroundColorSpan(color), 0, spanableSummaryWithColor.length() , 0 );
			
			pref.setSummary( spanableSummaryWithColor );
			
		}
		
		/**
		 * Fills the picker from one directory level. The entries are display names and the values
		 * are full paths, and ImportDirChangeListener receives the value.
		 */
		private void populateDirList( String directory , ListPreference importDirListPref ) {
		List<CharSequence> dirList = new ArrayList<CharSequence>();
    	List<CharSequence> dirListValues = new ArrayList<CharSequence>();
    	
		File destDir = new File( directory );
    	
    	File[] contents = destDir.listFiles();
    	
    	// Offered only when a parent exists; for "/" getParent is null, so no "<up>" entry is
    	// added.
    	if( destDir.getParent() != null )
    	{
    		dirList.add( "<up>" );
    		dirListValues.add( destDir.getParent() );
    	}
    
    	// A folder that cannot be listed offers only "<up>".
    	for( int i = 0; contents != null && i < contents.length; i++ ) 
    	{
    		// Hidden folders (names starting with ".") and plain files are left out.
    		if( contents[i].isDirectory() && !contents[i].getName().startsWith( "." ) ) {
    			dirList.add( contents[i].getName() );
	    		dirListValues.add( contents[i].getPath() );
    		}
    	}
    	
    	importDirListPref.setEntries( dirList.toArray( new CharSequence[0]) );
    	importDirListPref.setEntryValues( dirListValues.toArray( new CharSequence[0] ) );
    }
    		
		/**
		 * Applies a folder choice by replacing importDir and rebuilding the whole screen, which
		 * also lists that folder's subfolders in the picker.
		 */
		private class ImportDirChangeListener implements Preference.OnPreferenceChangeListener {
		
		
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
			
				importDir = (String) newValue; 	
			
				setPreferenceScreen(buildScreen());
			
				// Returning false stops the ListPreference from storing the value; importDir holds
				// the choice instead.
				return false;
			}
		}
	}
	
	/**
	 * Offers export of the configuration files and the logs to the external export folder.
	 * exportSelected runs when back is pressed.
	 */
	public static class ExportScreenPrefFragment extends PreferenceFragmentCompat
	{

		/**
		 * Set in onCreate only when the write permission is already granted; this fragment does
		 * not request the permission itself.
		 */
		private String exportDir;
	 	PreferenceCategory exportCategory = null;
	 
	 	private CheckBoxPreference logsPref = null;
	 	private CheckBoxPreference logsAndClearPref = null;
		private CheckBoxPreference ncpphoneCfgPref = null;

	 	@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferenceScreen(buildScreen());
		}

		@Override
		public void onResume() {
			super.onResume();
			((ImportScreen)getActivity()).setScreenTitle("Export Data");
		}

		@Override
	 	public void onCreate(Bundle savedInstanceState)
	 	{
	 		((ImportScreen)getActivity()).currentFragment = this;
	 		
			// Check if removal storage is available and mounted
			if (!VpnUtils.isExternalStorageAvailable())
			{
				// If false, inform user
				Toast.makeText(getContext(), "removal storage is not available", Toast.LENGTH_SHORT).show();
			}
	 		
	 		// check permission
	 		int result = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The folder is built and created only when the permission is present, before
			// super.onCreate runs buildScreen.
			if (result == PackageManager.PERMISSION_GRANTED) 
			{
				// get path removal storage
				exportDir = Environment.getExternalStorageDirectory().getPath() +
																"/" + VpnUtils.exportDir;
				
				File exportPath = new File( exportDir );
				
				exportPath.mkdirs();
			} 
			// exportDir is set only when the permission is granted.
			super.onCreate(savedInstanceState);
	 	}
	
		
		private PreferenceScreen buildScreen() {
	 			
			PreferenceScreen exportScreen = getPreferenceManager().createPreferenceScreen(getContext());	
	
			exportCategory = new PreferenceCategory(getContext());
			exportCategory.setTitle(R.string.importScreenExport);
			exportScreen.addPreference(exportCategory);
	
				ncpphoneCfgPref = new CheckBoxPreference(getContext());
				ncpphoneCfgPref.setTitle(R.string.importExportNcpphoneCfg);
				// Disabled when bit 0x20 of versionPatch is set and spareFlag is false. For
				// example, versionPatch 0x21 & 0x20 = 0x20, so it is disabled.
				if ( (LicenseInfo.getInstance().versionPatch & 0x20) > 0
					&& !LicenseInfo.getInstance().spareFlag )
					ncpphoneCfgPref.setEnabled(false);

				exportCategory.addPreference(ncpphoneCfgPref);

				logsPref = new CheckBoxPreference(getContext());
				logsPref.setTitle(R.string.importExportLogs);
				exportCategory.addPreference(logsPref);
										
				logsAndClearPref = new CheckBoxPreference(getContext());
				logsAndClearPref.setTitle(R.string.importExportLogsAndClear);
				exportCategory.addPreference(logsAndClearPref);
			return exportScreen;
		}
	 
	 	/**
	 	 * The two log options are independent. With both checked, the logs are copied twice and
	 	 * then deleted by the second pass.
	 	 */
	 	public void exportSelected()
	 	{
			if (ncpphoneCfgPref.isChecked()) {
				exportNcpphoneFiles(exportDir);
			}
			
			exportLogs(exportDir, logsPref.isChecked());
			exportLogsAndClear(exportDir, logsAndClearPref.isChecked());
		}

		/**
		 * Each of the two files is exported only if it exists locally, under its fixed external
		 * name. A toast appears only for a successful copy.
		 */
		private void exportNcpphoneFiles(String exportPath ) {

			if (VpnUtils.fileExists(VpnUtils.configFile)) {
				if (VpnUtils.copyFile(VpnUtils.configFile,
						exportPath + "/ncpphone.cfg", false)) {
					Toast.makeText(getContext(),
							"ncpphone.cfg exported",
							Toast.LENGTH_SHORT).show();
				}
			}

			if (VpnUtils.fileExists(VpnUtils.configFileCnf)) {
				if (VpnUtils.copyFile(VpnUtils.configFileCnf,
						exportPath + "/ncpphone.cnf", false)) {
					Toast.makeText(getContext(),
							"ncpphone.cnf exported",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * The selected flag is tested inside the loop, so when it is false the files are listed
		 * but nothing is copied.
		 */
		private void exportLogs(String exportPath, boolean selected )
		{
	 		// export all files from log dir
	 		File srcDir = new File( VpnUtils.logDir );
	 		File[] contents = srcDir.listFiles();
			// no log dir: nothing to export
			if (contents == null)
				return;
	 	
			for (File file : contents) {
				if (selected) {
					if (VpnUtils.copyFile(VpnUtils.logDir + "/"
							+ file.getName(), exportPath + "/" + file.getName(),
							false)) {
						Toast.makeText(getContext(), file.getName() + " exported",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
		/**
		 * Same copy loop as exportLogs, followed by deleting each source file.
		 */
		private void exportLogsAndClear(String exportPath, boolean selected) 
		{
	 		// export and delete all files from log dir
	 		File srcDir = new File( VpnUtils.logDir );
	 		File[] contents = srcDir.listFiles();
			if (contents == null)
				return;
	 	
			for (File file : contents) {
				if (selected) {
					boolean exported = VpnUtils.copyFile(VpnUtils.logDir + "/"
							+ file.getName(), exportPath + "/" + file.getName(),
							false);
					// A failed copy keeps its log file, so clearing never loses a log that was not
					// exported.
					if (exported) {
						Toast.makeText(getContext(), file.getName() + " exported",
								Toast.LENGTH_SHORT).show();
					}

					// A file is deleted only once it was exported.
					if (exported && VpnUtils.deleteFile(VpnUtils.logDir + "/"
							+ file.getName())) {
						Toast.makeText(getContext(), file.getName() + " deleted",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		}
	}
	
	/**
	 * Offers deletion of logs and of user or CA certificate files. clearSelectedData runs on back
	 * for whichever options are ticked.
	 */
	public static class ClearPrefFragment extends PreferenceFragmentCompat
	{

		PreferenceCategory clearCategory = null;

		CheckBoxPreference clearLogsPref = null;
		CheckBoxPreference clearUserCertsPref = null;
		CheckBoxPreference clearCaCertsPref = null;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferenceScreen(buildScreen());
		}

		@Override
		public void onResume() {
			super.onResume();
			((ImportScreen)getActivity()).setScreenTitle("Clear Data");
		}

		/**
		 * This fragment registers itself in currentFragment here instead of in onCreate; the
		 * effect is the same, because the screen is built during creation.
		 */
		private PreferenceScreen buildScreen()
		{
			((ImportScreen)getActivity()).currentFragment = this;
		
	
			PreferenceScreen clearScreen = getPreferenceManager().createPreferenceScreen(getContext());	
	
			clearCategory = new PreferenceCategory(getContext());
			clearCategory.setTitle(R.string.importScreenClear);
			clearScreen.addPreference(clearCategory);
	
			clearLogsPref = new CheckBoxPreference(getContext());
			clearLogsPref.setTitle(R.string.importClearLogs);
			clearLogsPref.setChecked(false);
			// The logs checkbox works through the activity's clearLogs flag rather than being read
			// directly in clearSelectedData.
			clearLogsPref.setOnPreferenceChangeListener(new ClearLogsListener());
			clearCategory.addPreference(clearLogsPref);

			// The certificate checkboxes exist only under their license conditions, and each stays
			// null otherwise.
			if (LicenseInfo.getInstance().isLicensed()) {
				clearUserCertsPref = new CheckBoxPreference(getContext());
				clearUserCertsPref.setTitle(R.string.importClearUserCerts);
				clearUserCertsPref.setChecked(false);
				clearCategory.addPreference(clearUserCertsPref);
			}
			
			if (LicenseInfo.getInstance().hasPremiumFeatures()) {
				clearCaCertsPref = new CheckBoxPreference(getContext());
				clearCaCertsPref.setTitle(R.string.importClearCaCerts);
				clearCaCertsPref.setChecked(false);			
				clearCategory.addPreference(clearCaCertsPref);
			}
			
			return clearScreen;
		}
		

		private void clearSelectedData()
	 	{
			// The license test comes first, so the && stops before isChecked is called on a
			// checkbox that was never created.
			if (LicenseInfo.getInstance().hasPremiumFeatures()
								&& clearCaCertsPref.isChecked()) {
				deleteCaCertFiles();
			}
			
			if (LicenseInfo.getInstance().isLicensed()
								&& clearUserCertsPref.isChecked()) {
				deleteUserCertFiles();
			}

			// The flag is reset after deleting, so a later visit starts without a pending log
			// deletion.
			if (((ImportScreen)getActivity()).clearLogs) {
				deleteLogFiles();
				((ImportScreen)getActivity()).clearLogs = false;
			}
		}
	
		
		/**
		 * Mirrors the checkbox state into ImportScreen.clearLogs each time it changes.
		 */
		private class ClearLogsListener implements Preference.OnPreferenceChangeListener {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
	
				// This records the choice on the activity; clearSelectedData deletes the logs.
				if((Boolean)newValue) {
					((ImportScreen)getActivity()).clearLogs = true;
				}
				else {
					((ImportScreen)getActivity()).clearLogs = false;
				}
				
				// Returning true lets the checkbox take the new state.
				return true;
			}

		}
	
		/**
		 * Deletes every entry in VpnUtils.certDir and shows a toast for each one that was removed.
		 * A missing directory makes listFiles return null and the method returns.
		 */
		private void deleteUserCertFiles() {
			// delete all files from cert dir and toast result
			File srcDir = new File( VpnUtils.certDir );
			File[] contents = srcDir.listFiles();
			// no cert dir: nothing to delete
			if (contents == null)
				return;
	
			for( File file : contents) 
			{
					if (VpnUtils.deleteFile(VpnUtils.certDir + "/" +file.getName())) 
					{
						Toast.makeText(getContext(), (file.getName() + " deleted"), Toast.LENGTH_SHORT).show();
					}
			}
		}
	
	
		/**
		 * Deletes every entry in VpnUtils.logDir, with a toast for each successful delete; returns
		 * at once if the directory cannot be listed.
		 */
		private void deleteLogFiles() {
			// delete all files from log dir and toast result
			File[] contents = new File( VpnUtils.logDir ).listFiles();
			if (contents == null)
				return;
			for (File file : contents) {
				if (VpnUtils.deleteFile(VpnUtils.logDir + "/" + file.getName())) {
					Toast.makeText(getContext(), (file.getName() + " deleted"), Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Deletes every entry in VpnUtils.caCertDir, with the same toast-per-success and
		 * null-listing handling as the other delete helpers.
		 */
		private void deleteCaCertFiles() {
			// delete all files from cacerts dir and toast result
			File srcDir = new File( VpnUtils.caCertDir );
			File[] contents = srcDir.listFiles();
			if (contents == null)
				return;
			
			for( File file : contents) {
				if (VpnUtils.deleteFile(VpnUtils.caCertDir + "/" +file.getName())){
					Toast.makeText(getContext(), (file.getName() + " deleted"), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
