/*
 * Reaches the import wizard the way a user does. A file goes into the external import folder, the
 * import screen's import sub-screen opens, and the file's entry is clicked. The activity the
 * screen requested for result is then started with that intent on the shared TestHost. Tests press
 * next between pages and check the host's profiles, the phonebook file or the wizard's error text.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;
import de.eldavik.vpn.service.ini2phone;
import de.eldavik.vpn.service.VpnUtils;

/** The profile-file import wizard as the import screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class CfgImportWizardTest
{
	private TestHost host;
	private File importDir;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		importDir = new File(Environment.getExternalStorageDirectory(), VpnUtils.importDir);
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		host.installExt2ini();
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	/** clicks the profile file on the import screen and starts the wizard it asks for */
	private CfgImportWizard startWizard(String fileName, String text) throws Exception
	{
		// write creates the import folder itself, since setUp does not.
		ImportScreenTest.write(new File(importDir, fileName), text);
		ActivityController<ImportScreen> screen = host.start(ImportScreen.class, null);
		PreferenceFragmentCompat imports = ImportScreenTest.open(screen, R.string.importScreenImport);
		ImportScreenTest.titled(imports.getPreferenceScreen(), fileName).performClick();
		Intent wizard = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals(CfgImportWizard.class.getName(), wizard.getComponent().getClassName());
		// host.start runs setup and idles the main looper, so the wizard's first page is built
		// when this returns.
		return host.start(CfgImportWizard.class, wizard).get();
	}

	private static void next(CfgImportWizard wizard)
	{
		((Button) wizard.findViewById(R.id.btnNext)).performClick();
		// Idling lets the page change and anything the click posted to the main thread run before
		// the caller looks at the views.
		TestHost.idle();
	}

	@Test
	public void integratesTheChosenProfilesWithXauthCredentials() throws Exception
	{
		CfgImportWizard wizard = startWizard("branch.ini",
				"[Branch]\ngateway=branch.example.com\nuseXAuth=1\n[Lab]\ngateway=lab.example.com\n");

		LinearLayout selection = wizard.findViewById(R.id.importSelectionProfilesLayout);
		// One checkbox per section of branch.ini, in file order, so child 1 is Lab.
		assertEquals(2, selection.getChildCount());
		((CheckBox) selection.getChildAt(1)).setChecked(false);   // Lab stays out
		next(wizard);

		((EditText) wizard.findViewById(R.id.editXauthUserId)).setText("alice");
		((EditText) wizard.findViewById(R.id.editXauthPassword1)).setText("secret");
		((EditText) wizard.findViewById(R.id.editXauthPassword2)).setText("secret");
		next(wizard);

		Button finish = wizard.findViewById(R.id.btnNext);
		// Polled in real time: each try sleeps 10 ms and then runs due main-thread work, giving up
		// after 200 tries, about two seconds; the label check below then decides.
		for (int i = 0; i < 200 && !finish.isEnabled(); i++) {
			Thread.sleep(10);
			TestHost.idle();
		}
		assertEquals(wizard.getString(R.string.import_wizard_button_finish), finish.getText().toString());
		next(wizard);

		assertTrue(wizard.isFinishing());
		// Lab was unticked, so only Branch joins the host's existing Office profile, in that
		// order.
		assertEquals(Arrays.asList("Office", "Branch"), host.core.getProfileNames());
		String phonebook = new String(Files.readAllBytes(new File(VpnUtils.configFile).toPath()));
		// The phonebook text is the assertion message, so a failure shows what was written.
		assertTrue(phonebook, phonebook.contains("userName=alice") && phonebook.contains("password=secret"));
	}

	@Test
	public void showsTheErrorOfAWrongKeyAndOfAFailedConversion() throws Exception
	{
		CfgImportWizard wizard = startWizard("secret.wgx", "; key=right\n[Secret]\ngateway=s.example.com\n");
		((EditText) wizard.findViewById(R.id.editKey)).setText("wrong");
		next(wizard);
		assertEquals(wizard.getString(R.string.import_wizard_error_box_decrypt),
				((TextView) wizard.findViewById(R.id.txtImportErrorText1)).getText().toString());

		// This file's error shows as soon as the wizard starts, without pressing next; the first
		// wizard stays open on the same host.
		wizard = startWizard("broken.pcf", "not a profile file\n");
		assertEquals(wizard.getString(R.string.import_wizard_error_ext2ini_failed),
				((TextView) wizard.findViewById(R.id.txtImportErrorText1)).getText().toString());
	}

	@Test
	public void aClosedConverterReportsItsConfigurationFetchAsFailed()
	{
		// The converter is used on its own: getConfiguration after close is expected to report a
		// non-zero status.
		ini2phone converter = new ini2phone();
		assertTrue(converter.open());
		converter.close();
		assertNotEquals(0, converter.getConfiguration().status);
	}
}
