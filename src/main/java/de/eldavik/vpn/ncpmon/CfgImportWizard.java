/*
 * Imports VPN profiles from a file into the phonebook held by the monitor service, as a multi-step
 * wizard. Once the service connects, an ini file is compared directly with the current phonebook;
 * other files are first converted by the external ext2ini program, with a key step before it for
 * wgx. The comparison list `profiles` is then shared by the selection, Xauth and progress steps.
 * Each step records itself as currentFragment when it resumes, and the single Next button branches
 * on that field. On success, Next writes the converter's configuration back through the service
 * and returns a result to the caller.
 */
package de.eldavik.vpn.ncpmon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.VpnUtils;
import de.eldavik.vpn.service.ini2phone;
import de.eldavik.vpn.service.ini2phone.ProfileComparisonResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that hosts the steps; its fields hold the state shared by the nested step fragments,
 * which reach it through getActivity().
 */
public class CfgImportWizard extends ConnActivity
{
	private Button nextButton = null;
	/**
	 * Set by each step's own onResume, not by showFragment, so it names the step that is actually
	 * on screen; it stays null until the first step resumes.
	 */
	private Fragment currentFragment = null;
	private KeyFragment keyFragment = null;
	private SelectionFragment selectionFragment = null;
	private XauthFragment xauthFragment = null;
	private ProgressFragment progressFragment = null;
	private ErrorFragment errorFragment = null;

	/**
	 * Path taken from the "ImportFileName" extra; its lower-cased suffix decides whether the file
	 * is converted and whether a key is asked for.
	 */
	private String importFileName = "";
	private boolean deleteImportFile = false;
	/**
	 * Becomes true once the key step is shown; it adds the "-key=" argument to ext2ini and lets
	 * back on the selection step return to the key step instead of closing.
	 */
	private boolean keyRequired = false;
	private String key = "";

	/**
	 * Opened in importProfiles and closed in finishWithResult, onSaveInstanceState, or just before
	 * a new one replaces it.
	 */
	private ini2phone converter = null;
	/**
	 * Phonebook read from the service, used as the base that the import file is compared against.
	 */
	private byte[] phonebookData = null;

	/**
	 * One entry per profile reported by compareProfiles; the steps read and change importProfile,
	 * xauthId and xauthPwd in these shared objects.
	 */
	public List<ini2phone.ProfileComparisonResult> profiles = null;

	static final String TAG = "NcpMon ImportWizard";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.importwizardactivity);

		Bundle extras = getIntent().getExtras();
		// Without extras there is no file to import, so the activity ends and the return skips the
		// button setup.
		if (extras == null) {
			Log.e(TAG, "Import Activity started without Arguments");
			finish();
			return;
		}

		importFileName = extras.getString("ImportFileName");
		if (importFileName == null) {
			Log.e(TAG, "Import Activity started without Filename Argument");
			finish();
		}

		// Defaults to false; when true, the import file is deleted only after the new phonebook
		// has been written.
		deleteImportFile = extras.getBoolean("ImportFileDelete", false);

		nextButton = (Button) findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onNextClicked(view); }
		});

		setNextButtonText(R.string.import_wizard_button_next);

		if (progressFragment == null)
			progressFragment = new ProgressFragment();

		if (savedInstanceState != null) {
			// On recreation, pop every fragment left over from the previous instance
			FragmentManager fragmentManager = getSupportFragmentManager();
			// popBackStackImmediate pops synchronously, so the count drops each turn. The new
			// instance's step fields start out null, so restored step fragments would never match
			// them in the identity checks of onNextClicked and onBackPressed.
			while (fragmentManager.getBackStackEntryCount() != 0)
				fragmentManager.popBackStackImmediate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding is repeated on each resume; the connection callback onNcpMonServiceConnected
		// then starts the import flow.
		if (!bindMonService())
			Log.e(TAG, "failed to bind to vpn mon service");
	}

	@Override
	protected void onPause() {
		if (monService != null || monBound) {
			monService.setMonitorActive(false);
			unbindMonService();
		}
		// Leaving the foreground ends the wizard with Result 0 and result code 0, the value of
		// RESULT_CANCELED, which is the same outcome closeWizard gives.
		finishWithResult(0, 0);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (monService != null && monBound)
			unbindMonService();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Releases the converter before the activity may be torn down and recreated.
		if (converter != null)
			converter.close();
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}



	// Handles the hardware back button
	@Override
	public void onBackPressed() {
		// However if the current fragment is the progress fragment, ignore it
		if (currentFragment == progressFragment)
			return;

		// Or if it is the first fragment or the error fragment -> close the wizard
		if (currentFragment == keyFragment || (currentFragment == selectionFragment && !keyRequired) || currentFragment == errorFragment)
			closeWizard();

		// Pops the back stack to the previous step. For a wgx file, back on the selection step
		// leads here with keyRequired true and returns to the key step.
		super.onBackPressed();
	}


	@Override
	protected void onNcpMonServiceConnected() {
		// Only the name is lower-cased, and the check has no dot, so "A.INI" and "x.mini" both
		// count as ini.
		File file = new File(importFileName);
		// Both ini files and unknown suffixes go straight to importProfiles; only wgx stops first
		// at the key step.
		if (file.getName().toLowerCase().endsWith("ini")) {
			importProfiles();
		}
		else if (file.getName().toLowerCase().endsWith("wgx")) {
			if (keyFragment == null)
				keyFragment = new KeyFragment();
			showFragment(keyFragment);
			// The transaction commits asynchronously, so the flag is already set when the key step
			// resumes.
			keyRequired = true;
		}
		else {
			importProfiles();
		}
	}

	/**
	 * Branches on the step that is showing. Each branch either moves to another step or finishes
	 * the wizard, or returns early and leaves the step unchanged.
	 */
	void onNextClicked(View view)
	{
		// No step shown yet: start with the key entry
		if (currentFragment == null) {
			// The same key step the wgx path shows.
			if (keyFragment == null)
				keyFragment = new KeyFragment();
			showFragment(keyFragment);
			keyRequired = true;
		}

		else if (currentFragment == keyFragment) {
			// The key typed here reaches ext2ini as a "-key=" argument in runExt2Ini.
			key = keyFragment.getKey();
			importProfiles();
		}


		// Selection step: continue with the Xauth step if credentials are missing,
		// otherwise start the import
		else if (currentFragment == selectionFragment)
		{
			// Require at least one profile to be selected at the Next Button
			int count = 0;
			// For example, three profiles that are all unchecked give count 0, and Next does
			// nothing.
			for (ProfileComparisonResult p : profiles)
				if (p.importProfile == true) count++;
			if (count == 0) return;

			boolean xauthFieldsMissing = false;
			// A selected Xauth profile whose ini supplied the user id but left the password empty
			// still counts as missing, so the Xauth step is shown.
			for (ProfileComparisonResult p : profiles)
				if (p.useXauth && p.importProfile && (!p.xauthIdFromIni || !p.xauthPwFromIni))
					xauthFieldsMissing = true;

			if (xauthFieldsMissing)
				showXauthFragment();
			else
				showProgressFragment();
		}
		else if (currentFragment == xauthFragment) {
			// Both calls return false on a password mismatch after showing a dialog, so the step
			// stays put. The first call stores the entries for the profile chosen in the spinner;
			// the second copies them to all profiles when the checkbox is set.
			if (!xauthFragment.saveSelectedProfiles()) return;
			if (!xauthFragment.saveAllProfiles()) return;
			showProgressFragment();
		}

		// Progress step finished: on success write the new phonebook,
		// otherwise close the wizard
		else if (currentFragment == progressFragment)
		{
			// Every path below ends the wizard, so Next is not re-enabled.
			setNextEnabled(false);

			// resultCode holds the value integrateProfiles returned on the progress step's worker
			// thread; 0 means success.
			if (progressFragment.getResultCode() == 0) {
				Log.v(TAG, "save new phonebook");

				// After the integrate operations complete, the configuration must be written out to the phonebook
				ini2phone.ProfileConfiguration config = converter.getConfiguration();
				// A nonzero status aborts before the service's phonebook is changed.
				if (config.status != 0) {
					monService.monLib.Log(2, "Import: GetConfiguration failed - error code: " + config.status);
					Log.e(TAG, "Import: GetConfiguration failed - error code: " + config.status);
					Toast.makeText(this, "Configuration Import failed! Error: " + config.status, Toast.LENGTH_SHORT).show();
					closeWizard();
					return;
				}
				// The converter's configuration, which now includes the integrated profiles,
				// replaces the phonebook read in importProfiles.
				monService.monLib.SetNewPhonebookData(config.configData, config.configData.length);
				if (deleteImportFile) {
					Log.v(TAG, "delete import file");
					if (!VpnUtils.deleteFile(importFileName)) Log.v(TAG, "delete import file failed");
				}

				// Result 1 with RESULT_OK tells the caller the import was written; the cancel
				// paths return Result 0.
				finishWithResult(1, RESULT_OK);
			}
			else
				closeWizard();
		}
		else if (currentFragment == errorFragment)
			closeWizard();
	}


	/**
	 * Terminate the activity without saving any modifications.
	 */
	private void closeWizard() {
		finishWithResult(0, RESULT_CANCELED);
	}

	/**
	 * Every exit goes through here. It closes the converter and sends the launching intent back as
	 * the result, so the caller gets its own extras plus "FileName" and "Result".
	 */
	private void finishWithResult(int result, int resultCode)
	{
		Log.v(TAG, "integrate failed -> close wizard");
		if (converter != null) converter.close();

		Intent res = getIntent();
		res.putExtra("FileName", importFileName);
		res.putExtra("Result", result);
		setResult(resultCode, res);
		finish();
	}


	void setNextEnabled(boolean enabled) {
		nextButton.setEnabled(enabled);
	}


	void setNextButtonText(int resId) {
		nextButton.setText(resId);
	}


	/**
	 * Called from each step's onResume.
	 */
	void setCurrentFragment(Fragment fragment) {
		currentFragment = fragment;
	}


	/**
	 * Replaces the step in the container and pushes it on the back stack so that back returns to
	 * the previous step. commit is asynchronous, so currentFragment changes only once the new step
	 * resumes.
	 */
	void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.importWizardFragment, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
	}


	/**
	 * Converts the file if needed, reads the phonebook, opens a fresh converter and compares. On
	 * success it marks where the Xauth data came from and shows the selection step; every failure
	 * with a message goes to the error step.
	 */
	void importProfiles()
	{
		String extractedConfigFileName;

		// If the import file is not an ini file, convert it first
		File file = new File(importFileName);
		// Every file not ending in "ini" goes through ext2ini, which writes its result to
		// VpnUtils.outImportFile.
		if (!file.getName().toLowerCase().endsWith("ini"))
		{
			// The conversion requires API level 16 or newer
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				showError(getString(R.string.import_wizard_error_api_too_low));
				return;
			}

			// Convert the import file to an ini file
			if (!runExt2Ini()) {
				showError(getString(R.string.import_wizard_error_ext2ini_failed));
				return;
			}
			else
				extractedConfigFileName = VpnUtils.outImportFile;
		}
		else
			extractedConfigFileName = importFileName;

		// Check that the converted file exists
		if (file.getName().toLowerCase().endsWith("wgx") && !VpnUtils.fileExists(VpnUtils.outImportFile)) {
			// Reached when ext2ini exited with 0 for a wgx file but left no output file, which is
			// reported as a decryption failure.
			showError(getString(R.string.import_wizard_error_box_decrypt));
			return;
		}

		// Get phonebook data from service
		phonebookData = monService.monLib.GetPhonebookData();
		// A missing phonebook is reported with the same message as a failed conversion.
		if (phonebookData == null) {
			Log.v(TAG, "Get phonebook data failed");
			showError(getString(R.string.import_wizard_error_ext2ini_failed));
			return;
		}

		// Create a converter object and open it
		if (converter != null)
			converter.close();
		// Closing the previous converter first means that going back to the key step and pressing
		// Next again leaves only one converter open.
		converter = new ini2phone();
		if (converter == null) {
			Log.v(TAG, "Create ini2phone object failed");
			return;
		}
		// compareProfiles is reached only after open succeeds.
		if (!converter.open()) {
			Log.v(TAG, "Init ini2phone object failed");
			showError(getString(R.string.import_wizard_error_ext2ini_failed));
			return;
		}

		// A fresh list drops the entries and choices of any earlier run; compareProfiles fills it.
		profiles = new ArrayList<ProfileComparisonResult>();
		// A nonzero result is inserted into the error text through String.format.
		int result = converter.compareProfiles(extractedConfigFileName, phonebookData, profiles);
		if (result == 0) {
			for (ini2phone.ProfileComparisonResult res : profiles) {
				// An empty string means the ini gave no value, and the user must enter one on the
				// Xauth step; values that came from the ini are locked there.
				if (res.xauthId.equals(""))
					res.xauthIdFromIni = false;
				else
					res.xauthIdFromIni = true;
				if (res.xauthPwd.equals(""))
					res.xauthPwFromIni = false;
				else
					res.xauthPwFromIni = true;
			}
			if (selectionFragment == null)
				selectionFragment = new SelectionFragment();
			showFragment(selectionFragment);
		}
		else
			showError(String.format(getString(R.string.import_wizard_error_compareprofiles_failed), result));
	}


	void showXauthFragment() {
		if (xauthFragment == null)
			xauthFragment = new XauthFragment();
		showFragment(xauthFragment);
	}


	void showProgressFragment() {
		if (progressFragment == null)
			progressFragment = new ProgressFragment();
		showFragment(progressFragment);
	}


	/**
	 * The message is stored before the view exists; the error step shows it in onResume. Next
	 * becomes Finish, and on this step it closes the wizard.
	 */
	void showError(String errorMessage) {
		if (errorFragment == null)
			errorFragment = new ErrorFragment();
		errorFragment.setMessage(errorMessage);
		Log.e(TAG, "CfgImport ErrorMessage: " + errorMessage);
		setNextButtonText(R.string.import_wizard_button_finish);
		showFragment(errorFragment);
	}

	// Runs the ext2ini tool to convert the import file and waits for it to return
	// Returns whether it was executed successfully or not
	boolean runExt2Ini() {
		// Removing the old output first keeps the wgx existence check in importProfiles from
		// seeing a file left by an earlier run.
		VpnUtils.deleteFile(VpnUtils.outImportFile);
		String[] cmd;
		// Each argument is a separate argv element; ProcessBuilder starts the program directly,
		// without a shell.
		if (keyRequired)
			cmd = new String[]{VpnUtils.filesDir + "/ext2ini", importFileName, VpnUtils.outImportFile, "-key=" + key};
		else
			cmd = new String[]{VpnUtils.filesDir + "/ext2ini", importFileName, VpnUtils.outImportFile};
		try {
			// stderr is merged into stdout, so the single read loop drains both streams.
			Process runner = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// Its output is read to the end, so a full pipe cannot stop ext2ini before it exits.
			byte[] output = new byte[4096];
			while (runner.getInputStream().read(output) != -1) ;
			// After waitFor the exit value is available; a nonzero value is logged and the method
			// returns false.
			runner.waitFor();
			int exitValue = runner.exitValue();
			if (exitValue == 0) {
				return true;
			}
			Log.e(TAG, "CallExt2Ini failed: cmd=" + cmd + " exitValue=" + exitValue);
		} catch (IOException exception) {
			// I/O and interrupt failures are rethrown unchecked and pass through importProfiles to
			// its caller on the UI thread.
			throw new RuntimeException(exception);
		} catch (InterruptedException exception) {
			throw new RuntimeException(exception);
		}
		return false;
	}



	// Dialog that shows an error message; the "title" argument selects the message.
	public static class MessageDialogFragment extends DialogFragment
	{
		public static MessageDialogFragment newInstance(int msgId)
		{
			MessageDialogFragment fragment = new MessageDialogFragment();

			// Hand initial values to the fragment
			Bundle args = new Bundle();
			// The id is stored under the key "title" and read back in onCreateDialog.
			args.putInt("title", msgId);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			int msgId = getArguments().getInt("title");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false);

			// Only id 2, the password mismatch, builds a dialog; any other id falls back to the
			// default DialogFragment dialog.
			switch(msgId) {
				case 2:
					builder.setMessage(getString(R.string.import_wizard_error_box_password_confirmation));
					builder.setTitle(getString(R.string.import_wizard_error_box_title));
					// The empty listener is enough, because AlertDialog dismisses itself when the
					// positive button is pressed.
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					return builder.create();
			}

			return super.onCreateDialog(savedInstanceState);
		}
	}


	// Step of the wizard that displays an error message.
	public static class ErrorFragment extends Fragment {

		private TextView messageView = null;
		String message = "";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		public void setMessage(String text) {
			message = text;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.importwizarderror, container, false);
			messageView = (TextView) view.findViewById(R.id.txtImportErrorText1);
			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			CfgImportWizard wizard = (CfgImportWizard) getActivity();
			if (wizard == null)
				return;
			wizard.setCurrentFragment(this);

			// Applies the text stored by setMessage, since the view is built only after showError
			// has run.
			messageView.setText(message);
		}
	}


	// Step of the wizard that displays the ini2phone log data
	// of the import and integration operations.
	public static class ProgressFragment extends Fragment implements Handler.Callback
	{
		private TextView outputText = null;
		private ScrollView scrollView = null;

		private CfgImportWizard wizard = null;

		/**
		 * Taken from the wizard's shared list; selectedProfiles holds only the entries whose
		 * importProfile is set.
		 */
		private List<ProfileComparisonResult> comparedProfiles = null;
		public List<ProfileComparisonResult> selectedProfiles = null;

		/**
		 * Created on the UI thread in onCreateView, so messages sent from the worker thread are
		 * handled on the UI thread by handleMessage.
		 */
		public Handler handler;
		/**
		 * Stays 0 until message 4 arrives, but Next is enabled only by that message, so it is not
		 * read before then.
		 */
		private int resultCode = 0;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.importwizardprogress, container, false);
			outputText = (TextView) view.findViewById(R.id.importProgressTxt);
			scrollView = (ScrollView) view.findViewById(R.id.importProgressScrollView);

			handler = new Handler(this);

			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			wizard = (CfgImportWizard) getActivity();
			if (wizard == null)
				return;
			wizard.setCurrentFragment(this);

			if (wizard.converter == null)
				return;
			comparedProfiles = wizard.profiles;
			if (comparedProfiles == null)
				return;

			selectedProfiles = new ArrayList<ProfileComparisonResult>();
			for (ProfileComparisonResult p : comparedProfiles) {
				if (p.importProfile)
					selectedProfiles.add(p);
			}
			// Next stays disabled until the worker reports its result.
			if (wizard != null)
				wizard.setNextEnabled(false);
			// integrateProfiles runs off the UI thread, and its log lines arrive through onLog
			// while it works.
			new Thread(new ImportRunnable()).start();
		}

		public class ImportRunnable implements ini2phone.LogCallback, Runnable
		{
			ImportRunnable() {
			}

			public void run() {
				int result;

				// The callback is set on the shared converter before integration, so every log
				// line from integrateProfiles goes to onLog.
				wizard.converter.setLogCallback(this);
				result = wizard.converter.integrateProfiles(selectedProfiles);

				// Finally send a message with the result code to the handler.
				Message msg = Message.obtain();
				// Code 4 carries the result, and codes 0 to 3 carry log lines. The int is sent as
				// a String and parsed back in handleMessage.
				msg.what = 4;
				msg.obj = result + "";
				handler.sendMessage(msg);
			}

			// Implements the callback
			@Override
			public int onLog(int level, String msg) {
				Message m = Message.obtain();
				// Level 0 maps to 0, 1 to 1, 100 to 2, and 1000 or more to 3; any other level,
				// such as 500, falls through to plain text.
				if(level == 0)
					m.what = 0;
				else if(level == 1)
					m.what = 1;
				else if(level == 100)
					m.what = 2;
				else if(level >= 1000)
					m.what = 3;
				else
					m.what = 0; // plain text
				m.obj = msg;
				handler.sendMessage(m);
				// The return value goes back to the converter; it is always 0 here.
				return 0;
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					appendOutput((String) msg.obj, 0);
					return true;

				case 1:
					appendOutput((String) msg.obj, 0xFF007F00);
					return true;

				case 2:
					appendOutput((String) msg.obj, 0xFFFF7F00);
					return true;

				case 3:
					appendOutput((String) msg.obj, 0xFFFF0000);
					return true;

				case 4: // result code
					// Turns the worker's string back into the int that onNextClicked checks.
					this.resultCode = Integer.parseInt((String) msg.obj);
					if (wizard != null) {
						wizard.setNextButtonText(R.string.import_wizard_button_finish);
						wizard.setNextEnabled(true);
					}
					return true;
			}
			return false;
		}

		// A color of 0 appends the text without a color span
		private void appendOutput(String message, int color) {
			if (color == 0)
				outputText.append(message);
			else {
				SpannableString info = new SpannableString(message);
				info.setSpan(new ForegroundColorSpan(color), 0, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				outputText.append(info);
			}

			// Posting runs the scroll after the appended text is laid out, so the view shows the
			// newest line.
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}

		public int getResultCode() {
			return resultCode;
		}
	}


	// Step of the wizard that asks for the Xauth user id and password of profiles
	// whose import file does not provide them
	public static class XauthFragment extends Fragment implements AdapterView.OnItemSelectedListener
	{
		private CheckBox useForAllCheckBox = null;
		private Spinner profileSpinner = null;
		private EditText userIdField = null;
		private EditText passwordField = null;
		private EditText confirmPasswordField = null;

		/**
		 * Spinner position whose values are currently in the fields; onItemSelected saves the
		 * fields to this profile before loading another one.
		 */
		private int selectedIndex = 0;
		private List<ProfileComparisonResult> profiles = null;
		private List<String> profileNames = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.importwizardxauth, container, false);

			useForAllCheckBox = (CheckBox) view.findViewById(R.id.checkBoxProfile);
			profileSpinner = (Spinner) view.findViewById(R.id.spnProfile);
			userIdField = (EditText) view.findViewById(R.id.editXauthUserId);
			passwordField = (EditText) view.findViewById(R.id.editXauthPassword1);
			confirmPasswordField = (EditText) view.findViewById(R.id.editXauthPassword2);

			profileSpinner.setOnItemSelectedListener(this);
			useForAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					XauthFragment.this.onUseForAllChanged(compoundButton, b);
				}
			});

			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			CfgImportWizard wizard = (CfgImportWizard) getActivity();
			if (wizard == null)
				return;
			wizard.setCurrentFragment(this);

			profiles = wizard.profiles;
			if (profiles == null)
				return;

			// Uses the same condition as onNextClicked, so the spinner lists only the selected
			// Xauth profiles that still lack an id or a password.
			profileNames = new ArrayList<String>();
			for (ProfileComparisonResult p : profiles) {
				if (p.importProfile && p.useXauth && (!p.xauthIdFromIni || !p.xauthPwFromIni))
					profileNames.add(p.name);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(wizard, android.R.layout.simple_spinner_item, profileNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			profileSpinner.setAdapter(adapter);
			profileSpinner.setSelection(0);
			selectedIndex = 0;
			profileSpinner.setEnabled(true);

			useForAllCheckBox.setChecked(false);
		}


		public boolean saveSelectedProfiles()
		{
			String name;
			String userIdStr = userIdField.getText().toString();
			String passwordStr = passwordField.getText().toString();
			String passwordStr2 = confirmPasswordField.getText().toString();

			if (!passwordStr.equals(passwordStr2)) {
				CfgImportWizard wizard = (CfgImportWizard) getActivity();
				if (wizard == null)
					return false;
				showErrorDialog(2);
				return false;
			}

			// Matches by name, so profiles with the same name all receive the entries.
			name = profileSpinner.getSelectedItem().toString();
			for (ProfileComparisonResult p : profiles) {
				if (p.name.equals(name)) {
					// Only values the ini did not provide are overwritten.
					if (!p.xauthIdFromIni)
						p.xauthId = userIdStr;
					if (!p.xauthPwFromIni)
						p.xauthPwd = passwordStr;
				}
			}
			return true;
		}


		public boolean saveAllProfiles()
		{
			String userIdStr = userIdField.getText().toString();
			String passwordStr = passwordField.getText().toString();
			String passwordStr2 = confirmPasswordField.getText().toString();

			if (!passwordStr.equals(passwordStr2)) {
				CfgImportWizard wizard = (CfgImportWizard) getActivity();
				if (wizard == null)
					return false;
				showErrorDialog(2);
				return false;
			}

			// When unchecked, this call only checks the passwords; saveSelectedProfiles has
			// already stored the current profile.
			if (useForAllCheckBox.isChecked()) {
				for (ProfileComparisonResult p : profiles) {
					if (p.importProfile && p.useXauth) {
						if (!p.xauthIdFromIni)
							p.xauthId = userIdStr;
						if (!p.xauthPwFromIni)
							p.xauthPwd = passwordStr;
					}
				}
			}

			return true;
		}


		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			String name;
			String userIdStr = userIdField.getText().toString();
			String passwordStr = passwordField.getText().toString();
			String passwordStr2 = confirmPasswordField.getText().toString();

			// Reverting to the old position keeps the unsaved entries with the profile they were
			// typed for.
			if (!passwordStr.equals(passwordStr2)) {
				parent.setSelection(selectedIndex);
				CfgImportWizard wizard = (CfgImportWizard) getActivity();
				if (wizard == null)
					return;
				showErrorDialog(2);
				return;
			}

			// Saves the fields to the profile shown so far, at selectedIndex, before the new one
			// is loaded.
			name = parent.getItemAtPosition(selectedIndex).toString();
			for (ProfileComparisonResult p : profiles) {
				if (p.name.equals(name)) {
					if (!p.xauthIdFromIni)
						p.xauthId = userIdStr;
					if (!p.xauthPwFromIni)
						p.xauthPwd = passwordStr;
				}
			}

			parent.setSelection(pos);
			name = parent.getItemAtPosition(pos).toString();
			for (ProfileComparisonResult p : profiles) {
				if (p.name.equals(name)) {
					// Loads the chosen profile; fields whose values came from the ini are disabled
					// so they cannot be edited.
					userIdField.setText(p.xauthId);
					passwordField.setText(p.xauthPwd);
					confirmPasswordField.setText(p.xauthPwd);
					if (p.xauthIdFromIni)
						userIdField.setEnabled(false);
					else
						userIdField.setEnabled(true);
					if (p.xauthPwFromIni) {
						passwordField.setEnabled(false);
						confirmPasswordField.setEnabled(false);
					}
					else {
						passwordField.setEnabled(true);
						confirmPasswordField.setEnabled(true);
					}
				}
			}

			selectedIndex = pos;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		private void onUseForAllChanged(CompoundButton view, boolean isChecked) {
			// While checked, one set of entries is applied to all profiles, so choosing a single
			// profile is turned off.
			if (isChecked)
				profileSpinner.setEnabled(false);
			else
				profileSpinner.setEnabled(true);
		}

		private void showErrorDialog(int messageId) {
			MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(messageId);
			// Shown through the parent fragment manager under the tag "dialog".
			dialogFragment.show(getParentFragmentManager(), "dialog");
		}
	}


	// Step of the wizard that displays a list of profile names
	// and lets user select which ones will be imported to the phonebook
	public static class SelectionFragment extends Fragment {

		private LinearLayout profilesLayout = null;
		private List<ProfileComparisonResult> profiles = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.importwizardselection, container, false);

			profilesLayout = (LinearLayout) view.findViewById(R.id.importSelectionProfilesLayout);

			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			CfgImportWizard wizard = (CfgImportWizard) getActivity();
			if (wizard == null)
				return;
			wizard.setCurrentFragment(this);

			profiles = wizard.profiles;
			if (profiles == null)
				return;

			// Rebuilt on every resume, and each profile is reset to selected, so coming back from
			// a later step checks all boxes again.
			profilesLayout.removeAllViews();
			for (ProfileComparisonResult result : profiles) {
				Log.v(TAG, result.name);
				result.importProfile = true;

				CheckBox profileToggle = new CheckBox(wizard);
				profileToggle.setText(result.name);
				profileToggle.setChecked(true); // By default we use all profiles
				profileToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						SelectionFragment.this.onProfileToggled(compoundButton, b);
					}
				});

				profilesLayout.addView(profileToggle);
			}
		}


		/**
		 * Finds the profile by the checkbox label, so profiles with the same name toggle together.
		 */
		private void onProfileToggled(CompoundButton view, boolean isChecked) {
			String name = view.getText().toString();
			for (ProfileComparisonResult p : profiles) {
				if (p.name.equals(name))
					p.importProfile = isChecked;

			}
		}
	}


	// Step of the wizard that asks for the key of a wgx import file
	public static class KeyFragment extends Fragment {

		private EditText keyField = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.importwizardkey, container, false);

			keyField = (EditText) view.findViewById(R.id.editKey);

			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			CfgImportWizard wizard = (CfgImportWizard) getActivity();
			if (wizard == null)
				return;
			wizard.setCurrentFragment(this);
		}


		/**
		 * Read by onNextClicked just before importProfiles runs the conversion.
		 */
		public String getKey() {
			return keyField.getText().toString();
		}
	}


}
