package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import de.eldavik.vpn.AppResources;
import de.eldavik.vpn.TestHost;

/** The main screen bound to the monitor service: profiles, connect and disconnect, the PIN dialog. */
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

	/** switches the main screen on; the standard edition's trial dialog is answered OK */
	private void switchOn(ActivityController<MainScreen> main)
	{
		main.get().connectSwitch.setChecked(true);
		ShadowActivity.IntentForResult trial = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(TrialDlg.class.getName(), trial.intent.getComponent().getClassName());
		main.pause();
		shadowOf(main.get()).receiveResult(trial.intent, Activity.RESULT_OK, null);
		main.resume();
		TestHost.idle();
	}

	@Test
	public void listsThePhonebooksProfiles() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n[Home office]\ngateway=home.example.com\n", null);
		MainScreen main = host.start(MainScreen.class, null).get();

		SpinnerAdapter profiles = main.profileSpinner.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < profiles.getCount(); i++)
			names.add(profiles.getItem(i).toString());
		assertEquals(Arrays.asList("Home office", "Office"), names);
	}

	@Test
	public void connectsAndDisconnects() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);

		switchOn(main);
		TestHost.tick(3);
		assertEquals(0, main.get().connState);   // 0: connected
		assertTrue(main.get().connectSwitch.isChecked());
		assertTrue(TestHost.ShadowVpnBuilder.tunnel.contains("route 0.0.0.0/0"));

		main.get().connectSwitch.setChecked(false);
		TestHost.idle();
		assertEquals(2, main.get().connState);   // 2: disconnected
	}

	@Test
	public void pinRequestReachesPinDlgAndItsAnswerTheEngine() throws Exception
	{
		host = new TestHost("[Smart card]\ngateway=vpn.example.com\ncertConfigId=1\n",
				"[Card]\nconfigId=1\npkiType=1\n");
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);

		switchOn(main);
		TestHost.tick(1);
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(PinDlg.class.getName(), request.intent.getComponent().getClassName());
		assertEquals("Smart card", request.intent.getStringExtra("de.eldavik.vpn.monservice.custom.intent.option.ACTIVEPROFILE"));

		PinDlg pinDlg = host.start(PinDlg.class, request.intent).get();
		((EditText) pinDlg.findViewById(AppResources.IdRes.pinEditPin)).setText("1234");
		((Button) pinDlg.findViewById(AppResources.IdRes.pinBtnOk)).performClick();
		assertTrue(pinDlg.isFinishing());

		TestHost.tick(3);
		assertEquals(1, host.core.getGuiFlags().iPin);   // the engine holds the PIN
		assertEquals(0, main.get().connState);
	}
}
