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

import de.eldavik.vpn.AppResources.LayoutIds;
import de.eldavik.vpn.AppResources.StringIds;
import de.eldavik.vpn.service.LicenseInfo;
import de.eldavik.vpn.service.NcpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImportScreen extends ConnActivity
{
	final private String logTag = "Vpn Import";

	PreferenceFragmentCompat currentFragment = null;

	Boolean clearLogs = false;
	Boolean savedStateRestored = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Die Variable savedInstanceState enthält die Daten, die bei der
		// Initialisierung der Activity Instanz übergeben wurden.
		if (savedInstanceState != null) {
			savedStateRestored = true;
		}
	}


	@Override
	protected void onResume()
	{
		// Binding in onResume pairs with the unbind in onPause, so the service is held only while
		// the screen is in front.
		if( !bindMonService() ) {
			Log.e( logTag, "Bind Service failed");
		}

		super.onResume();
	}

	@Override
	protected void onNcpMonServiceConnected( )
	{
		if( monService.isLibraryInitialized() ) {
			monReady = true;
		}
		else {
			Log.v(logTag, "Library not initialized");
		}

		if (!savedStateRestored) {
			// During initial setup, plug in the details fragment.
			PreferenceFragmentCompat mainFragment = new ImpExpMainScreenFragment();
			// Only on first creation; when state was saved, the previously shown fragment is
			// expected to come back with it, so adding one here too would stack a second main
			// screen.
			m().a().a(android.R.id.content, mainFragment)
					  .b();
		}
	}

	@Override
	protected void onPause()
	{
		// Unbind only when a bind actually took effect.
		if (monService != null && monBound == true) {
			unbindMonService();
		}

		super.onPause();
	}


	@Override
	public void onBackPressed() {

		// Pressing back is what commits the current sub-screen: its selections are applied before
		// it is popped. currentFragment is reset so a later back press does not apply them a
		// second time.
		if (currentFragment instanceof ImportScreenPrefFragment) {
			((ImportScreenPrefFragment) currentFragment).applyImport();
			m().b();
			currentFragment = null;
		}
		else if (currentFragment instanceof ExportScreenPrefFragment) {
			((ExportScreenPrefFragment) currentFragment).exportSelected();
			m().b();
			currentFragment = null;
		}
		else if (currentFragment instanceof ClearPrefFragment) {
			((ClearPrefFragment) currentFragment).clearSelectedData();
			m().b();
			currentFragment = null;
		}

		// Clear Fragments when they are displayed the last time
		if (m().d() != 0) {
			m().b();
		}

		// When no fragment is left on the back stack, leaving means closing the whole activity.
		if (m().d() == 0) {
			this.finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void setScreenTitle( String title ) {
		f().a( title );
	}

	public static class ImpExpMainScreenFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(LayoutIds.importscreen_preference_fragment, rootKey);
		}

		@Override
		public void z() {
			super.z();
			((ImportScreen)o()).setScreenTitle("Import/Export Data");
		}

	}

	public static class ImportScreenPrefFragment extends PreferenceFragmentCompat
	{
		private String importDir;
		private PreferenceCategory configCategory;
		private CommandFileHandler importHelper = new CommandFileHandler(NcpUtils.baseDirName);

		private PreferenceCategory userCertCategory = null;
		private PreferenceCategory caCertCategory = null;
		private PreferenceCategory licenseCategory = null;

		private SwitchPreference deleteAfterImportPref = null;

		private final int importRequestCode = 1;
		private final String logTag = "Vpn Import";

		private Preference.OnPreferenceClickListener fileClickListener = null;
		private ArrayList<String> importedFiles = null;

		protected final int permissionRequestCode = 126;


		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferenceScreen(buildScreen());
		}

		@Override
		public void z() {
			super.z();
			((ImportScreen)o()).setScreenTitle("Import Data");
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == importRequestCode) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					String fileName = (String) bundle.get("FileName");
					Integer result = (Integer) bundle.get("Result");

					// A result of 1 marks a successful wizard import. The name is kept so
					// importSelected can delete the source file when "delete after import" is on.
					if (result == 1) {
						if (importedFiles != null)
							importedFiles.add(fileName);
					}
				}
			}
		}


		@Override
		public void a(Bundle savedInstanceState)
		{
			((ImportScreen)o()).currentFragment = this;
		
			// Check if removal storage is available and mounted
			if (!NcpUtils.isExternalStorageAvailable())
			{
				Toast.makeText(m(), "removal storage is not available", Toast.LENGTH_SHORT).show();
			}
			
			// If the permission is not granted yet, the path stays a single space and importDir is
			// built from it.
			String externalStoragePath = " ";
			// get path removal storage or inform user 
			int result = androidx.core.a.a_2.a(m(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// 0 is PackageManager.PERMISSION_GRANTED.
			if (result == 0) 
			{
				// get path removal storage
				externalStoragePath = Environment.getExternalStorageDirectory().getPath();
			} 
			else
			{
				// first part of requesting permission
				ActivityCompat.requestPermissions(o(),
        		        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
        		        permissionRequestCode);
			}
		
	
			importDir = externalStoragePath + "/" + NcpUtils.importDir;
			File importPath = new File( importDir );
			// The import directory is created so the user has a place to drop files even on first
			// use.
			importPath.mkdirs();

			importHelper.init( m() );
	
			fileClickListener = new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
	
					Bundle b = new Bundle();
					b.putString("ImportFileName", preference.n().toString());
					// The delete switch is read when the profile is clicked, not when the screen
					// is built.
					b.putBoolean("ImportFileDelete", deleteAfterImportPref.b());
	
					Intent importIntent = new Intent(o().getApplicationContext(),
							CfgImportWizard.class);
	
					importIntent.putExtras(b);
					startActivityForResult(importIntent, importRequestCode);
	
					return true;
				}
			};
	
			// The super call comes last, so importDir, the helper and the click listener are set
			// before it runs.
			super.a(savedInstanceState);
		}


		private PreferenceScreen buildScreen() {
			// Build Import Screen
			PreferenceScreen importScreen = a().a(m());

			// Show current import directory
			EditTextPreference importDirInfo = new EditTextPreference(m());
			importDirInfo.f(StringIds.importImportDir);
			importDirInfo.b(importDir);
			importDirInfo.c("ImportPath");
			colorPreferenceText(importDirInfo, Color.RED);
			importDirInfo.a(false);
			importScreen.c(importDirInfo);

			// additional import directories , if present
			if (importHelper.hasCommandFile())
			{
				ListPreference importDirListPref = new ListPreference(m());
				importDirListPref.setOnPreferenceChangeListener( new ImportDirChangeListener() );
				importDirListPref.c((CharSequence) "Import Directory");
				importDirListPref.c("IMPORTDIRECTORY");
				importDirListPref.a((CharSequence) "Choose Import Directory");
				importDirListPref.b( (CharSequence) importDir );
				// The list is filled from the summary, which holds the current importDir, so it
				// shows that directory's subfolders plus an "<up>" entry.
				populateDirList(importDirListPref.n().toString(), importDirListPref);
				importScreen.c(importDirListPref);
			}

			// Build category for configuration files (independent of licence)
			configCategory = new PreferenceCategory(m());
			configCategory.f(StringIds.importScreenConfiguration);
			importScreen.c(configCategory);
		
			if (NcpUtils.fileExists(importDir + "/ncpphone.cfg")) {
				CheckBoxPreference configPref = new CheckBoxPreference(m());
				configPref.c((CharSequence) "ncpphone.cfg");
				// Config entries are disabled when bit 0x10 of versionMinor is set and spareFlag
				// is false. importSelected clears spareFlag after a phonebook or config import,
				// which re-enables them on the next build.
				if ( (LicenseInfo.getInstance().versionMinor & 0x10) > 0
						&& !LicenseInfo.getInstance().spareFlag )
					configPref.a(false);

				configCategory.c(configPref);
			}

			if (NcpUtils.fileExists(importDir + "/ncpphone.cnf")) {
				CheckBoxPreference configPref = new CheckBoxPreference(m());
				configPref.c((CharSequence) "ncpphone.cnf");
				if ( (LicenseInfo.getInstance().versionMinor & 0x10) > 0
						&& !LicenseInfo.getInstance().spareFlag )
					configPref.a(false);

				configCategory.c(configPref);
			}

			if (NcpUtils.fileExists(importDir + "/ncppki.conf")) {
				CheckBoxPreference configPref = new CheckBoxPreference(m());
				configPref.c((CharSequence) "ncppki.conf");
		
				configCategory.c(configPref);
			}

			if (NcpUtils.fileExists(importDir + "/ncpclnt.conf")) {
				CheckBoxPreference configPref = new CheckBoxPreference(m());
				configPref.c((CharSequence) "ncpclnt.conf");
		
				configCategory.c(configPref);
			}

			if (NcpUtils.fileExists(importDir + "/ncpdebug")) {
				CheckBoxPreference configPref = new CheckBoxPreference(m());
				configPref.c((CharSequence) "ncpdebug");
		
				configCategory.c(configPref);
			}

			// build list of vpn profiles
			File dir = new File(importDir);
			// Profiles are plain Preferences, not checkboxes. A click starts the import wizard,
			// and importSelected skips them through its instanceof check.
			File[] files = dir.listFiles(new NcpUtils.ProfileFileFilter());
			if (files != null) {

				for (File file : files) {

					Preference profilePref = new Preference(m());
					profilePref.c((CharSequence) file.getName());
					profilePref.b(file.getAbsolutePath());
					profilePref.setOnPreferenceClickListener(fileClickListener);
					if ( (LicenseInfo.getInstance().versionMinor & 0x10) > 0
							&& !LicenseInfo.getInstance().spareFlag )
						profilePref.a(false);

					configCategory.c(profilePref);
				}
			}
		
			// Each optional category is created only under the same license test that
			// importSelected uses before reading it. Keep the two in step, because otherwise the
			// category field stays null.
			if (LicenseInfo.getInstance().isLicensed()) {
				userCertCategory = new PreferenceCategory(m());
				userCertCategory.f(StringIds.importScreenUserCerts);
				importScreen.c(userCertCategory);

				files = dir.listFiles(new NcpUtils.P12FileFilter());
				if (files != null) {
					for (File file : files) {
						CheckBoxPreference certPref = new CheckBoxPreference(m());
						certPref.c((CharSequence) file.getName());
						userCertCategory.c(certPref);
					}
				}
			}
		
			if (LicenseInfo.getInstance().hasPremiumFeatures()) {
				caCertCategory = new PreferenceCategory(m());
				caCertCategory.f(StringIds.importScreenCACerts);
				importScreen.c(caCertCategory);

				files = dir.listFiles(new NcpUtils.CertFileFilter());
				if (files != null) {
					for (File file : files) {
						CheckBoxPreference certPref = new CheckBoxPreference(m());
						certPref.c((CharSequence) file.getName());
						caCertCategory.c(certPref);
					}
				}
			}

			if (LicenseInfo.getInstance().isEnterpriseBuild() && !LicenseInfo.getInstance().isOemBuild()) {
				licenseCategory = new PreferenceCategory(m());
				licenseCategory.f(StringIds.importScreenLicFile);
				importScreen.c(licenseCategory);

				files = dir.listFiles(new NcpUtils.LlslicFileFilter());
				if (files != null) {
					for (File file : files) {
						CheckBoxPreference licensePref = new CheckBoxPreference(m());
						licensePref.c((CharSequence) file.getName());
						licenseCategory.c(licensePref);
					}
				}
			}
		
			// add delete option
			deleteAfterImportPref = new SwitchPreference(m());
			deleteAfterImportPref.f(StringIds.importDeleteAfterImport);
			deleteAfterImportPref.e(false);
			importScreen.c(deleteAfterImportPref);

			// The config category is only taken off the screen. The field still refers to it, so
			// importSelected still walks its entries.
			if (LicenseInfo.getInstance().hidesConfigImport()) {
				importScreen.d(configCategory);
				importScreen.d(importDirInfo);
			}

			return importScreen;
		}

		
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			if (requestCode == permissionRequestCode)
			{
				// Only one permission is requested, so only the first result is checked.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
				{
					// A rationale is shown when the user denied without choosing "never ask
					// again". The OK button asks again.
					if(ActivityCompat.shouldShowRequestPermissionRationale(o(),
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{ 
						// user denied the permission:
						// explain why it is needed and ask again
					
						final AlertDialog.Builder builder = new AlertDialog.Builder(m());
						builder.setMessage(StringIds.mainRequestPermissionErrmsg1);	
						builder.setTitle(StringIds.mainRequestPermissionErrTitle);	
					
					
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{	
								ActivityCompat.requestPermissions(o(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
						showDialog( a(StringIds.mainRequestPermissionErrBoxTitle), a(StringIds.mainRequestPermissionErrBoxmsg), new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i) 
							{
								// Before finishing, the connection is stopped, the PIN reset and
								// the service shut down, because the screen cannot work without
								// the permission.
								if( ((ImportScreen)o()).monService != null ||
									((ImportScreen)o()).monBound == true)
								{
									((ImportScreen)o()).monService.stopConnection();
									((ImportScreen)o()).monService.monLib.ResetPin();
									((ImportScreen)o()).monService.shutdown();
								}	
								o().finish();
							}
						});	
					}					
				}
			}
		}	

		
		protected void showDialog(String title, String message, DialogInterface.OnClickListener listener) 
		{
			new AlertDialog.Builder(m())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", listener)
				.create()
				.show();
		}
	
	
		public void applyImport() {
				importSelected();	
		}
	
		private boolean importSelected() {
		
			/*
			 * Import Konfig Dateien
			 */
			boolean phonebookImported = false;
			boolean configImported = false;
			
			// One delete setting applies to every category imported below.
			boolean delete = deleteAfterImportPref.b();

			// Each checked name is offered to all five single-file imports. Only the one whose
			// name matches copies anything, so a file is imported at most once.
			for (int index = 0; index < configCategory.c(); index++) {
				
				Preference configPref = (Preference) configCategory.b(index);
			
				if (configPref instanceof CheckBoxPreference) {
					
					CheckBoxPreference checkConfig = (CheckBoxPreference)configPref;
						
					if (checkConfig.b()) {
					
						String fileName = checkConfig.x().toString();

						// import externe Konfig Datei
						phonebookImported |= importSingleFile(fileName, "ncpphone.cfg", NcpUtils.configFile, delete );
						configImported |= importSingleFile(fileName, "ncpphone.cnf", NcpUtils.configFileCnf, delete );
						importSingleFile(fileName, "ncppki.conf", NcpUtils.pkiConfFile, delete);
						importSingleFile(fileName, "ncpclnt.conf", NcpUtils.clientConfFile, delete);
						
						boolean debugImported = importSingleFile(fileName, "ncpdebug", NcpUtils.debugDir, delete );

						// A newly copied debug file takes effect only after the debug flag is
						// refreshed.
						if ( debugImported )
							LicenseInfo.getInstance().refreshDebugFlag();
					}
				}
			}
			
			// Vpn Profile: importierte Dateien löschen
			if( importedFiles != null )
			{
				String importedFileName;
			
				if( delete )
				{
					// Only profiles the wizard reported as imported are deleted here. Unimported
					// ones stay in place.
					Iterator<String> iterator = importedFiles.iterator();
					while( iterator.hasNext() )
					{ 
						importedFileName = iterator.next();
						boolean res = NcpUtils.deleteFile( importedFileName );
						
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
				// userCertCategory exists only when the license check is true, which is why the
				// same test guards this call.
				userCertImported = importCategory(userCertCategory, NcpUtils.certDir, delete);
			}
		
			// Import default ca certs, if available
			boolean caCertImported = false;
			if (LicenseInfo.getInstance().hasPremiumFeatures()) {
				caCertImported = importCategory(caCertCategory, NcpUtils.caCertDir, delete );
			}

			// Copy license file(s) and force refresh of license file
			// (if enterprise build)
			if (LicenseInfo.getInstance().isEnterpriseBuild() && !LicenseInfo.getInstance().isOemBuild()) {
				importLicenseFiles(licenseCategory, NcpUtils.filesDir, delete );
			}
			
			// The files are already copied at this point. Without a ready library only the reload
			// step is skipped, and false is returned.
			if( ((ImportScreen)o()).monService == null || ((ImportScreen)o()).monBound == false
					|| ((ImportScreen)o()).monReady == false ) {
				Log.v(logTag, "Library not initialized -> can't read new data");
				return false;
			}
				 			 			
			// Phonebook, Konfiguration für monlib neu laden

			if (phonebookImported) {
				((ImportScreen)o()).monService.monLib.ReloadPhonebook();
			}

			if ( configImported ) {
				((ImportScreen)o()).monService.monLib.CheckAndReadCnfFile();
			}
		
			// Either kind of new certificate triggers the same renewal check.
			if (userCertImported || caCertImported) {
				((ImportScreen)o()).monService.monLib.CheckRenewCert();
			}
			
			// Artefakte von Ur Konfig löschen
			if ( phonebookImported || configImported )
				LicenseInfo.getInstance().spareFlag = false;
			
			return true;
		}

		
		private boolean importCategory(PreferenceCategory category, String destDir, boolean deleteFile )
		{
		
			CheckBoxPreference certPref = null;
			String fileName;
			boolean result = false;
			
			for ( int index = 0; index < category.c(); index++) {
					
				certPref = (CheckBoxPreference) category.b(index);
				
				// A null entry ends the walk over the category.
				if (certPref == null)
					break;
				
				if (certPref.b()) {
					fileName = certPref.x().toString();
					
					// True if any selected file copied. The toast appears whether or not the copy
					// succeeded.
					result |= NcpUtils.copyFile(importDir + "/" + fileName,
									destDir + "/" + fileName, false );
					
					Toast.makeText(m(), fileName + " imported", Toast.LENGTH_SHORT).show();

					if( deleteFile == true )
						NcpUtils.deleteFile(importDir + "/" + fileName );	
				}
			}
			
			return result;
		
		}
	
		private boolean importLicenseFiles(PreferenceCategory category, String destDir, boolean deleteFile )
		{
		
			CheckBoxPreference certPref = null;
			String fileName;
			Intent rsuCheckIntent = null;
			boolean result = false;
			
			for ( int index = 0; index < category.c(); index++) {
					
				certPref = (CheckBoxPreference) category.b(index);
				
				if (certPref == null)
					break;
				
				if (certPref.b()) {
					fileName = certPref.x().toString();
					
					result |= NcpUtils.copyFile(importDir + "/" + fileName,
									destDir + "/" + fileName, false );
					
					Toast.makeText(m(), fileName + " imported", Toast.LENGTH_SHORT).show();

					if( deleteFile == true )
						NcpUtils.deleteFile(importDir + "/" + fileName );	

					// Start file check
					rsuCheckIntent = new Intent();
					rsuCheckIntent.setAction("de.eldavik.vpn.monservice.custom.intent.action.RSUCHECKLLSFILE");
					rsuCheckIntent.putExtra("de.eldavik.vpn.monservice.custom.intent.extra.FILENAME", destDir + "/" + fileName );
					rsuCheckIntent.setPackage( m().getPackageName() );
					m().sendBroadcast(rsuCheckIntent);
				}
			}
			
			return result;
		
		}
	
		private boolean importSingleFile(String fileName, String externFileName,
							String destFileName, boolean deleteFile )
		{
			
			boolean result = false;
			
			// Copies only when the checked entry is this exact file name. Otherwise it returns
			// false and does nothing.
			if (fileName.equals( externFileName )) {
				result = NcpUtils.copyFile(importDir + "/" + externFileName, destFileName, false );
				
				Toast.makeText(m(), externFileName + " imported", Toast.LENGTH_SHORT).show();
				
				if( deleteFile == true )
					NcpUtils.deleteFile(importDir + "/" + externFileName );
			} 

			return result;
		}
		
		
		private void colorPreferenceText(EditTextPreference pref, int color){
			CharSequence currentTitle = pref.x();
			CharSequence currentSummary = pref.n();
		
			// Converting to a plain String drops any existing spans, so the new color covers the
			// whole text.
			String titleWithoutColorSpan = currentTitle.subSequence( 0, currentTitle.length()).toString();
		
			Spannable spanableTitleWithColor = new SpannableString(titleWithoutColorSpan);
			spanableTitleWithColor.setSpan(new ForegroundColorSpan(color), 0, spanableTitleWithColor.length(), 0);
		
			pref.c(spanableTitleWithColor);
			
			String summaryWithoutColorSpan = currentSummary.subSequence( 0,  currentSummary.length()).toString();
			
			Spannable spanableSummaryWithColor = new SpannableString( summaryWithoutColorSpan );
			spanableSummaryWithColor.setSpan( new ForegroundColorSpan(color), 0, spanableSummaryWithColor.length() , 0 );
			
			pref.b( spanableSummaryWithColor );
			
		}
		
		private void populateDirList( String directory , ListPreference importDirListPref ) {
		List<CharSequence> dirList = new ArrayList<CharSequence>();
    	List<CharSequence> dirListValues = new ArrayList<CharSequence>();
    	
		File destDir = new File( directory );
    	
    	File[] contents = destDir.listFiles();
    	
    	// The "<up>" entry points to the parent and is left out at the filesystem root.
    	if( destDir.getParent() != null )
    	{
    		dirList.add( "<up>" );
    		dirListValues.add( destDir.getParent() );
    	}
    
    	for( int i = 0; i < contents.length; i++ ) 
    	{
    		// Hidden directories (names starting with '.') are not offered.
    		if( contents[i].isDirectory() && !contents[i].getName().startsWith( "." ) ) {
    			dirList.add( contents[i].getName() );
	    		dirListValues.add( contents[i].getPath() );
    		}
    	}
    	
    	importDirListPref.a( dirList.toArray( new CharSequence[0]) );
    	importDirListPref.b( dirListValues.toArray( new CharSequence[0] ) );
    }
    		
		private class ImportDirChangeListener implements Preference.OnPreferenceChangeListener {
		
		
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
			
				importDir = (String) newValue; 	
			
				setPreferenceScreen(buildScreen());
			
				// Returning false keeps the list preference from storing the value. The choice
				// lives in importDir, and the screen is rebuilt from it.
				return false;
			}
		}
	}
	
	public static class ExportScreenPrefFragment extends PreferenceFragmentCompat
	{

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
		public void z() {
			super.z();
			((ImportScreen)o()).setScreenTitle("Export Data");
		}

		@Override
	 	public void a(Bundle savedInstanceState)
	 	{
	 		((ImportScreen)o()).currentFragment = this;
	 		
			// Check if removal storage is available and mounted
			if (!NcpUtils.isExternalStorageAvailable())
			{
				// If false, inform user
				Toast.makeText(m(), "removal storage is not available", Toast.LENGTH_SHORT).show();
			}
	 		
	 		// check permission
	 		int result = androidx.core.a.a_2.a(m(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (result == 0) 
			{
				// get path removal storage
				exportDir = Environment.getExternalStorageDirectory().getPath() +
																"/" + NcpUtils.exportDir;
				
				File exportPath = new File( exportDir );
				
				exportPath.mkdirs();
				
				// The super call runs only when the permission is granted. exportDir is set only
				// in that branch as well.
				super.a(savedInstanceState);
			} 
	 	}
	
		
		private PreferenceScreen buildScreen() {
	 			
			PreferenceScreen exportScreen = a().a(m());	
	
			exportCategory = new PreferenceCategory(m());
			exportCategory.f(StringIds.importScreenExport);
			exportScreen.c(exportCategory);
	
				ncpphoneCfgPref = new CheckBoxPreference(m());
				ncpphoneCfgPref.f(StringIds.importExportNcpphoneCfg);
				// The ncpphone export entry is disabled when bit 0x20 of versionPatch is set and
				// spareFlag is false.
				if ( (LicenseInfo.getInstance().versionPatch & 0x20) > 0
					&& !LicenseInfo.getInstance().spareFlag )
					ncpphoneCfgPref.a(false);

				exportCategory.c(ncpphoneCfgPref);

				logsPref = new CheckBoxPreference(m());
				logsPref.f(StringIds.importExportLogs);
				exportCategory.c(logsPref);
										
				logsAndClearPref = new CheckBoxPreference(m());
				logsAndClearPref.f(StringIds.importExportLogsAndClear);
				exportCategory.c(logsAndClearPref);
			return exportScreen;
		}
	 
	 	public void exportSelected()
	 	{
			if (ncpphoneCfgPref.b()) {
				exportNcpphoneFiles(exportDir);
			}
			
			// Both calls export the log directory. The first keeps the files, while the second
			// also deletes each one after trying to copy it.
			exportCerts(exportDir, logsPref.b());
			exportCertsAndClear(exportDir, logsAndClearPref.b());
		}

		private void exportNcpphoneFiles(String exportPath ) {

			if (NcpUtils.fileExists(NcpUtils.configFile)) {
				if (NcpUtils.copyFile(NcpUtils.configFile,
						exportPath + "/ncpphone.cfg", false)) {
					Toast.makeText(m(),
							"ncpphone.cfg exported",
							Toast.LENGTH_SHORT).show();
				}
			}

			if (NcpUtils.fileExists(NcpUtils.configFileCnf)) {
				if (NcpUtils.copyFile(NcpUtils.configFileCnf,
						exportPath + "/ncpphone.cnf", false)) {
					Toast.makeText(m(),
							"ncpphone.cnf exported",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		private void exportCerts(String exportPath, boolean keepFilesAfterExport )
		{
	 		// export all files from log dir
	 		File srcDir = new File( NcpUtils.logDir );
	 		File[] contents = srcDir.listFiles();
	 	
			for (File file : contents) {
				if (keepFilesAfterExport) {
					// Files are copied under the same name into the export directory, so an
					// existing file of that name there is the target.
					if (NcpUtils.copyFile(NcpUtils.logDir + "/"
							+ file.getName(), exportPath + "/" + file.getName(),
							false)) {
						Toast.makeText(m(), file.getName() + " exported",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
		private void exportCertsAndClear(String exportPath, boolean deleteFilesAfterExport) 
		{
	 		// export and delete all files from log dir
	 		File srcDir = new File( NcpUtils.logDir );
	 		File[] contents = srcDir.listFiles();
	 	
			for (File file : contents) {
				if (deleteFilesAfterExport) {
					if (NcpUtils.copyFile(NcpUtils.logDir + "/"
							+ file.getName(), exportPath + "/" + file.getName(),
							false)) {
						Toast.makeText(m(), file.getName() + " exported",
								Toast.LENGTH_SHORT).show();
					}

					// The delete is attempted after the copy attempt for every file, as its own
					// step.
					if (NcpUtils.deleteFile(NcpUtils.logDir + "/"
							+ file.getName())) {
						Toast.makeText(m(), file.getName() + " deleted",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		}
	}
	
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
		public void z() {
			super.z();
			((ImportScreen)o()).setScreenTitle("Clear Data");
		}

		private PreferenceScreen buildScreen()
		{
			((ImportScreen)o()).currentFragment = this;
		
	
			PreferenceScreen clearScreen = a().a(m());	
	
			clearCategory = new PreferenceCategory(m());
			clearCategory.f(StringIds.importScreenClear);
			clearScreen.c(clearCategory);
	
			clearLogsPref = new CheckBoxPreference(m());
			clearLogsPref.f(StringIds.importClearLogs);
			// Every clear option starts unchecked, so nothing is removed unless the user selects
			// it.
			clearLogsPref.e(false);
			clearLogsPref.setOnPreferenceChangeListener(new ClearLogsListener());
			clearCategory.c(clearLogsPref);

			if (LicenseInfo.getInstance().isLicensed()) {
				clearUserCertsPref = new CheckBoxPreference(m());
				clearUserCertsPref.f(StringIds.importClearUserCerts);
				clearUserCertsPref.e(false);
				clearCategory.c(clearUserCertsPref);
			}
			
			if (LicenseInfo.getInstance().hasPremiumFeatures()) {
				clearCaCertsPref = new CheckBoxPreference(m());
				clearCaCertsPref.f(StringIds.importClearCaCerts);
				clearCaCertsPref.e(false);			
				clearCategory.c(clearCaCertsPref);
			}
			
			return clearScreen;
		}
		

		private void clearSelectedData()
	 	{
			// The license test comes first because the checkbox exists only when it passes.
			// Short-circuiting avoids reading a null preference.
			if (LicenseInfo.getInstance().hasPremiumFeatures()
								&& clearCaCertsPref.b()) {
				deleteCaCertFiles();
			}
			
			if (LicenseInfo.getInstance().isLicensed()
								&& clearUserCertsPref.b()) {
				deleteUserCertFiles();
			}
		}
	
		
		private class ClearLogsListener implements Preference.OnPreferenceChangeListener {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
	
				// This only records the choice on the activity. Nothing on this screen deletes
				// logs.
				if((Boolean)newValue) {
					((ImportScreen)o()).clearLogs = true;
				}
				else {
					((ImportScreen)o()).clearLogs = false;
				}
				
				return true;
			}

		}
	
		private void deleteUserCertFiles() {
			// delete all files from cert dir and toast result
			File srcDir = new File( NcpUtils.certDir );
			File[] contents = srcDir.listFiles();
	
			for( File file : contents) 
			{
					// Every entry in the cert directory is removed, and a toast is shown only for
					// those actually deleted.
					if (NcpUtils.deleteFile(NcpUtils.certDir + "/" +file.getName())) 
					{
						Toast.makeText(m(), (file.getName() + " deleted"), Toast.LENGTH_SHORT).show();
					}
			}
		}
	
	
		private void deleteCaCertFiles() {
			// delete all files from cacerts dir and toast result
			File srcDir = new File( NcpUtils.caCertDir );
			File[] contents = srcDir.listFiles();
			
			for( File file : contents) {
				if (NcpUtils.deleteFile(NcpUtils.caCertDir + "/" +file.getName())){
					Toast.makeText(m(), (file.getName() + " deleted"), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
