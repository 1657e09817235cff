/*
 * Runs the main screen bound to the monitor service through TestHost, with the VPN builder
 * shadowed so that tunnel records the routes. Connects start from the switch or the menu, pass the
 * trial dialog and, when Android asks, the VPN consent; the test then advances the engine with
 * TestHost.tick. PIN requests go to PinDlg, and network changes are faked by setting the active
 * network and sending CONNECTIVITY_ACTION. The screen's connState reads 0 connected, 1 pending and
 * 2 disconnected, while the engine's getConnectState uses other numbers.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;

/**
 * The main screen bound to the monitor service: profiles, connect and disconnect (switch, menu, trial
 * dialog, VPN consent), the PIN dialog, network changes and Exit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowVpnBuilder.class)
public class MainScreenServiceTest
{
	private TestHost host;

	@After
	public void tearDown()
	{
		host.close();
	}

	/** the connect entry of the menu as the user opens it */
	private MenuItem connectEntry(MainScreen main)
	{
		Menu menu = shadowOf(main).getOptionsMenu();
		// Prepared by hand so the connect entry's title matches the current connState.
		main.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.mainBtnConnect);
	}

	/** the phone is on a network of this type now, and Android tells the app */
	private void network(int type)
	{
		ConnectivityManager connectivity = (ConnectivityManager) host.core.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The given type (Wi-Fi or mobile) becomes the active connected network; the broadcast and
		// the idle that follows let the app's receivers react to it.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestHost.idle();
	}

	/** ConnectivityReceiver compares the local address of the machine's own interfaces */
	private static Bitmap picture(MainScreen main)
	{
		// The bitmap shown in imgAnimation; the tests compare these with sameAs to see that the
		// picture changes with the connection state.
		return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imgAnimation)).getDrawable()).getBitmap();
	}

	@Test
	public void showsProfilesSwitchPictureAndStatistics() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n[Home office]\ngateway=home.example.com\n", null);
		MainScreen main = host.start(MainScreen.class, null).get();

		// The profiles are listed sorted by name, not in the order of the configuration.
		assertEquals(Arrays.asList("Home office", "Office"), TestHost.profiles(main));
		assertTrue(main.connectSwitch.isShown());
		assertFalse(main.connectSwitch.isChecked());
		assertNotNull(picture(main));
		assertTrue(main.findViewById(R.id.txtLblTimeOnline).isShown());
		assertTrue(main.findViewById(R.id.txtTimeOnline).isShown());
	}

	@Test
	public void selectedProfileBecomesTheEnginesActiveProfile() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n[Home office]\ngateway=home.example.com\n", null);
		MainScreen main = host.start(MainScreen.class, null).get();
		assertEquals("Home office", host.core.getActiveUserName());   // none was active: the first is taken

		main.profileSpinner.setSelection(1);
		TestHost.idle();
		assertEquals("Office", host.core.getActiveUserName());
	}

	@Test
	public void connectsWithTheSwitchAndDisconnectsWithTheMenu() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);
		Bitmap disconnected = picture(main.get());

		TestHost.switchOn(main);
		TestHost.tick(1);
		// One tick after the switch the connect is pending, and the menu entry then offers Stop.
		assertEquals(1, main.get().connState);   // 1: pending
		assertEquals(main.get().getString(R.string.mainBtnStop), connectEntry(main.get()).getTitle().toString());
		TestHost.tick(2);
		assertEquals(0, main.get().connState);   // 0: connected
		assertTrue(main.get().connectSwitch.isChecked());
		assertEquals(main.get().getString(R.string.mainBtnDisconnect), connectEntry(main.get()).getTitle().toString());
		// The picture while connected differs from the disconnected one, and it returns after the
		// disconnect.
		assertFalse(disconnected.sameAs(picture(main.get())));
		assertTrue(((TextView) main.get().findViewById(R.id.txtTimeOnline)).getText().toString().endsWith(" sec."));
		// A default route among the builder calls shows that the tunnel was built for all traffic.
		assertTrue(TestHost.ShadowVpnBuilder.tunnel.contains("route 0.0.0.0/0"));

		main.get().onOptionsItemSelected(connectEntry(main.get()));
		TestHost.idle();
		assertEquals(2, main.get().connState);   // 2: disconnected
		assertFalse(main.get().connectSwitch.isChecked());
		assertEquals(main.get().getString(R.string.mainBtnConnect), connectEntry(main.get()).getTitle().toString());
		assertTrue(disconnected.sameAs(picture(main.get())));
	}

	@Test
	public void trialDialogGoesOnWithOneButtonOfThreeAndBackResetsTheSwitch() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);
		// The switch is set directly and the trial dialog is then started by TestHost.startTrial.
		main.get().connectSwitch.setChecked(true);
		TrialDlg trial = TestHost.startTrial(main);

		int goesOn = 0;
		// Every button is enabled; only the one labelled with trialDlgClose lets the connect go
		// on, and each other button opens the app's store page and leaves the dialog open.
		for (Button button : TestHost.trialButtons(trial)) {
			assertTrue(button.isEnabled());
			if (button.getText().toString().equals(trial.getString(R.string.trialDlgClose))) {
				goesOn++;
				continue;
			}
			button.performClick();   // the store's page instead
			Intent store = shadowOf(trial).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=de.eldavik.vpn", store.getDataString());
			assertFalse(trial.isFinishing());
		}
		assertEquals(1, goesOn);

		// Leaving by Back instead of Close resets the switch, and the engine gets no connect
		// request.
		trial.onBackPressed();
		TestHost.returnTo(main, trial);
		assertFalse(main.get().connectSwitch.isChecked());
		TestHost.tick(2);
		assertEquals(2, main.get().connState);
		assertEquals(0, host.core.getConnectRequested());
	}

	@Test
	public void menuConnectsAfterTheUsersVpnConsent() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		Intent consent = new Intent("com.android.vpndialogs.ConfirmDialog");
		ShadowVpnService.setPrepareResult(consent);   // Android asks the user before the first VPN
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);

		main.get().onOptionsItemSelected(connectEntry(main.get()));
		assertTrue(main.get().connectSwitch.isChecked());
		// passTrial leaves the trial dialog by the button that lets the connect go on.
		TestHost.passTrial(main);
		TestHost.tick(2);
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(consent.getAction(), request.intent.getAction());
		// The VPN consent is requested with request code 1.
		assertEquals(1, request.requestCode);

		main.pause();
		// With no prepare intent left, the next prepare call needs no consent and the connect can
		// go on.
		ShadowVpnService.setPrepareResult(null);   // the user allowed it
		shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
		main.resume();
		TestHost.tick(3);
		assertEquals(0, main.get().connState);
		assertTrue(main.get().connectSwitch.isChecked());
	}

	@Test
	public void pinRequestReachesPinDlgAndItsAnswerTheEngine() throws Exception
	{
		host = new TestHost("[Smart card]\ngateway=vpn.example.com\ncertConfigId=1\n",
				"[Card]\nconfigId=1\npkiType=1\n");
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);

		TestHost.switchOn(main);
		TestHost.tick(1);
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(PinDlg.class.getName(), request.intent.getComponent().getClassName());
		// The PIN dialog receives the active profile's name in this extra.
		assertEquals("Smart card", request.intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.option.ACTIVEPROFILE"));
		assertNull(shadowOf(main.get()).getNextStartedActivityForResult());   // once, though the trial dialog paused the screen

		PinDlg pinDlg = host.start(PinDlg.class, request.intent).get();
		((EditText) pinDlg.findViewById(R.id.pinEditPin)).setText("1234");
		((Button) pinDlg.findViewById(R.id.pinBtnOk)).performClick();
		assertTrue(pinDlg.isFinishing());

		// Three ticks let the engine take the PIN and finish the connect.
		TestHost.tick(3);
		assertEquals(1, host.core.getGuiFlags().iPin);   // the engine holds the PIN
		assertEquals(0, main.get().connState);
	}

	@Test
	public void networkChangeDisconnectsAndReconnectsWhatTheUserAskedFor() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		// Set before the screen starts, so the first connect happens on Wi-Fi.
		network(ConnectivityManager.TYPE_WIFI);
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);
		TestHost.switchOn(main);
		TestHost.tick(3);
		assertEquals(0, main.get().connState);

		// Cleared so that a new default route proves the tunnel was built again after the change.
		TestHost.ShadowVpnBuilder.tunnel.clear();
		network(ConnectivityManager.TYPE_MOBILE);
		TestHost.tick(3);
		assertTrue(TestHost.ShadowVpnBuilder.tunnel.contains("route 0.0.0.0/0"));   // dropped and built again
		// The engine reports 2 here while the screen's connState reads 0, so the two states use
		// different numbers.
		assertEquals(2, host.core.getConnectState());
		assertEquals(0, main.get().connState);
		assertTrue(main.get().connectSwitch.isChecked());

		// Turning the switch off withdraws the user's request, so the next network change must not
		// reconnect.
		main.get().connectSwitch.setChecked(false);
		TestHost.idle();
		network(ConnectivityManager.TYPE_WIFI);
		TestHost.tick(3);
		assertEquals(2, main.get().connState);          // not asked for: stays down
		assertEquals(0, host.core.getConnectState());
	}

	@Test
	public void exitDisconnectsAndReleasesTheMonitor() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);
		TestHost.switchOn(main);
		TestHost.tick(3);
		assertEquals(0, main.get().connState);

		// Exit from the menu disconnects, clears the connect request and stops the service.
		main.get().onOptionsItemSelected(shadowOf(main.get()).getOptionsMenu().findItem(R.id.mainBtnExit));
		TestHost.idle();
		assertEquals(0, host.core.getConnectState());
		assertEquals(0, host.core.getConnectRequested());
		assertEquals(2, main.get().connState);
		assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
	}
}
