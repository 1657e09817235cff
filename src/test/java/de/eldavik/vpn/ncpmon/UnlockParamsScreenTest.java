/*
 * Checks the parameter lock through the main screen's menu. The test writes a client configuration
 * whose lock section locks page 1 and holds unlock credentials, then checks that the configure
 * entry is disabled. It unlocks with a wrong and then the right password through
 * UnlockParamsScreen and locks again with the same entry. openMenu refreshes the menu state before
 * each check, and unlock drives one round trip and returns the main screen's message. tearDown
 * resets the LicenseInfo singleton, which outlives the test.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;
import de.eldavik.vpn.service.LicenseInfo;

/** Unlocking the locked parameters from the main menu, with wrong and right credentials, and locking again. */
@RunWith(RobolectricTestRunner.class)
public class UnlockParamsScreenTest
{
	/**
	 * Set by the test; tearDown closes it.
	 */
	private TestHost host;

	@After
	public void tearDown()
	{
		host.close();
		// The singleton keeps its state across tests in the same JVM, so its version and extra
		// feature are reset here.
		LicenseInfo.getInstance().setVersion(0, 0, 0);   // the lock pages are kept in a singleton
		LicenseInfo.getInstance().setExtraFeature(false);
	}

	private Menu openMenu(MainScreen main)
	{
		// The shadow's menu is the one built at creation; onPrepareOptionsMenu must run again so
		// enabled states and titles follow the current lock state.
		Menu menu = shadowOf(main).getOptionsMenu();
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** unlocks through the menu's entry with the given credentials; returns the message the main screen shows */
	private String unlock(ActivityController<MainScreen> main, String user, String password)
	{
		main.get().onOptionsItemSelected(openMenu(main.get()).findItem(R.id.mainBtnUnlockParams));
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		// Request code 4 is the one the main screen uses for this screen.
		assertEquals(4, request.requestCode);
		// The main screen is paused as Android would before the unlock screen runs in front of it.
		main.pause();
		UnlockParamsScreen screen = host.start(UnlockParamsScreen.class, request.intent).get();
		((EditText) screen.findViewById(R.id.paramUnlockEditUserId)).setText(user);
		((EditText) screen.findViewById(R.id.paramUnlockEditPass)).setText(password);
		screen.findViewById(R.id.paramUnlockBtnOk).performClick();
		// Once control is back at the main screen, the message box it raises is the latest dialog.
		TestHost.returnTo(main, screen);
		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		// android.R.id.message is the AlertDialog's own message view.
		return ((TextView) box.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void unlockWithWrongAndRightCredentialsThenLockAgain() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		File files = host.app.getFilesDir();
		try (FileOutputStream out = new FileOutputStream(new File(files, "ncpclnt.conf"))) {
			// The page1 value locks the configure entry, as asserted below; unlockUser and
			// unlockPassword are the credentials the unlock screen must match.
			out.write("[ParamLocks]\npage1=16\nunlockUser=admin\nunlockPassword=secret\n".getBytes(StandardCharsets.UTF_8));
		}
		// An empty file is enough, as only its presence counts.
		new File(files, "rwsconf.mif").createNewFile();   // the client offers the unlock entry
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);
		MainScreen screen = main.get();

		MenuItem entry = openMenu(screen).findItem(R.id.mainBtnUnlockParams);
		assertTrue(entry.isEnabled());
		assertEquals(screen.getString(R.string.mainMenuUnlockParams), entry.getTitle().toString());
		assertFalse(openMenu(screen).findItem(R.id.mainBtnConfigure).isEnabled());   // page 1 locks it

		// With the wrong password, the failure message appears and the lock stays.
		assertEquals(screen.getString(R.string.mainUnlockParamFailed), unlock(main, "admin", "guess"));
		assertFalse(openMenu(screen).findItem(R.id.mainBtnConfigure).isEnabled());

		assertEquals(screen.getString(R.string.mainUnlockParamOk), unlock(main, "admin", "secret"));
		assertTrue(openMenu(screen).findItem(R.id.mainBtnConfigure).isEnabled());
		entry = openMenu(screen).findItem(R.id.mainBtnUnlockParams);
		// After a successful unlock the same entry is titled for locking.
		assertEquals(screen.getString(R.string.mainMenuLockParams), entry.getTitle().toString());

		// Selecting the entry while unlocked locks again without opening a screen.
		screen.onOptionsItemSelected(entry);   // lock again
		assertFalse(openMenu(screen).findItem(R.id.mainBtnConfigure).isEnabled());
		assertEquals(screen.getString(R.string.mainMenuUnlockParams),
				openMenu(screen).findItem(R.id.mainBtnUnlockParams).getTitle().toString());
	}
}
