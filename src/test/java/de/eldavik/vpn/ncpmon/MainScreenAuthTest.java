/*
 * Checks the main screen's authentication paths against TestHost's engine and the shadowed VPN
 * builder. A profile with enableLocalAuth=1 makes a connect wait for the device-credential
 * confirmation, started with request code 121. The test answers it the way Android does: it pauses
 * the screen, delivers the result and resumes. Smart-card profiles make the engine ask for a PIN
 * through PinDlg, and the test follows both its cancel and its OK paths. TestHost.tick advances
 * the engine between the checks, and connState reads 0 connected, 1 pending and 2 disconnected.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowKeyguardManager;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;

/** Authentication on the main screen: the device credential before a connect, the PIN, and Reset PIN's entry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowVpnBuilder.class)
public class MainScreenAuthTest
{
	private TestHost host;

	@After
	public void tearDown()
	{
		host.close();
	}

	/**
	 * The keyguard shadow of the host application; its two secure flags decide whether a device
	 * credential can be asked for.
	 */
	private ShadowKeyguardManager keyguard()
	{
		return shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE));
	}

	@Test
	public void localAuthenticationConnectsAfterTheDeviceCredential() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\nenableLocalAuth=1\n", null);
		// Both flags are set here, so a credential can be asked for; the test without a screen
		// lock leaves them unset and sees the switch reset.
		keyguard().setIsKeyguardSecure(true);   // the user has a screen lock
		keyguard().setIsDeviceSecure(true);
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);

		TestHost.switchOn(main);
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, request.intent.getAction());
		// The credential request must use request code 121, the same code the second test passes
		// to onActivityResult by hand.
		assertEquals(121, request.requestCode);
		TestHost.tick(1);
		assertEquals(2, main.get().connState);   // nothing goes on before the credential

		// Pausing before receiveResult and resuming after it follows the order in which Android
		// returns a result to an activity.
		main.pause();
		shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
		main.resume();
		TestHost.tick(3);
		assertEquals(0, main.get().connState);   // 0: connected
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void deviceCredentialResultBeforeTheServiceIsBoundLeavesTheScreenOpen() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\nenableLocalAuth=1\n", null);
		// the screen made anew after its process ended: the result comes before onResume binds the service
		ActivityController<MainScreen> main = Robolectric.buildActivity(MainScreen.class).create().start();
		// The result arrives while no service is bound; the test expects the screen neither to
		// finish nor to start a connect because of it.
		main.get().onActivityResult(121, Activity.RESULT_OK, null);
		main.resume();
		TestHost.idle();
		assertFalse(main.get().isFinishing());
		assertEquals(2, main.get().connState);
	}

	@Test
	public void localAuthenticationWithoutScreenLockResetsTheSwitch() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\nenableLocalAuth=1\n", null);
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);

		TestHost.switchOn(main);
		// With no secure keyguard the switch turns itself back off at once, and two ticks later
		// the state is still 2.
		assertFalse(main.get().connectSwitch.isChecked());
		TestHost.tick(2);
		assertEquals(2, main.get().connState);
	}

	@Test
	public void cancelledPinEndsTheConnectAttempt() throws Exception
	{
		// certConfigId=1 in the profile points to the entry with configId=1 in the second
		// configuration, whose pkiType=1 makes the connect ask for a PIN.
		host = new TestHost("[Smart card]\ngateway=vpn.example.com\ncertConfigId=1\n",
				"[Card]\nconfigId=1\npkiType=1\n");
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);
		TestHost.switchOn(main);
		// One tick lets the engine issue the PIN request, which starts PinDlg for a result.
		TestHost.tick(1);
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		main.pause();
		PinDlg pinDlg = host.start(PinDlg.class, request.intent).get();
		pinDlg.findViewById(R.id.pinBtnCancel).performClick();
		// returnTo hands PinDlg's cancel result back to the paused main screen.
		TestHost.returnTo(main, pinDlg);
		TestHost.tick(1);
		assertEquals(2, main.get().connState);   // 2: disconnected
		assertFalse(main.get().connectSwitch.isChecked());
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void resetPinEntryFollowsThePinAndStaysHiddenInTheTrial() throws Exception
	{
		host = new TestHost("[Smart card]\ngateway=vpn.example.com\ncertConfigId=1\n",
				"[Card]\nconfigId=1\npkiType=1\n");
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);
		TestHost.switchOn(main);
		TestHost.tick(1);
		PinDlg pinDlg = host.start(PinDlg.class, shadowOf(main.get()).getNextStartedActivityForResult().intent).get();
		((EditText) pinDlg.findViewById(R.id.pinEditPin)).setText("1234");
		// OK with the PIN "1234" passes it to the engine; after one tick the engine's iPin flag
		// reads 1.
		pinDlg.findViewById(R.id.pinBtnOk).performClick();
		TestHost.tick(1);
		assertEquals(1, host.core.getGuiFlags().iPin);   // PIN held

		Menu menu = shadowOf(main.get()).getOptionsMenu();
		// onPrepareOptionsMenu is called by hand so that the Reset PIN entry's enabled and visible
		// states reflect the PIN now held, as they would when the user opens the menu.
		main.get().onPrepareOptionsMenu(menu);
		MenuItem resetPin = menu.findItem(R.id.mainBtnResetPin);
		assertTrue(resetPin.isEnabled());   // a PIN is held
		assertFalse(resetPin.isVisible());  // the unlicensed trial hides the entry; licensed editions show it
	}
}
