/*
 * Tests two ways into PinDlg. The first turns on the numeric-PIN setting in the general settings
 * screen, then opens the dialog directly with the profile extra and checks the input type with the
 * PIN hidden and shown. The second connects a smart-card profile from the main screen, opens the
 * PIN dialog from the intent the main screen starts for a result, and counts the GETPIN broadcasts
 * that follow a single Enter press.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;

/** The PIN dialog: the general setting "only numbers for the PIN" gives it a numeric keyboard; Enter submits the PIN. */
@RunWith(RobolectricTestRunner.class)
public class PinDlgTest
{
	@Test
	public void numericKeyboardSetting() throws Exception
	{
		TestHost host = new TestHost("[Smart card]\ngateway=vpn.example.com\ncertConfigId=1\n", null);
		GeneralSettingsScreen settings = Robolectric.buildActivity(GeneralSettingsScreen.class).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
				settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The setting must be clicked before the dialog is opened, because the dialog's input type
		// reflects the setting as it stands when the dialog starts.
		fragment.findPreference(settings.getString(R.string.generalSettingsShowOnlyNumKeybordPin)).performClick();

		Intent request = new Intent(host.app, PinDlg.class)
				.putExtra("de.eldavik.vpn.monservice.custom.intent.option.ACTIVEPROFILE", "Smart card");
		PinDlg pinDlg = host.start(PinDlg.class, request).get();
		EditText pin = pinDlg.findViewById(R.id.pinEditPin);
		// TYPE_NUMBER_VARIATION_PASSWORD masks the digits; ticking show-PIN drops only that
		// variation and leaves TYPE_CLASS_NUMBER.
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, pin.getInputType());

		pinDlg.findViewById(R.id.pinChkShowPin).performClick();   // show the PIN
		assertEquals(InputType.TYPE_CLASS_NUMBER, pin.getInputType());
		host.close();
	}

	@Test
	public void enterSubmitsThePinOnce() throws Exception
	{
		// The second text defines a certificate configuration with configId=1, which the profile's
		// certConfigId=1 points at, so connecting this profile leads the main screen to start the
		// PIN dialog.
		TestHost host = new TestHost("[Smart card]\ngateway=vpn.example.com\ncertConfigId=1\n", "[Card]\nconfigId=1\npkiType=1\n");
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);
		TestHost.switchOn(main);
		TestHost.tick(1);
		main.pause();
		PinDlg pinDlg = host.start(PinDlg.class, shadowOf(main.get()).getNextStartedActivityForResult().intent).get();
		// Clearing here keeps the first PIN request out of the count below, so the count sees only
		// what the Enter press causes.
		shadowOf(host.app).clearBroadcastIntents();

		EditText pin = pinDlg.findViewById(R.id.pinEditPin);
		// Both the down and the up event are sent, so a handler that submitted on each of them
		// would ask twice and the count of 1 would fail.
		pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// the PIN was empty, so the engine asks for it again: once for the one press
		long asks = shadowOf(host.app).getBroadcastIntents().stream()
				.filter(i -> "de.eldavik.vpn.monservice.custom.intent.action.GETPIN".equals(i.getAction())).count();
		assertEquals(1, asks);
		host.close();
	}
}
