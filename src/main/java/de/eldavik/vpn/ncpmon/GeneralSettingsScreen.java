/*
 * Shows the general settings as a preference screen built from the general_settings XML resource,
 * in a fragment that fills the activity's content view.
 */
package de.eldavik.vpn.ncpmon;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import de.eldavik.vpn.R;

/**
 * General settings on the default SharedPreferences; MainScreen, PinDlg and rwsga read them.
 */
public class GeneralSettingsScreen extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// On a recreation the fragment manager restores the fragment itself, so adding it only
		// without saved state avoids a second copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new GeneralSettingsFragment())
					.commit();
	}

	public static class GeneralSettingsFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			setPreferencesFromResource(R.xml.general_settings, rootKey);
		}
	}
}
