package de.eldavik.vpn.ncpmon;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.ServiceStatus;

/**
 * Show the configuration screen with entries for the general settings and the VPN profile list
 */
public class ConfigurationPrefScreen extends PreferenceActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume rather than once in onCreate, so the enabled state of the
		// profile entry follows the current service status each time the screen returns to the
		// front.
		setPreferenceScreen(buildPreferenceScreen());
	}

	/**
	 * Each call creates a fresh tree, replacing the previous screen entirely.
	 */
	private PreferenceScreen buildPreferenceScreen() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		PreferenceScreen generalPrefs = getPreferenceManager().createPreferenceScreen(this);
		generalPrefs.setIntent(new Intent(this, GeneralSettingsScreen.class));
		generalPrefs.setTitle(R.string.confGeneral);
		root.addPreference(generalPrefs);

		PreferenceScreen profilePrefs = getPreferenceManager().createPreferenceScreen(this);
		profilePrefs.setIntent(new Intent(this, ProfileListPrefScreen.class));
		profilePrefs.setTitle(R.string.confProfiles);
		// the profile list is locked while status flag 0x10 is set and the service is not connected
		if ((ServiceStatus.getStatus().flags & 0x10) > 0 &&
				!ServiceStatus.getStatus().connected) {
			// Disabling only blocks opening the profile list; the entry stays visible with its
			// title.
			profilePrefs.setEnabled(false);
		}
		root.addPreference(profilePrefs);

		return root;
	}

}
