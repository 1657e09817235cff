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

import de.eldavik.vpn.AppResources;
import de.eldavik.vpn.TestHost;
import de.eldavik.vpn.service.LicenseInfo;

/** Unlocking the locked parameters from the main menu, with wrong and right credentials, and locking again. */
@RunWith(RobolectricTestRunner.class)
public class UnlockParamsScreenTest
{
	private TestHost host;

	@After
	public void tearDown()
	{
		host.close();
		LicenseInfo.getInstance().setVersion(0, 0, 0);   // the lock pages are kept in a singleton
		LicenseInfo.getInstance().setExtraFeature(false);
	}

	private Menu openMenu(MainScreen main)
	{
		Menu menu = shadowOf(main).getOptionsMenu();
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** unlocks through the menu's entry with the given credentials; returns the message the main screen shows */
	private String unlock(ActivityController<MainScreen> main, String user, String password)
	{
		main.get().onOptionsItemSelected(openMenu(main.get()).findItem(AppResources.IdRes.mainBtnUnlockParams));
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(4, request.requestCode);
		main.pause();
		UnlockParamsScreen screen = host.start(UnlockParamsScreen.class, request.intent).get();
		((EditText) screen.findViewById(AppResources.IdRes.paramUnlockEditUserId)).setText(user);
		((EditText) screen.findViewById(AppResources.IdRes.paramUnlockEditPass)).setText(password);
		screen.findViewById(AppResources.IdRes.paramUnlockBtnOk).performClick();
		TestHost.returnTo(main, screen);
		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		return ((TextView) box.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void unlockWithWrongAndRightCredentialsThenLockAgain() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		File files = host.app.getFilesDir();
		try (FileOutputStream out = new FileOutputStream(new File(files, "ncpclnt.conf"))) {
			out.write("[ParamLocks]\npage1=16\nunlockUser=admin\nunlockPassword=secret\n".getBytes(StandardCharsets.UTF_8));
		}
		new File(files, "rwsconf.mif").createNewFile();   // the client offers the unlock entry
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);
		MainScreen screen = main.get();

		MenuItem entry = openMenu(screen).findItem(AppResources.IdRes.mainBtnUnlockParams);
		assertTrue(entry.isEnabled());
		assertEquals(screen.getString(AppResources.StringIds.mainMenuUnlockParams), entry.getTitle().toString());
		assertFalse(openMenu(screen).findItem(AppResources.IdRes.mainBtnConfigure).isEnabled());   // page 1 locks it

		assertEquals(screen.getString(AppResources.StringIds.mainUnlockParamFailed), unlock(main, "admin", "guess"));
		assertFalse(openMenu(screen).findItem(AppResources.IdRes.mainBtnConfigure).isEnabled());

		assertEquals(screen.getString(AppResources.StringIds.mainUnlockParamOk), unlock(main, "admin", "secret"));
		assertTrue(openMenu(screen).findItem(AppResources.IdRes.mainBtnConfigure).isEnabled());
		entry = openMenu(screen).findItem(AppResources.IdRes.mainBtnUnlockParams);
		assertEquals(screen.getString(AppResources.StringIds.mainMenuLockParams), entry.getTitle().toString());

		screen.onOptionsItemSelected(entry);   // lock again
		assertFalse(openMenu(screen).findItem(AppResources.IdRes.mainBtnConfigure).isEnabled());
		assertEquals(screen.getString(AppResources.StringIds.mainMenuUnlockParams),
				openMenu(screen).findItem(AppResources.IdRes.mainBtnUnlockParams).getTitle().toString());
	}
}
