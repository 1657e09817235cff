package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.eldavik.vpn.AppResources;
import de.eldavik.vpn.TestHost;

/** The general setting "only numbers for the PIN" gives the PIN dialog a numeric keyboard. */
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
		fragment.findPreference(settings.getString(AppResources.StringIds.generalSettingsShowOnlyNumKeybordPin)).performClick();

		Intent request = new Intent(host.app, PinDlg.class)
				.putExtra("de.eldavik.vpn.monservice.custom.intent.option.ACTIVEPROFILE", "Smart card");
		PinDlg pinDlg = host.start(PinDlg.class, request).get();
		EditText pin = pinDlg.findViewById(AppResources.IdRes.pinEditPin);
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, pin.getInputType());

		pinDlg.findViewById(AppResources.IdRes.pinChkShowPin).performClick();   // show the PIN
		assertEquals(InputType.TYPE_CLASS_NUMBER, pin.getInputType());
		host.close();
	}
}
