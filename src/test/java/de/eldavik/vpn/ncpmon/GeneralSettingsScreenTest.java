/*
 * Runs the main screen and the general settings screen side by side: a click on the
 * hide-statistics preference must show on the main screen once it pauses and resumes.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.eldavik.vpn.R;

/** Ticking "hide statistics" in the general settings hides the main screen's statistics. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsScreenTest
{
	@Test
	public void hideStatisticsSetting()
	{
		ActivityController<MainScreen> main = Robolectric.buildActivity(MainScreen.class).setup();
		View totalTx = main.get().findViewById(R.id.txtTotalTx);
		assertEquals(View.VISIBLE, totalTx.getVisibility());

		GeneralSettingsScreen settings = Robolectric.buildActivity(GeneralSettingsScreen.class).setup().get();
		// The settings screen's preference fragment sits in the android.R.id.content container.
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
				settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		fragment.findPreference(settings.getString(R.string.generalSettingsHideStatMain)).performClick();

		// Visibility is checked only after pause and resume, and on the view held from before, so
		// the setting must reach the existing views when the main screen resumes.
		main.pause().resume();
		assertEquals(View.GONE, totalTx.getVisibility());
		assertEquals(View.GONE, main.get().findViewById(R.id.txtLblTotalTx).getVisibility());
	}
}
