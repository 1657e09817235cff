/*
 * Edits one VPN profile through a root menu and five sub-screens: standard, IPsec, split
 * tunneling, extended authentication and connection settings. All screens read and write one
 * profile-settings object held by the activity. The first sub-screen built fetches that object
 * from the bound service or creates a new one. Each sub-screen builds its preferences in code once
 * the service is connected and started. Listeners check the input, write it into the shared
 * settings and refresh the screen, which also hides or shows dependent entries and disables
 * entries whose lock bit is set. Each back press first lets the open standard or split-tunneling
 * screen store its pending edits, then copies, adds or saves the profile through the service.
 */
package de.eldavik.vpn.ncpmon;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.EditText;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.LicenseInfo;
import de.eldavik.vpn.service.VpnUtils;
import de.eldavik.vpn.service.ncpmonlibCertConfInfo;
import de.eldavik.vpn.service.ncpmonlibProfileSettings;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Holds the state that every nested fragment shares. The fragments reach it by casting
 * getActivity(), so they must only be hosted by this activity. The service fields monService,
 * monConnected and monStarted, and the bind calls, come from ConnPreferenceActivity.
 */
public class ProfileConfPrefScreen			extends			ConnPreferenceActivity
{
	/**
	 * The one settings object that all sub-screens edit. It stays null until a sub-screen loads or
	 * creates it, or until restore rebuilds it from the bundle, and saveProfile does nothing while
	 * it is null.
	 */
	public 	ncpmonlibProfileSettings	settings;
	
	/**
	 * The name under which the profile is stored in the service. An empty string makes
	 * createScreen start from fresh settings with a generated name. After each successful save it
	 * follows settings.profileName, so a rename is applied to the right stored profile.
	 */
	private String						originalProfileName;
	/**
	 * Set from the intent and cleared by saveProfile once CopyProfile succeeds, so later saves
	 * update the copy instead of copying again.
	 */
	private Boolean						isCopy;
	/**
	 * Set from the intent and cleared by saveProfile once AddNewProfile succeeds, so later back
	 * presses update the profile instead of adding it a second time.
	 */
	private Boolean						isNew;

	private String						p12FileName = null;
	private String						pkiConfigName = null;
	
	/**
	 * Set by onRestoreInstanceState when the bundle held settings. The next createScreen clears it
	 * and keeps the restored object instead of loading the profile again.
	 */
	private boolean						stateRestored = false;
	/**
	 * Marks that settings were created or fetched, so sub-screens opened later reuse the same
	 * object and keep the edits made on earlier screens.
	 */
	private boolean						settingsLoaded = false;
	/**
	 * The fragment manager re-creates the fragments from saved state. This flag stops
	 * onNcpMonServiceConnected from adding a second root fragment on top of the restored one.
	 */
	private boolean						hasSavedState = false;
	/**
	 * Set by the root fragment when it builds its preferences. Until then onBackPressed saves,
	 * where possible, but neither pops nor finishes.
	 */
	private boolean						rootFragmentCreated = false;
	
	/**
	 * Set only by the standard and split-tunneling screens in createScreen. onBackPressed uses it
	 * to make the open one store its pending values before the save.
	 */
	public PreferenceFragmentCompat		currentFragment;
	
	/**
	 * Profile names from the service, read again by every createScreen. nextNewProfileName and
	 * isProfileNameFree check new names against this list.
	 */
	List<String> profileNames;
	
	
//	===================================================
//
//	Activity creation
//
//	===================================================
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


	    // The intent tells which profile to edit and whether it is a copy or a new profile.
	    Bundle extras = getIntent().getExtras();
	    
	    if(extras != null)
	    {
	        // Bundle.getString gives null when the key is absent. An empty name makes createScreen
	        // build fresh default settings.
	        originalProfileName = extras.getString("de.eldavik.vpn.mon.custom.intent.extra.CONFPROFILENAME");
	        // Bundle.getBoolean gives false when the key is absent, so a missing flag means the
	        // profile is neither a copy nor new.
	        isCopy = extras.getBoolean("de.eldavik.vpn.mon.custom.intent.extra.CONFISCOPY");           
	        isNew = extras.getBoolean("de.eldavik.vpn.mon.custom.intent.extra.CONFISNEW");           
	    }
	    else
	    {
	    	// Without extras the empty name makes createScreen start from default settings with a
	    	// generated name.
	    	originalProfileName = "";
	        isCopy = false;
	        isNew = false;
	    }		
	    	    
    	// A non-null bundle means the activity is being re-created, and the fragment manager
    	// brings the fragments back itself.
    	if(savedInstanceState != null)
    		hasSavedState = true;
	    
		// The screens are built only after onNcpMonServiceConnected runs. A failed bind is only
		// logged here, and nothing else in this class reacts to it.
		if (bindMonService() == false)
			Log.v("ProfileListPrefScreen", "----------Binding to service has failed--------");	    

	}




	/**
	 * Each fragment calls this from onResume, so the action bar shows the title of the screen in
	 * front.
	 */
	public void showTitle(String titleString)
	{
		getSupportActionBar().setTitle(titleString);		
	}
	
	/**
	 * Every createScreen checks this first and builds no screen while it is true, because each of
	 * them calls into monService.
	 */
	public boolean isNotReady()
	{
		if(monService == null || !monConnected || !monStarted)
			return true;
		else
			return false;
	}
	
	
//	===================================================
//
//	Save / restore instance state handling
//
//	===================================================

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Settings are written to the bundle once a sub-screen has loaded them. Name, flags and
		// file names are always written.
		if(settings != null)
		{
			// onRestoreInstanceState recognises saved settings by the "profileName" key and only
			// rebuilds settings when that key is present.
			settings.SaveToBundle(outState);
		}
		
		// These keys must match the ones onRestoreInstanceState reads. The name, the flags and the
		// file names are read back without a presence check.
		outState.putString("orgProfileName", originalProfileName);         
 		outState.putBoolean("isCopy", isCopy);         
 		outState.putBoolean("isNew", isNew);         
		outState.putString("p12FileName", p12FileName);         
		outState.putString("pkiConfigName", pkiConfigName);         
		
		// The super call stores the fragment manager's state, which lets the open sub-screen come
		// back after re-creation.
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{

 		// Only settings that were saved are restored. This tells the next createScreen to keep
 		// them instead of fetching them from the service again.
 		if(inState.containsKey("profileName"))
 		{
 			// Consumed and reset by the next createScreen, which then skips loading and keeps
 			// these settings.
 			stateRestored = true;

 			// A fresh object replaces whatever settings the activity held, and it is filled only
 			// from the bundle.
 			settings = new ncpmonlibProfileSettings();
 			settings.LoadFromBundle(inState);
 		}

	    // getString gives null if the key is missing, which happens when the bundle was not
	    // written by onSaveInstanceState.
	    originalProfileName = inState.getString("orgProfileName");
	    isCopy = inState.getBoolean("isCopy");           
	    isNew = inState.getBoolean("isNew");           
    	p12FileName = inState.getString("p12FileName");
    	pkiConfigName = inState.getString("pkiConfigName");
		
		// The super call comes last, after the fields are set, so fragments restored from here on
		// see the settings and flags.
		super.onRestoreInstanceState(inState);						
	}
	
	
//	===================================================
//
//	Save the profile and apply pending fragment changes when leaving
//
//	===================================================

	@Override
	public void onBackPressed() 
	{
		// The open fragment writes its pending values into settings first, and then the profile
		// is saved with them.
		// Only these two screens keep edits outside settings that must be written back on leaving.
		if(currentFragment instanceof SplitTunnelingConfigFragment)
		{
			((SplitTunnelingConfigFragment) currentFragment).saveNetworks();
			// Cleared so that a later back press from the root does not ask a screen that is no
			// longer shown to store its values again.
			currentFragment = null;
		}
		else if(currentFragment instanceof StandardConfigFragment)
		{
			((StandardConfigFragment) currentFragment).applyChanges();
			// applyChanges may create or delete certificate configurations in the service before
			// saveProfile runs, so its order ahead of the save matters.
			currentFragment = null;
		}
		// Runs on every back press, also from the IPsec, extended-authentication and connection
		// screens. Their listeners write straight into settings, so they need no flush step first.
		saveProfile();

		// Before the root fragment exists, for example while the service is still connecting, back
		// press saves at most and neither navigates nor finishes.
		if(rootFragmentCreated)
		{
			// If a sub-screen is on the back stack it is popped back to the root. From the root
			// itself the activity finishes.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) 
				getSupportFragmentManager().popBackStack();
			else
				finish();
		}	

	}
	
	
	/**
	 * Returns false when the service is not ready or no sub-screen has loaded the settings yet.
	 * Failures reported by the service are logged, but true is still returned.
	 */
	public boolean saveProfile()
	{
		// monStarted is set in onNcpMonServiceConnected only when the service reports ready.
		// settings stays null until a sub-screen has loaded it or restore has rebuilt it.
		if(monService == null || !monConnected || !monStarted || settings == null)
    		return false;
		
		
		// Exactly one of the three paths runs. A copy goes first because isCopy and isNew are not
		// checked against each other.
		if(isCopy)
		{
			// For the copy, policy indexes that are not -1 are set to 0. The IPsec screen shows -1
			// as automatic and any other index as user-defined, so a copied user-defined policy
			// stays user-defined.
			if(settings.ipsecPolIndex != -1)
				settings.ipsecPolIndex = 0;
			
			if(settings.ikePolIndex != -1)
				settings.ikePolIndex = 0;

			// Only the standard screen renames a copy when it loads it; settings another sub-screen
			// loaded still carry the source's name.
			if(settings.profileName.equals(originalProfileName))
				settings.profileName = nextNewProfileName();
			
			// CopyProfile gets the source name and the edited settings. On failure isCopy stays
			// set, so the next back press tries the copy again.
			if(monService.monLib.CopyProfile(originalProfileName, settings) == false)
			{
				Log.v("ProfileListPrefScreen", "Save profile copy failed");
			}
			else
				isCopy = false;
		}

		else if(isNew)
		{
			// On failure isNew stays set, so the next back press tries to add the profile again.
			if(monService.monLib.AddNewProfile(settings) == false)
			{
				Log.v("ProfileListPrefScreen", "Save new profile failed");
			}
			else
				isNew = false;
		}
		else
		{
			// Saved under the old name, so a rename in settings.profileName is applied to the
			// stored profile. For example, renaming "Office" to "Home" saves under "Office", and
			// originalProfileName then becomes "Home".
			if(monService.monLib.SaveProfileSettings(originalProfileName, settings) == false)
			{
				Log.v("ProfileListPrefScreen", "Save profile failed");
			}
		}			
		
		// Once in the phonebook, the profile is saved under its current name from then on, so the
		// next sub-screen left (or the root) updates it instead of adding it again.
		if(!isCopy && !isNew)
			originalProfileName = settings.profileName;
		
		// Returns true even when the service call failed. Only the guard at the top returns false.
		return true;
	}

	
//	===================================================
//
//	React on service connections
//
//	===================================================
	
	@Override
	protected void onNcpMonServiceConnected()
	{
		// monStarted is set only when the service reports ready, and isNotReady checks it.
		if(monService.isReady())
			monStarted = true;

		// The root is added only on a fresh start. When the activity is re-created the fragment
		// manager restores the root and any open sub-screen. If the service was not ready,
		// monStarted stays false and the sub-screens build no screen.
		if(!hasSavedState)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ProfileConfPrefScreenFragment()).commit();
	}	
			
	@Override
	protected void onDestroy() 
	{
		// isChangingConfigurations is true while the activity is re-created, for example on
		// rotation. In that case the binding is kept, and it is released only when the activity
		// really goes away.
		if(!isChangingConfigurations())
		{
			if(monService != null && monConnected)
				unbindMonService();
		}
		
		super.onDestroy();
	}	

	
	// returns the first default profile name not used by an existing profile
	private String nextNewProfileName()
	{
		boolean foundName;
		String newName;
		
		// The bound is inclusive. n existing names give n+1 distinct candidates, so at least one
		// is free. For example, with profiles "X" and "<base> 1", candidate "<base> 1" is taken at
		// i=0 and "<base> 2" is returned at i=1.
		for (int i = 0; i <= profileNames.size(); i++) 
		{
			// Candidates are the localized base string, a space and a counter starting at 1.
			newName = getString(R.string.profileConfNewProfileName) + " " + (i + 1); 
			
			foundName = false;
			// Exact, case-sensitive match against every known name. This gives a quadratic scan,
			// which stays small for a phonebook-sized list.
			for (String tmpName : profileNames) 
			{
				if (tmpName.equals(newName))
				{
					foundName = true;
					break;
				}
			}
			
			if (!foundName)
				return newName;
		}	
		
		return getString(R.string.profileConfNewProfileName) + " 1"; 
	}

	
	/**
	 * The root menu. Its preferences come from the XML resource, and the sub-screens below are
	 * opened from it.
	 */
	public static class ProfileConfPrefScreenFragment extends PreferenceFragmentCompat
	{
	    /**
	     * The root-created flag is set before the resource is inflated, so back handling works as
	     * soon as the root exists.
	     */
	    @Override
	    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) 
	    {
	    	((ProfileConfPrefScreen)getActivity()).rootFragmentCreated = true;
	        // rootKey lets the framework show a nested screen of the same XML resource when one is
	        // requested.
	        setPreferencesFromResource(R.xml.profileconfpreference, rootKey);
	    }
	    
	    /**
	     * The title is set on each resume, so it is correct again when the user returns from a
	     * sub-screen.
	     */
	    @Override
	    public void onResume()
	    {
	        super.onResume();
			((ProfileConfPrefScreen)getActivity()).showTitle("Profile Configuration");
	    }
	}
	
	
//	====================================================================
//	
// 	Profile Configuration -> Standard Configuration
//	
//	====================================================================
	
	public static class StandardConfigFragment extends PreferenceFragmentCompat
	{
	    /**
	     * The categories and preferences are kept as fields because updateSummaries and
	     * updateLocks add, remove, fill and disable them after the screen is built.
	     */
	    PreferenceCategory generalCategory = null;
		PreferenceCategory vpnCategory = null;
		PreferenceCategory haCategory;
		PreferenceScreen rootScreen = null;
	    
		EditTextPreference profileNamePref = null;
		EditTextPreference gatewayPref = null;
		ListPreference extendedAuthPref = null;
		EditTextPreference usernamePref = null;
		EditTextPreference passwordPref = null;
		ListPreference tunnelIpVersionPref = null;
		EditTextPreference pskPref = null;
		CheckBoxPreference pathFinderPref = null;
		
		/**
		 * Created only when LicenseInfo reports the free version. Otherwise it stays null, which
		 * updateSummaries and updateLocks check before using it.
		 */
		private ListPreference userCertPref = null;
		private ListPreference exchangeModePref = null;
		private ListPreference vpnIdSrcPref = null;
		private ListPreference authTypePref = null;
		
		CheckBoxPreference haActivationPref = null;
		EditTextPreference haSrv1Pref = null;
		EditTextPreference haSrv2Pref = null;
		CheckBoxPreference useLastHaPref = null;
		EditTextPreference dveSecretPref = null;
		
		/**
		 * Filled in createScreen and reused by resolveCertConfigId to find the current and the
		 * chosen configuration. It is null if the service returned none.
		 */
		List<ncpmonlibCertConfInfo> certConfigs = null;
		
		/**
		 * Full path of the file picked in the certificate list, or null. It is set when a file
		 * entry is chosen, or when the loaded configuration has a user file.
		 */
		private String selectedFile = null;
		/**
		 * Name of the existing certificate configuration in use, or null. It is cleared whenever a
		 * file or "none" is chosen.
		 */
		private String selectedConfigName = null;
		
			
	    /**
	     * createScreen may return null, for example when the service is not ready or loading
	     * fails, and the fragment then shows an empty screen.
	     */
	    @Override
	    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) 
	    {
	    	setPreferenceScreen(createScreen());
	    }
	    
	    @Override
	    public void onResume()
	    {
	        super.onResume();
	        // set the activity's title
			((ProfileConfPrefScreen)getActivity()).showTitle("Standard Configuration");
	    }
	    
	    
	    /**
	     * Builds the standard screen from the shared settings. It first makes sure settings exist
	     * (restored, already loaded, fetched or new), then reads the certificate configurations
	     * and the files in the certificate folder into the certificate list. After that it creates
	     * every preference and lets updateSummaries fill in the values, set visibility and apply
	     * locks.
	     */
	    private PreferenceScreen createScreen()
	    {
			// The service calls below need a connected and started service.
			if(((ProfileConfPrefScreen)getActivity()).isNotReady())
				return null;

			((ProfileConfPrefScreen)getActivity()).currentFragment = this;
			
			((ProfileConfPrefScreen)getActivity()).profileNames = ((ProfileConfPrefScreen)getActivity()).monService.getProfileNames();
			
			// The list is fetched again on each build, so name checks see profiles added elsewhere
			// since the last screen.
			if (((ProfileConfPrefScreen)getActivity()).profileNames == null) 
			{
				Log.e("ProfileListPrefScreen", "Get profile names failed");
				return null;
			}

			// The preference manager's context carries the theme for preferences created in code.
			Context context = getPreferenceManager().getContext();

			// There are three cases. Restored settings are kept and the flag is consumed. Settings
			// not loaded yet are created or fetched. Settings already loaded by another sub-screen
			// are left untouched, so edits made there survive.
			if(!((ProfileConfPrefScreen)getActivity()).stateRestored)
			{
				if(!((ProfileConfPrefScreen)getActivity()).settingsLoaded)
				{
					// An empty original name means a new profile, so default settings get the
					// first free generated name.
					if (((ProfileConfPrefScreen)getActivity()).originalProfileName.compareTo("") == 0)
					{			
						((ProfileConfPrefScreen)getActivity()).settings = new ncpmonlibProfileSettings();
						((ProfileConfPrefScreen)getActivity()).settings.profileName = ((ProfileConfPrefScreen)getActivity()).nextNewProfileName();
						((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
					}
					else
					{
						((ProfileConfPrefScreen)getActivity()).settings = ((ProfileConfPrefScreen)getActivity()).monService.monLib.GetProfileSettings(((ProfileConfPrefScreen)getActivity()).originalProfileName);
						// If the fetch fails no screen is built, and settingsLoaded stays false so
						// the next build tries again.
						if (((ProfileConfPrefScreen)getActivity()).settings == null)
							return null;
						((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
					}
					
					// A copy gets a free name as soon as it is loaded, so the name field never
					// shows the source's name here.
					if (((ProfileConfPrefScreen)getActivity()).isCopy)
						((ProfileConfPrefScreen)getActivity()).settings.profileName = ((ProfileConfPrefScreen)getActivity()).nextNewProfileName();
				}
				else
					((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
			}
			else
			{
				((ProfileConfPrefScreen)getActivity()).stateRestored = false;
			}

			// The loaded profile's certConfigId is matched against the service's configurations. A
			// match sets selectedConfigName, and when its pkiType is 2 its user file also becomes
			// selectedFile, which the summary then shows.
			certConfigs = ((ProfileConfPrefScreen)getActivity()).monService.monLib.GetCertConfigInfos();
			if (certConfigs != null)
			{
				for (int j = 0, cntCertConfigs = certConfigs.size(); j < cntCertConfigs; j++)  
				{
					ncpmonlibCertConfInfo confInfo = certConfigs.get(j);
					if (((ProfileConfPrefScreen)getActivity()).settings.certConfigId == confInfo.configId)
					{
						selectedConfigName = confInfo.configName;
						if (confInfo.pkiType == 2)
							selectedFile = confInfo.userP12FileName;
					}
				}
			}
			
			// files in the certificate directory
			File certDir = new File(VpnUtils.certDir);
			CharSequence[] p12entries = null;
			CharSequence[] p12entryValues = null;
			
			// If the folder is missing the file arrays stay null, and the list holds only the
			// "none" entry.
			if (certDir.exists())
			{
				String[] file_list = certDir.list();
				p12entries = new CharSequence[file_list.length];
				p12entryValues = new CharSequence[file_list.length];
				
				for (int i = 0; i < file_list.length; i++) 
				{
					p12entries[i] = file_list[i]; 
					// The entry shows the bare file name, and the value carries the full path.
					p12entryValues[i] = VpnUtils.certDir + "/" + file_list[i]; 
				}			
			}

			// One slot is reserved for the "none" entry. For example, two files give arrays of
			// length 3: index 0 is "none", and indexes 1 and 2 are the files.
			int addEntries = 1;
			int cntDirFiles = p12entries == null ? 0 : p12entries.length;
			CharSequence[] certConfigEntriesList = new CharSequence[cntDirFiles + addEntries];
			CharSequence[] certConfigEntriesSymbol = new CharSequence[cntDirFiles + addEntries];
			
	        certConfigEntriesList[0] = getString(R.string.profileConfPkiConfigNone);
	        // CertConfigListener matches this value by its prefix.
	        certConfigEntriesSymbol[0] = "<none>";
	    	
  			int j = 1;
	    	for (int i = 0; i < cntDirFiles; i++) 
	    	{
	    		certConfigEntriesList[j] = p12entries[i]; 
	    		// The value starts with the 7-character prefix "< file>", which CertConfigListener
	    		// strips. For example, "< file>/dir/a.p12" yields "/dir/a.p12".
	    		certConfigEntriesSymbol[j++] = "< file>" + p12entryValues[i];    			
	    	}
	    	
	    	
			// The screen is created fresh on every build, and the fields below point at the new
			// preferences.
			rootScreen = getPreferenceManager().createPreferenceScreen(context);    
			rootScreen.setKey("StandardConfiguration");


			//																	
			// General
			//																	
			generalCategory = new PreferenceCategory(context);
			generalCategory.setTitle("General");
			generalCategory.setKey(getString(R.string.key_general));
			rootScreen.addPreference(generalCategory);


			// Profile Name
			profileNamePref = new EditTextPreference(context);
			profileNamePref.setDialogTitle(R.string.profileConfProfileName);    
			profileNamePref.setKey(getString(R.string.key_profilename));    
			profileNamePref.setTitle(R.string.profileConfProfileName);    
			profileNamePref.setText(((ProfileConfPrefScreen)getActivity()).settings.profileName);    
			// Name changes go through ProfileNameListener, which checks the length, an empty name
			// and clashes before the name reaches settings.
			profileNamePref.setOnPreferenceChangeListener(new ProfileNameListener());
			generalCategory.addPreference(profileNamePref);


			//																	
			// VPN Connection
			//																	
			vpnCategory = new PreferenceCategory(context);
			vpnCategory.setTitle("VPN Connection");
			vpnCategory.setKey(getString(R.string.key_vpn_connection));
			rootScreen.addPreference(vpnCategory);


			// Gateway
			gatewayPref = new EditTextPreference(context);
			gatewayPref.setDialogTitle(R.string.profileConfGateway);
			gatewayPref.setTitle(R.string.profileConfGateway);
			gatewayPref.setText(((ProfileConfPrefScreen)getActivity()).settings.gateway);
			gatewayPref.setKey(getString(R.string.key_vpntunnel_endpoint));
			gatewayPref.setOnPreferenceChangeListener(new GatewayListener());
			vpnCategory.addPreference(gatewayPref);

			// tunnel IP version
			tunnelIpVersionPref = new ListPreference(context);
			// No value is set here. updateSummaries sets it and resets an unknown stored version
			// first.
			tunnelIpVersionPref.setEntries(R.array.tunnelIpVersionNames);
			tunnelIpVersionPref.setEntryValues(R.array.tunnelIPVersionValues);
			tunnelIpVersionPref.setDialogTitle(R.string.profileConfTunnelIPVersion);    
			tunnelIpVersionPref.setKey(getString(R.string.key_tunnel_ipversion));
			tunnelIpVersionPref.setTitle(R.string.profileConfTunnelIPVersion);
			tunnelIpVersionPref.setOnPreferenceChangeListener(new TunnelIpVersionListener());
			vpnCategory.addPreference(tunnelIpVersionPref);          
			
			// exchangemode
			exchangeModePref = new ListPreference(context);
			// With variant support the list uses the WithIkeV2 arrays. Otherwise it uses the plain
			// exchange-mode arrays.
			if (LicenseInfo.getInstance().hasVariantSupport()) 
			{
				exchangeModePref.setEntries(R.array.exchangeModeNamesWithIkeV2);
				exchangeModePref.setEntryValues(R.array.exchangeModeValuesWithIkeV2);
			}
			else
			{
				exchangeModePref.setEntries(R.array.exchangeModeNames);
				exchangeModePref.setEntryValues(R.array.exchangeModeValues);
			}
			exchangeModePref.setDialogTitle(R.string.profileConfExchangeMode);    
			exchangeModePref.setTitle(R.string.profileConfExchangeMode);    
			exchangeModePref.setKey(getString(R.string.key_exchange_mode));
			exchangeModePref.setOnPreferenceChangeListener(new ExchangeModeListener());
			vpnCategory.addPreference(exchangeModePref);          

			// This list and authTypePref below share a title. updateSummaries shows this one
			// unless the exchange mode is 34, when it shows authTypePref instead.
			extendedAuthPref = new ListPreference(context);
			extendedAuthPref.setTitle(R.string.profileConfAuthentication);
			extendedAuthPref.setKey(getString(R.string.key_extended_auth));
			extendedAuthPref.setEntries(R.array.authenticationTypeIKEv1Names);
			extendedAuthPref.setEntryValues(R.array.authenticationTypeIKEv1Values);
			extendedAuthPref.setOnPreferenceChangeListener(new ExtendedAuthListener());
			vpnCategory.addPreference(extendedAuthPref);
			
			// authentication type
			authTypePref = new ListPreference(context);
			// Shown only while the exchange mode is 34. Its value decides which credential fields
			// are visible.
			authTypePref.setTitle(R.string.profileConfAuthentication);
			authTypePref.setEntries(R.array.authenticationTypeNames);
			authTypePref.setEntryValues(R.array.authenticationTypeValues);
			authTypePref.setKey(getString(R.string.key_authentication_type));
			authTypePref.setOnPreferenceChangeListener(new AuthTypeListener());
			vpnCategory.addPreference(authTypePref);          

			// vpn source identity
			vpnIdSrcPref = new ListPreference(context);
			vpnIdSrcPref.setDialogTitle(R.string.profileConfVpnIdSrcTitle);
			vpnIdSrcPref.setTitle(R.string.profileConfVpnIdSrcTitle);   
			vpnIdSrcPref.setKey(getString(R.string.key_vpn_sourceid));
			vpnIdSrcPref.setEntries(R.array.vpnIdSourceNames);
			vpnIdSrcPref.setEntryValues(R.array.vpnIdSourceValues);
			vpnIdSrcPref.setOnPreferenceChangeListener(new VpnIdSrcListener());
			vpnCategory.addPreference(vpnIdSrcPref);   

			// username
			usernamePref = new EditTextPreference(context);
			usernamePref.setDialogTitle(R.string.profileConfVpnUsername);    
			usernamePref.setTitle(R.string.profileConfVpnUsername);
			usernamePref.setKey(getString(R.string.key_vpn_username));
			usernamePref.setText(((ProfileConfPrefScreen)getActivity()).settings.userName);    
			usernamePref.setOnPreferenceChangeListener(new UsernameListener());
			vpnCategory.addPreference(usernamePref);          
			
			// password
			passwordPref = new EditTextPreference(context);
			passwordPref.setDialogTitle(R.string.profileConfVpnPassword);    
			passwordPref.setTitle(R.string.profileConfVpnPassword);
			passwordPref.setKey(getString(R.string.key_vpn_password));
			if (passwordPref != null)
			{
				// The edit dialog hides the typed characters. The summary shows asterisks, which
				// updateSummaries sets.
				passwordPref.setOnBindEditTextListener(
						new EditTextPreference.OnBindEditTextListener() 
						{
							@Override
							public void onBindEditText(EditText editText) 
							{
								editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
								editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							}
						});
			}
			passwordPref.setText(((ProfileConfPrefScreen)getActivity()).settings.password);    
			passwordPref.setOnPreferenceChangeListener(new PasswordListener());
			vpnCategory.addPreference(passwordPref);     
			
			// cert config
			if (LicenseInfo.getInstance().isFreeVersion())
			{
				// The list combines "none" with the files found in the certificate folder. When
				// this branch does not run, applyChanges stores 0 as the configuration id.
				userCertPref = new ListPreference(context);
				userCertPref.setKey(getString(R.string.key_user_certificate));
				userCertPref.setEntries(certConfigEntriesList);
				userCertPref.setEntryValues(certConfigEntriesSymbol);
				userCertPref.setDialogTitle(R.string.profileConfUserCert);    
				userCertPref.setTitle(R.string.profileConfUserCert);    
				userCertPref.setOnPreferenceChangeListener(new CertConfigListener());
				vpnCategory.addPreference(userCertPref);
			}
			
			// pre shared key
			pskPref = new EditTextPreference(context);
			pskPref.setDialogTitle(R.string.profileConfPsk);    
			pskPref.setTitle(R.string.profileConfPsk);
			pskPref.setKey(getString(R.string.key_preshared));
			if (pskPref != null)
			{
				pskPref.setOnBindEditTextListener(
						new EditTextPreference.OnBindEditTextListener() 
						{
							@Override
							public void onBindEditText(EditText editText) 
							{
								editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
								editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							}
						});
			}
			pskPref.setText(((ProfileConfPrefScreen)getActivity()).settings.presharedKey);    
			pskPref.setOnPreferenceChangeListener(new PskListener());
			vpnCategory.addPreference(pskPref);     

			// PathFinder
			if (LicenseInfo.getInstance().isSupported())
			{
				// Created only when LicenseInfo reports support. Otherwise it stays null and is
				// skipped everywhere.
				pathFinderPref = new CheckBoxPreference(context);
				pathFinderPref.setTitle(R.string.profileConfPathFinder);
				pathFinderPref.setKey(getString(R.string.key_pathfinder));
				pathFinderPref.setOnPreferenceChangeListener(new PathFinderListener());
				vpnCategory.addPreference(pathFinderPref);
			}


			//																	
			// High Availability Configuration (HA)
			//																	
			haCategory = new PreferenceCategory(context);
			haCategory.setTitle("HA Configuration");
			haCategory.setKey(getString(R.string.key_ha_configuration));
			rootScreen.addPreference(haCategory);


			// HaActivation
			haActivationPref = new CheckBoxPreference(context);
			// Toggling it shows or hides the other HA fields through updateSummaries.
			haActivationPref.setTitle(R.string.profileConfHaActivation);
			haActivationPref.setKey(getString(R.string.key_use_ha));
			haActivationPref.setOnPreferenceChangeListener(new HaActivationListener());
			haCategory.addPreference(haActivationPref);

			// HaAddr1
			haSrv1Pref = new EditTextPreference(context);
			haSrv1Pref.setDialogTitle(R.string.profileConfHaSrv1);    
			haSrv1Pref.setTitle(R.string.profileConfHaSrv1);
			haSrv1Pref.setKey(getString(R.string.key_pref_ha1));
			haSrv1Pref.setText(((ProfileConfPrefScreen)getActivity()).settings.haAddr1);    
			haSrv1Pref.setOnPreferenceChangeListener(new HaAddr1Listener());
			haCategory.addPreference(haSrv1Pref);          

			// HaAddr2
			haSrv2Pref = new EditTextPreference(context);
			haSrv2Pref.setDialogTitle(R.string.profileConfHaSrv2);    
			haSrv2Pref.setTitle(R.string.profileConfHaSrv2);
			haSrv2Pref.setKey(getString(R.string.key_pref_ha2));

			haSrv2Pref.setText(((ProfileConfPrefScreen)getActivity()).settings.haAddr2);    
			haSrv2Pref.setOnPreferenceChangeListener(new HaAddr2Listener());
			haCategory.addPreference(haSrv2Pref);        

			// DVE secret
			dveSecretPref = new EditTextPreference(context);
			dveSecretPref.setDialogTitle(R.string.profileConfDveSecret);    
			dveSecretPref.setTitle(R.string.profileConfDveSecret);
			dveSecretPref.setKey(getString(R.string.key_pref_dev_secret));
			if (dveSecretPref != null)
			{
				dveSecretPref.setOnBindEditTextListener(
						new EditTextPreference.OnBindEditTextListener() 
						{
							@Override
							public void onBindEditText(EditText editText) 
							{
								editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
								editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							}
						});
			}
			dveSecretPref.setText(((ProfileConfPrefScreen)getActivity()).settings.dveSecret);    
			dveSecretPref.setOnPreferenceChangeListener(new DveSecretListener());
			haCategory.addPreference(dveSecretPref);

			// Like the other HA fields, it stays in the category only while useHa is set.
			useLastHaPref = new CheckBoxPreference(context);
			useLastHaPref.setTitle(R.string.profileConfUseLastHa);    
			useLastHaPref.setKey(getString(R.string.key_use_lastha));
			useLastHaPref.setOnPreferenceChangeListener(new UseLastGatewayListener());
			haCategory.addPreference(useLastHaPref);         


			// update
			updateSummaries();


			// Values, visibility and locks are already applied by updateSummaries before the
			// screen is shown.
			return rootScreen;
	    }
		
		
		/**
		 * Called by onBackPressed before saveProfile. It sets the licence-dependent fields and
		 * turns the certificate choice into a configuration id, which may create or delete
		 * configurations in the service. It always returns true.
		 */
		public boolean applyChanges()
		{
			// Without the free version the profile holds no certificate configuration. With it,
			// resolveCertConfigId works out the id and may change the service's configurations.
			if (!LicenseInfo.getInstance().isFreeVersion())
				((ProfileConfPrefScreen)getActivity()).settings.certConfigId = 0;
			else
				((ProfileConfPrefScreen)getActivity()).settings.certConfigId = resolveCertConfigId();
			
			// Matches updateSummaries, which hides the identity-source list and resets it to 0 for
			// the same licence case.
			if (!LicenseInfo.getInstance().isFreeVersion())
				((ProfileConfPrefScreen)getActivity()).settings.vpnIdSrc = 0;
			
			// The OTP checkbox on the connection screen exists only under isNonExclusive, so
			// otherwise the value is forced off.
			if (!LicenseInfo.getInstance().isNonExclusive())
				((ProfileConfPrefScreen)getActivity()).settings.useOtpToken = 0;
			
			// The connection-mode list exists only with enterprise terms, so otherwise the mode is
			// forced to 0.
			if (!LicenseInfo.getInstance().hasEnterpriseTerms())
				((ProfileConfPrefScreen)getActivity()).settings.connectionMode = 0;

			return true;
		}

		
		/**
		 * Returns the certificate configuration id to store in the profile. For a copy, only a
		 * chosen file gives a new id. Otherwise the current configuration is kept, replaced or
		 * deleted according to selectedFile and selectedConfigName.
		 */
		private int resolveCertConfigId()
		{
			// A copy never reuses or deletes the source's configuration. A chosen file creates a
			// new configuration for the copy's name, and any other choice gives 0.
			if (((ProfileConfPrefScreen)getActivity()).isCopy)
			{
				if (selectedFile == null)
					return 0;
				else
					return ((ProfileConfPrefScreen)getActivity()).monService.monLib.CreateNewCertConfig(((ProfileConfPrefScreen)getActivity()).settings.profileName, selectedFile);
			}
			else 
			{
				// oldConfig is the configuration the profile holds now, and selectedConfig is the
				// one matching the chosen name. Either stays null when nothing matches.
				ncpmonlibCertConfInfo oldConfig = null;
				ncpmonlibCertConfInfo selectedConfig = null;
				
				if (certConfigs != null)
				{
					for (int j = 0, cntCertConfigs = certConfigs.size(); j < cntCertConfigs; j++)  
					{
						ncpmonlibCertConfInfo confInfo = certConfigs.get(j);
						if (((ProfileConfPrefScreen)getActivity()).settings.certConfigId == confInfo.configId)
							oldConfig = confInfo;
						if (confInfo.configName.equals(selectedConfigName))
							selectedConfig = confInfo;
					}
				}

				// file selected for the profile 
				if (selectedFile != null)
				{
					// The same file as before keeps the current id and changes nothing in the
					// service. For example, an old file "/d/a.p12" with "/d/a.p12" selected
					// returns the stored id.
					if (oldConfig != null && oldConfig.userP12FileName.equals(selectedFile))
						return ((ProfileConfPrefScreen)getActivity()).settings.certConfigId;
						
					// delete old config
					if (((ProfileConfPrefScreen)getActivity()).settings.certConfigId != 0)
						((ProfileConfPrefScreen)getActivity()).monService.monLib.DeleteCertConfig(((ProfileConfPrefScreen)getActivity()).settings.certConfigId);
					
					// create new cert config
					return ((ProfileConfPrefScreen)getActivity()).monService.monLib.CreateNewCertConfig(((ProfileConfPrefScreen)getActivity()).settings.profileName, selectedFile);
				}
				
				// selected existing config
				if (selectedConfigName != null && selectedConfig != null)
				{
					// old config needs to be deleted 
					if (oldConfig != null && oldConfig != selectedConfig)
						((ProfileConfPrefScreen)getActivity()).monService.monLib.DeleteCertConfig(oldConfig.configId);
					
					// Choosing a different existing configuration deletes the one the profile held
					// before.
					return selectedConfig.configId;
				}
				
				// config set to "none"
				if (((ProfileConfPrefScreen)getActivity()).settings.certConfigId != 0)
				{
					((ProfileConfPrefScreen)getActivity()).monService.monLib.DeleteCertConfig(((ProfileConfPrefScreen)getActivity()).settings.certConfigId);
					// Choosing "none" deletes the configuration the profile held and stores 0.
					return 0;
				}
			}
			
			// Reached when nothing is selected and the profile held no configuration, or for a
			// copy.
			return 0;
		}
		
		
		/**
		 * The profile's own current name always counts as free, so saving under an unchanged name
		 * does not clash with itself; a copy's source name does not. The empty name never counts.
		 */
		private boolean isProfileNameFree(String newName)
		{
			if (newName.equals(""))
				return false;

			if(newName.equals(((ProfileConfPrefScreen)getActivity()).originalProfileName) && !((ProfileConfPrefScreen)getActivity()).isCopy)
				return true;

			// The check uses the list fetched in the last createScreen and is case-sensitive, so
			// "office" counts as free next to "Office".
			for (String tmpName : ((ProfileConfPrefScreen)getActivity()).profileNames)
				if (tmpName.equals(newName))
					return false;

			return true;
		}		
		
		
		/**
		 * The listeners pass 1 for a name over 39 characters, 2 for text over 255, 3 for an empty
		 * name and 4 for a name already taken.
		 */
		private void  showError(int errNumber)
		{
			ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(errNumber);
			dialog.show(getFragmentManager(), "dialog");         
		}

		
		/**
		 * Pushes the shared settings into every preference, text and summary alike, after the
		 * screen is built and after each accepted change. It then adds or removes dependent
		 * entries by HA state, exchange mode and authentication, and applies the locks last so
		 * they act on the final set of entries.
		 */
		private void updateSummaries()
		{
			if (profileNamePref != null)
			{
				profileNamePref.setSummary(((ProfileConfPrefScreen)getActivity()).settings.profileName);    
				profileNamePref.setText(((ProfileConfPrefScreen)getActivity()).settings.profileName);
			}
			
			if (gatewayPref != null)
			{
				gatewayPref.setSummary(((ProfileConfPrefScreen)getActivity()).settings.gateway);    
				gatewayPref.setText(((ProfileConfPrefScreen)getActivity()).settings.gateway);
			}

			if (vpnIdSrcPref != null)
			{
				// List values are the numbers as strings, so "" plus the int selects the matching
				// entry. getEntry gives null for a value not in the list, which leaves an empty
				// summary.
				vpnIdSrcPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.vpnIdSrc);
				vpnIdSrcPref.setSummary(vpnIdSrcPref.getEntry());
			}
			
			if (extendedAuthPref != null)
			{
				extendedAuthPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.useXAuth);
				extendedAuthPref.setSummary(extendedAuthPref.getEntry());
			}
			
			if (usernamePref != null)
			{
				usernamePref.setSummary(((ProfileConfPrefScreen)getActivity()).settings.userName);
				usernamePref.setText(((ProfileConfPrefScreen)getActivity()).settings.userName);
			}
			
			if (authTypePref != null)
			{
				authTypePref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.authentication);
				authTypePref.setSummary(authTypePref.getEntry());
			}
			
			if (passwordPref != null)
			{	
				// The summary shows one asterisk per character, so "abc" appears as "***" and the
				// secret itself never shows.
				int pwdLen = ((ProfileConfPrefScreen)getActivity()).settings.password.length();
				StringBuffer hiddenPassword = new StringBuffer("");
				for (int i = 0; i < pwdLen; i++)
					hiddenPassword.append("*");
				passwordPref.setSummary(hiddenPassword);
				passwordPref.setText(((ProfileConfPrefScreen)getActivity()).settings.password);
			}
			
			if (exchangeModePref != null)
			{
				exchangeModePref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.exchangeMode);
				exchangeModePref.setSummary(exchangeModePref.getEntry());
			}
			
			if (tunnelIpVersionPref != null)
			{
				// A stored version that is not in the list is replaced by 1 in settings itself, so
				// the corrected value is also what gets saved. For example, a stored 7 with no
				// matching entry becomes 1.
				if ( tunnelIpVersionPref.findIndexOfValue("" + ((ProfileConfPrefScreen)getActivity()).settings.tunnelIPVersion) == -1 )
					((ProfileConfPrefScreen)getActivity()).settings.tunnelIPVersion = 1;
				tunnelIpVersionPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.tunnelIPVersion);
				tunnelIpVersionPref.setSummary(tunnelIpVersionPref.getEntry());
			}
			
			if (userCertPref != null)
			{
				// A file chosen earlier takes precedence over a configuration name in the summary.
				if (selectedFile != null)
				{
					// Paths inside the certificate folder show only the part after the folder and
					// its slash. For example, folder "/c" and file "/c/u.p12" show "u.p12".
					if (selectedFile.startsWith(VpnUtils.certDir))	
						userCertPref.setSummary(selectedFile.substring(VpnUtils.certDir.length() + 1));
					else
					{
						// A list's summary may be used as a format string, so a literal % in the
						// path is doubled to show as-is.
						String escapedFile = selectedFile.replace("%", "%%");
						userCertPref.setSummary(escapedFile);
					}
				}
				else if (selectedConfigName != null)
					userCertPref.setSummary(selectedConfigName);
				else
					userCertPref.setSummary(getString(R.string.profileConfPkiConfigNone));
			}
			
			if (pskPref != null)
			{	
				int pskLen = ((ProfileConfPrefScreen)getActivity()).settings.presharedKey.length();
				StringBuffer hiddenPsk = new StringBuffer("");    				
				for (int i = 0; i < pskLen; i++)
					hiddenPsk.append("*");
				pskPref.setSummary(hiddenPsk);
				pskPref.setText(((ProfileConfPrefScreen)getActivity()).settings.presharedKey);
			}
			
			// Checkboxes are set from settings without going through their change listeners.
			if (pathFinderPref != null)
				pathFinderPref.setChecked(((ProfileConfPrefScreen)getActivity()).settings.usePathFinder);
			
			if (haActivationPref != null)
				haActivationPref.setChecked(((ProfileConfPrefScreen)getActivity()).settings.useHa);

			if (haSrv1Pref != null)
			{
				haSrv1Pref.setSummary(((ProfileConfPrefScreen)getActivity()).settings.haAddr1);    
				haSrv1Pref.setText(((ProfileConfPrefScreen)getActivity()).settings.haAddr1);
			}
			
			if (haSrv2Pref != null)
			{
				haSrv2Pref.setSummary(((ProfileConfPrefScreen)getActivity()).settings.haAddr2);    
				haSrv2Pref.setText(((ProfileConfPrefScreen)getActivity()).settings.haAddr2);
			}
			
			if (dveSecretPref != null)
			{	
				int dskLen = ((ProfileConfPrefScreen)getActivity()).settings.dveSecret.length();
				StringBuffer hiddenDsk = new StringBuffer("");    				
				for (int i = 0; i < dskLen; i++)
					hiddenDsk.append("*");
				dveSecretPref.setSummary(hiddenDsk);
				dveSecretPref.setText(((ProfileConfPrefScreen)getActivity()).settings.dveSecret);
			}
			
			if (useLastHaPref != null)
				useLastHaPref.setChecked(((ProfileConfPrefScreen)getActivity()).settings.useLastGateway);
						
			
			// update ha
			if(!((ProfileConfPrefScreen)getActivity()).settings.useHa)
			{
				// With HA off, its address, secret and last-gateway fields leave the category.
				// Adding a preference the group already holds is ignored, so each refresh can add
				// them again without duplicates.
				haCategory.removePreference(haSrv1Pref);
				haCategory.removePreference(haSrv2Pref);
				haCategory.removePreference(dveSecretPref);
				haCategory.removePreference(useLastHaPref);
			}
			
			else
			{
				haCategory.addPreference(haSrv1Pref);
				haCategory.addPreference(haSrv2Pref);
				haCategory.addPreference(dveSecretPref);
				haCategory.addPreference(useLastHaPref);
			}

			
			// update vpn
			if(((ProfileConfPrefScreen)getActivity()).settings.exchangeMode == 34)
			{
				// In exchange mode 34 the authentication-type list replaces the
				// extended-authentication list. The credential fields below then depend on
				// settings.authentication.
				vpnCategory.removePreference(extendedAuthPref);
				vpnCategory.addPreference(authTypePref);
				
				if(((ProfileConfPrefScreen)getActivity()).settings.authentication == 1)
				{    				
					vpnCategory.removePreference(pskPref);
					vpnCategory.removePreference(passwordPref);

					if (userCertPref != null)
						vpnCategory.addPreference(userCertPref);
					vpnCategory.addPreference(usernamePref);
					vpnCategory.addPreference(vpnIdSrcPref);
				}

				// Authentication 2 also drops any certificate choice, so a certificate picked
				// earlier is not stored when the profile is saved.
				if(((ProfileConfPrefScreen)getActivity()).settings.authentication == 2)
				{    				
					clearCertSelection();    				
					if (userCertPref != null)
						vpnCategory.removePreference(userCertPref);
					vpnCategory.removePreference(vpnIdSrcPref);
					vpnCategory.removePreference(passwordPref);

					vpnCategory.addPreference(pskPref);
					vpnCategory.addPreference(usernamePref);
				}

				// Authentication 3 shows user name, password, certificate and identity source, and
				// hides the pre-shared key. Values other than 1, 2 and 3 leave the fields as they
				// were.
				if(((ProfileConfPrefScreen)getActivity()).settings.authentication == 3)
				{    				
					vpnCategory.addPreference(usernamePref);
					vpnCategory.addPreference(passwordPref);
					if (userCertPref != null)
						vpnCategory.addPreference(userCertPref);
					vpnCategory.addPreference(vpnIdSrcPref);
					vpnCategory.removePreference(pskPref);
				}
			}

			else
			{
				// Outside mode 34 the extended-authentication list replaces the authentication
				// type, and useXAuth decides the credential fields.
				vpnCategory.addPreference(extendedAuthPref);
				vpnCategory.removePreference(authTypePref);
				
				// With useXAuth 1 the identity source is shown, and the pre-shared key keeps
				// whatever visibility it had.
				if(((ProfileConfPrefScreen)getActivity()).settings.useXAuth == 1)
				{
					vpnCategory.addPreference(vpnIdSrcPref);
					
					// User name and password are shown only while the identity source is 0.
					if(((ProfileConfPrefScreen)getActivity()).settings.vpnIdSrc == 0)
					{
						vpnCategory.addPreference(usernamePref);
						vpnCategory.addPreference(passwordPref);
					}
					
					else    				
					{
						vpnCategory.removePreference(usernamePref);
						vpnCategory.removePreference(passwordPref);
					}
				}

				else
				{
					// Any other useXAuth value hides identity and credentials and shows the
					// pre-shared key.
					vpnCategory.removePreference(vpnIdSrcPref);
					vpnCategory.removePreference(usernamePref);
					vpnCategory.removePreference(passwordPref);

					vpnCategory.addPreference(pskPref);
				}
			}
			
			// Runs after the branches above, so without the free version the identity source is
			// hidden and reset to 0 whatever the exchange mode.
			if (!LicenseInfo.getInstance().isFreeVersion())
			{
				vpnCategory.removePreference(vpnIdSrcPref);
				((ProfileConfPrefScreen)getActivity()).settings.vpnIdSrc = 0;
			}
			
			// Locks come last, so a disabled state is set on the entries that are finally visible.
			updateLocks();

		}    	
	    
		
		/**
		 * Each lock is one bit of a locksN field from the profile. A set bit disables the matching
		 * entry unless spareFlag is set. This only ever disables entries; it never enables them
		 * again.
		 */
		private void updateLocks()
		{
			// When spareFlag is true, every lock in this method is ignored.
			boolean spareFlag = LicenseInfo.getInstance().spareFlag;
			boolean lockStatus;
			
			//-------------------------
			// General
			
			// Lock VPN profile name		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks1 >> 1) & 0x1) > 0);	// 0x2
			// The wanted bit is shifted to position 0 and masked. For example, locks1 = 0x6 gives
			// (0x6 >> 1) & 1 = 1, so the name is locked.
			if( lockStatus && !spareFlag && profileNamePref != null)
				profileNamePref.setEnabled(false);		
			
			
			//-------------------------
			// VPN Connection
			
			// Lock Gateway		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks2 >> 20) & 0x1) > 0);	// 0x100000
			// Missing entries are skipped through the null checks, which matters for entries
			// created only under some licences.
			if( lockStatus && !spareFlag && gatewayPref != null)
				gatewayPref.setEnabled(false);		

			// Lock extended authentication		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks5 >> 15) & 0x1) > 0);	// 0x8000
			if( lockStatus && !spareFlag && extendedAuthPref != null)
				extendedAuthPref.setEnabled(false);		
		
			// Lock Authentication / authentication type		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks5 >> 4) & 0x1) > 0);	// 0x10
			if( lockStatus && !spareFlag && authTypePref != null)
				authTypePref.setEnabled(false);		
		
			// Lock Username		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks2 >> 11) & 0x1) > 0);	// 0x800
			if( lockStatus && !spareFlag && usernamePref != null)
				usernamePref.setEnabled(false);		
		
			// Lock VPN identity source		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks5 >> 17) & 0x1) > 0);	// 0x20000
			if( lockStatus && !spareFlag && vpnIdSrcPref != null)
				vpnIdSrcPref.setEnabled(false);		
		
			// Lock Password		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks2 >> 12) & 0x1) > 0);	// 0x1000
			if( lockStatus && !spareFlag && passwordPref != null)
				passwordPref.setEnabled(false);		
		
			// Lock Tunnel IP Version		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks2 >> 26) & 0x1) > 0);	// 0x4000000
			if( lockStatus && !spareFlag && tunnelIpVersionPref != null)
				tunnelIpVersionPref.setEnabled(false);		
		
			// Lock VPN certificates		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks5 >> 17) & 0x1) > 0);	// 0x20000
			// Uses the same bit 17 of locks5 as the identity-source lock, so both entries are
			// locked together.
			if( lockStatus && !spareFlag && userCertPref != null)
				userCertPref.setEnabled(false);		
		
			// Lock Pre-Shared Key		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks2 >> 7) & 0x1) > 0);	// 0x80
			if( lockStatus && !spareFlag && pskPref != null)
				pskPref.setEnabled(false);		
		
			// Lock PathFinder		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks5 >> 24) & 0x1) > 0);	// 0x1000000
			if( lockStatus && !spareFlag && pathFinderPref != null)
				pathFinderPref.setEnabled(false);		
		
			// Lock Exchange mode		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks4 >> 1) & 0x1) > 0);	// 0x2
			// Exchange-mode lock is bit 1 of locks4, value 0x2.
			if( lockStatus && !spareFlag && exchangeModePref != null)
				exchangeModePref.setEnabled(false);		
		
			
			//-------------------------
			// HA Configuration
			
			// Lock HA activation
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks3 >> 19) & 0x1) > 0);	// 0x80000
			if( lockStatus && !spareFlag && haActivationPref != null)
				haActivationPref.setEnabled(false);		
			
			// Lock HaAddr1
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks3 >> 20) & 0x1) > 0);	// 0x100000
			if( lockStatus && !spareFlag && haSrv1Pref != null)
				haSrv1Pref.setEnabled(false);		
			
			// Lock HaAddr2
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks3 >> 21) & 0x1) > 0);	// 0x200000
			if( lockStatus && !spareFlag && haSrv2Pref != null)
				haSrv2Pref.setEnabled(false);		
			
			// Lock DveSecret
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks3 >> 22) & 0x1) > 0);	// 0x400000
			if( lockStatus && !spareFlag && dveSecretPref != null)
				dveSecretPref.setEnabled(false);		
			
			// Lock UseLastHa
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks4 >> 3) & 0x1) > 0);	// 0x8
			// The last-gateway checkbox is locked by bit 3 of locks4, value 0x8.
			if( lockStatus && !spareFlag && useLastHaPref != null)
				useLastHaPref.setEnabled(false);		
			
		}
		
		/**
		 * This resets the certificate choice to "none" in both the list, where the licence offers
		 * one, and the cached selection, so applyChanges treats it as no certificate.
		 */
		private void clearCertSelection()
		{
			// userCertPref is null without the free version, so only the cached choice is cleared
			// then.
			if (userCertPref != null)
			{
				userCertPref.setSummary(getString(R.string.profileConfPkiConfigNone));
				userCertPref.setValue(getString(R.string.profileConfPkiConfigNone));
			}
			// With both cleared, resolveCertConfigId treats the choice as "none" and deletes a
			// configuration the profile held.
			selectedConfigName = null;
			selectedFile = null;
		}
	

	/**
	 * The listeners are inner classes, not static ones, so they call updateSummaries on this
	 * fragment and reach the activity through getActivity.
	 */
	private class UseLastGatewayListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			// Checkbox preferences deliver a Boolean. Returning true lets the preference keep the
			// new state, and returning false rejects it.
			if((Boolean) newValue)
				((ProfileConfPrefScreen)getActivity()).settings.useLastGateway = true;
			else
				((ProfileConfPrefScreen)getActivity()).settings.useLastGateway = false;

			// A refresh is run after every change so visibility and summaries follow settings.
			updateSummaries();
			return true;
		}
	}


	private class DveSecretListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			String checkLen = (String)newValue;
			
			// Text over 255 characters shows error 2. Returning false keeps the old text in the
			// field and the old value in settings.
			if(checkLen.length() > 255)
			{
				showError(2);
				return false;
			}						
			
			((ProfileConfPrefScreen)getActivity()).settings.dveSecret = new String(checkLen);
			updateSummaries();
			return true;
		}
	}


	/**
	 * The second HA address uses the same 255-character limit and flow as the first.
	 */
	private class HaAddr2Listener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			String checkLen = (String)newValue;
			
			if(checkLen.length() > 255)
			{
				showError(2);
				return false;
			}						
			
			((ProfileConfPrefScreen)getActivity()).settings.haAddr2 = new String(checkLen);
			updateSummaries();
			return true;  
		}
	}


	/**
	 * The value is stored as typed. The only check is its length.
	 */
	private class HaAddr1Listener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			String checkLen = (String)newValue;
			
			if(checkLen.length() > 255)
			{
				showError(2);
				return false;
			}						
			
			((ProfileConfPrefScreen)getActivity()).settings.haAddr1 = new String(checkLen);
			updateSummaries();
			return true;
		}
	}


	/**
	 * Turning HA on or off changes which HA fields updateSummaries keeps in the category.
	 */
	private class HaActivationListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			// The stored flag is what updateSummaries checks to show or hide the HA fields.
			if((Boolean) newValue)
				((ProfileConfPrefScreen)getActivity()).settings.useHa = true;
			else
				((ProfileConfPrefScreen)getActivity()).settings.useHa = false;

			updateSummaries();
			return true;
		}
	}


	/**
	 * The checkbox exists only when LicenseInfo reports support. Otherwise this listener is never
	 * attached.
	 */
	private class PathFinderListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			if((Boolean) newValue)
				((ProfileConfPrefScreen)getActivity()).settings.usePathFinder = true;
			else
				((ProfileConfPrefScreen)getActivity()).settings.usePathFinder = false;
			
			updateSummaries();
			return true;
		}
	}


	/**
	 * The pre-shared key is stored as typed within the 255-character limit, and the summary shows
	 * asterisks.
	 */
	private class PskListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue)
		{
			String checkLen = (String)newValue;
			
			if(checkLen.length() > 255)
			{
				showError(2);
				return false;
			}						
			
			((ProfileConfPrefScreen)getActivity()).settings.presharedKey = new String(checkLen);
			updateSummaries();
			return true;
		}
	}


	private class CertConfigListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue)
		{
			String itemValue = (String)newValue;
			
			// Both fields are cleared, which resolveCertConfigId reads as "none".
			if (itemValue.startsWith("<none>"))
			{
				selectedConfigName = null;
				selectedFile = null;
				updateSummaries();
				return true;
			}
			
			if (itemValue.startsWith("<config>"))
			{
				// "<config>" is 8 characters long, so the rest is the configuration name.
				selectedConfigName = itemValue.substring(8);
				selectedFile = null;
				updateSummaries();
				return true;
			}
			
			if (itemValue.startsWith("< file>"))
			{
				// "< file>" is 7 characters long, including its space, so the rest is the path.
				String tmpFile = itemValue.substring(7);
				// Paths over 255 characters show error 2 and keep the old choice.
				if (tmpFile.length() > 255)
				{
					showError(2);
					return false;
				}
				else
				{
					selectedConfigName = null;
					selectedFile = tmpFile;
					updateSummaries();
					return true;
				}			
			}
			
			// Any other value is rejected and leaves the choice unchanged.
			return false;
		}
	}


	/**
	 * The password is stored as typed within the 255-character limit, and the summary shows
	 * asterisks.
	 */
	private class PasswordListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			String checkLen = (String)newValue;
			
			if(checkLen.length() > 255)
			{
				showError(2);
				return false;
			}						
			
			((ProfileConfPrefScreen)getActivity()).settings.password = new String(checkLen);
			updateSummaries();
			return true;
		}
	}


	/**
	 * The user name has the same 255-character limit as the other text fields.
	 */
	private class UsernameListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			String checkLen = (String)newValue;
			
			if(checkLen.length() > 255)
			{
				showError(2);
				return false;
			}				
			
			((ProfileConfPrefScreen)getActivity()).settings.userName = new String(checkLen);
			updateSummaries();
			return true;
		}
	}


	private class VpnIdSrcListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue)
		{
			// The value comes from the list's entry-value array, so it is parsed as an int. A
			// change to 0 or away from 0 shows or hides user name and password.
			String newIdSrc = new String((String)newValue);
			((ProfileConfPrefScreen)getActivity()).settings.vpnIdSrc = Integer.parseInt(newIdSrc);    						
			updateSummaries();
			return true;
		}
	}


	private class AuthTypeListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue)
		{
			// A new authentication type makes updateSummaries swap the visible credential fields.
			// Value 2 also clears the certificate choice.
			String newAuthtype = new String((String)newValue);
			((ProfileConfPrefScreen)getActivity()).settings.authentication = Integer.parseInt(newAuthtype);    						
			updateSummaries();
			return true;
		}
	}


	/**
	 * useXAuth decides, outside mode 34, whether identity and credentials or the pre-shared key
	 * are shown.
	 */
	private class ExtendedAuthListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			String newXauth = new String((String)newValue);
			((ProfileConfPrefScreen)getActivity()).settings.useXAuth = Integer.parseInt(newXauth);    						
			updateSummaries();
			return true;
		}
	}


	private class ExchangeModeListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			// Moving to or from mode 34 swaps the whole authentication section here. It also
			// changes which IKE fields the IPsec screen shows when it is built next.
			String newExchangeMode = new String((String)newValue);
			((ProfileConfPrefScreen)getActivity()).settings.exchangeMode = Integer.parseInt(newExchangeMode);    						
			updateSummaries();
			return true;
		}
	}


	/**
	 * Stored as the parsed entry value. updateSummaries resets it only when the stored number is
	 * not in the list.
	 */
	private class TunnelIpVersionListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			String newTunnelIpVersion = new String((String)newValue);
			((ProfileConfPrefScreen)getActivity()).settings.tunnelIPVersion = Integer.parseInt(newTunnelIpVersion);    						
			updateSummaries();
			return true;
		}
	}


	/**
	 * The gateway is stored as typed within the 255-character limit.
	 */
	private class GatewayListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			String checkLen = (String)newValue;
			
			if(checkLen.length() > 255)
			{
				showError(2);
				return false;
			}						
			
			((ProfileConfPrefScreen)getActivity()).settings.gateway = new String(checkLen);
			updateSummaries();
			return true;
		}
	}


	/**
	 * Checks run in order: over 39 characters gives error 1, empty gives 3, taken gives 4. For
	 * example, a 40-character name gets error 1 even if it is also taken.
	 */
	private class ProfileNameListener implements Preference.OnPreferenceChangeListener 
	{
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) 
		{
			String checkNewValue = (String)newValue;
			
			if(checkNewValue.length() > 39)
			{
				showError(1);
				return false;
			}						
			
			// isProfileNameFree would also reject the empty name. Checking it first gives the more
			// specific error 3.
			if(checkNewValue.equals(""))
			{
				showError(3);
				return false;
			}						
			
			// The profile's own unchanged name passes, unless it is a copy, whose source name
			// counts as taken.
			if(!isProfileNameFree(checkNewValue))
			{
				showError(4);
				return false;
			}						
			
			((ProfileConfPrefScreen)getActivity()).settings.profileName = new String(checkNewValue);
			// The new name lives only in settings until saveProfile stores it and moves
			// originalProfileName to it.
			updateSummaries();

			return true;
		}
	}
	
	
	
	}   

	
//	====================================================================
//	
//	Profile Configuration -> IPsec Configuration
//	
//	====================================================================
	
	public static class IPsecConfigurationFragment extends PreferenceFragmentCompat
	{
	    /**
	     * This screen does not set currentFragment, because every listener writes straight into
	     * settings and back press needs no flush from it.
	     */
	    PreferenceCategory ikeCategory;
		PreferenceCategory ipsecCategory;
		PreferenceCategory addressCategory;
	    
		private ListPreference ikePolicyPref = null;
		private ListPreference ikev1AuthPref = null;
		private ListPreference ikev1EncryptPref = null;
		private ListPreference ikev1HashPref = null;
		
		private ListPreference ikev2EncryptPref = null;
		private ListPreference ikev2PrfPref = null;
		private ListPreference ikev2IntegrityPref = null;
		
		private ListPreference ipsecPolicyPref = null;
		private ListPreference ipsecProtocolPref = null;
		private ListPreference ipsecEncryptPref = null;
		private ListPreference ipsecAuthPref = null;
		private ListPreference pfsGroupPref = null;

		private ListPreference ikeIdTypePref = null;
		private EditTextPreference ikeIdPref = null;
		private ListPreference dhGroupPref = null;
		private CheckBoxPreference compressionPref = null;
		private ListPreference assignModePref = null;
		private EditTextPreference manualIpPref = null;
		private EditTextPreference manualMaskPref = null;
	    
	    
	    /**
	     * As on the other screens, a null from createScreen leaves the fragment empty.
	     */
	    @Override
	    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) 
	    {
	    	setPreferenceScreen(createScreen());
	    }

	    
	    @Override
	    public void onResume()
	    {
	        super.onResume();

	        // set the activity's title
			((ProfileConfPrefScreen)getActivity()).showTitle("IPSec Configuration");
	    }


	    /**
	     * Builds the IPsec screen. It loads the DH and PFS group choices, makes sure the shared
	     * settings exist just like the standard screen does, creates the IKE, IPsec and address
	     * preferences, and lets updateViews set values, visibility and locks. Unlike the standard
	     * screen, it does not rename a copy.
	     */
	    private PreferenceScreen createScreen()
	    {
			if(((ProfileConfPrefScreen)getActivity()).isNotReady())
				return null;

	    	// get pkcparams
			CharSequence[] pkcParamNames = {};
			CharSequence[] pkcParamValues = {};
			
			// The map's keys become the shown names and its values the stored values, in the map's
			// iteration order. The DH and PFS group lists share both arrays.
			Map<String, String> items = VpnUtils.loadPkcParams(getContext());
			// If the load fails, both lists stay empty and the failure is logged to the service
			// and to logcat.
			if(items != null)
			{
				pkcParamNames = new CharSequence[items.size()];
				pkcParamValues = new CharSequence[items.size()];
				
				int i = 0;
				for (Map.Entry<String, String> entry : items.entrySet()) 
				{
					pkcParamNames[i] = entry.getKey();
					pkcParamValues[i] = entry.getValue();
					i++;
				}
			}
			
			else
			{
				((ProfileConfPrefScreen)getActivity()).monService.monLib.Log(1, "Profile Config Screen: Get pkcparams failed");
				Log.v("ProfileListPrefScreen", "----------> Get pkcparams failed");
			}	
			
			((ProfileConfPrefScreen)getActivity()).profileNames = ((ProfileConfPrefScreen)getActivity()).monService.getProfileNames();
			
			// Without the name list the screen is not built, just as on the other screens.
			if(((ProfileConfPrefScreen)getActivity()).profileNames == null)
			{
				Log.e("ProfileListPrefScreen", "Get profile names failed");
				return null;
			}
    		
    		// Same three-way choice as in the standard screen. Settings are restored, kept from an
    		// earlier screen, or fetched or created once.
    		if(!((ProfileConfPrefScreen)getActivity()).stateRestored)
    		{
    			if(!((ProfileConfPrefScreen)getActivity()).settingsLoaded)
    			{
    				if(((ProfileConfPrefScreen)getActivity()).originalProfileName.compareTo("") == 0)
    				{			
    	    			((ProfileConfPrefScreen)getActivity()).settings = new ncpmonlibProfileSettings();    		
        				((ProfileConfPrefScreen)getActivity()).settings.profileName = ((ProfileConfPrefScreen)getActivity()).nextNewProfileName();
        				((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
        			}
        			else
        			{
        				((ProfileConfPrefScreen)getActivity()).settings = ((ProfileConfPrefScreen)getActivity()).monService.monLib.GetProfileSettings(((ProfileConfPrefScreen)getActivity()).originalProfileName);
        				// If the fetch fails no screen is built, and settingsLoaded stays false so
        				// another build retries.
        				if(((ProfileConfPrefScreen)getActivity()).settings == null)
        					return null;
        				((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
        			}
        		}
            	else
        			((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
    		}
    		else
    		{
    			((ProfileConfPrefScreen)getActivity()).stateRestored = false;
    		}	
    		
    		Context context = getPreferenceManager().getContext();
    		
			PreferenceScreen  rootScreen = getPreferenceManager().createPreferenceScreen(context);

			//																	
			// IKE v1/v2
			//																	
			ikeCategory = new PreferenceCategory(context);
			ikeCategory.setTitle("IKE v1/v2");
			rootScreen.addPreference(ikeCategory);

			// IKE Policy
			ikePolicyPref = new ListPreference(context);
			// Shares its arrays with the IPsec policy list. updateViews sets either "-1" or "1" as
			// the value.
			ikePolicyPref.setEntries(R.array.policyUserAutoSelectionNames);
			ikePolicyPref.setEntryValues(R.array.policyUserAutoSelectionValues);
			ikePolicyPref.setDialogTitle(R.string.profileConfIKEPolicy);
			ikePolicyPref.setKey(getString(R.string.key_ike_pol_userauto));
			ikePolicyPref.setTitle(R.string.profileConfIKEPolicy);
			ikePolicyPref.setOnPreferenceChangeListener(new IkePolicyIndexListener());
			ikeCategory.addPreference(ikePolicyPref);
	
			// IkeV1Auth
			ikev1AuthPref = new ListPreference(context);
			ikev1AuthPref.setEntries(R.array.ikePolicyAuthenticationNames);
			ikev1AuthPref.setEntryValues(R.array.ikePolicyAuthenticationValues);
			ikev1AuthPref.setDialogTitle(R.string.profileConfIkePolicyAuthentication);    
			ikev1AuthPref.setKey(getString(R.string.key_ikev1_pol_auth));
			ikev1AuthPref.setTitle(R.string.profileConfIkePolicyAuthentication);    
			ikev1AuthPref.setOnPreferenceChangeListener(new IkeAuthListener());
			ikeCategory.addPreference(ikev1AuthPref);
	
			// IkeV1Encrypt
			ikev1EncryptPref = new ListPreference(context);
			ikev1EncryptPref.setEntries(R.array.ikePolicyEncryptionNames);
			ikev1EncryptPref.setEntryValues(R.array.ikePolicyEncryptionValues);
			ikev1EncryptPref.setDialogTitle(R.string.profileConfIkePolicyEncryption);    
			ikev1EncryptPref.setKey(getString(R.string.key_ikev1_pol_encrypt));
			ikev1EncryptPref.setTitle(R.string.profileConfIkePolicyEncryption);    
			ikev1EncryptPref.setOnPreferenceChangeListener(new IkeEncryptionListener());
			ikeCategory.addPreference(ikev1EncryptPref);
	
			// IkeV1Hash
			ikev1HashPref = new ListPreference(context);
			ikev1HashPref.setEntries(R.array.ikePolicyHashNames);
			ikev1HashPref.setEntryValues(R.array.ikePolicyHashValues);
			ikev1HashPref.setDialogTitle(R.string.profileConfIkePolicyHash);
			ikev1HashPref.setKey(getString(R.string.key_ikev1_pol_hash));
			ikev1HashPref.setTitle(R.string.profileConfIkePolicyHash);
			ikev1HashPref.setOnPreferenceChangeListener(new IkeHashListener());
			ikeCategory.addPreference(ikev1HashPref);
	
			// IkeV2Encrypt
			ikev2EncryptPref = new ListPreference(context);
			ikev2EncryptPref.setEntries(R.array.ikeV2PolicyEncryptionNames);
			ikev2EncryptPref.setEntryValues(R.array.ikeV2PolicyEncryptionValues);
			ikev2EncryptPref.setDialogTitle("Encryption");    
			ikev2EncryptPref.setKey(getString(R.string.key_ikev2_pol_encryption));
			ikev2EncryptPref.setTitle("Encryption");    
			ikev2EncryptPref.setOnPreferenceChangeListener(new IkeV2EncryptionListener());
			ikeCategory.addPreference(ikev2EncryptPref);
	
			// IkeV2Prf
			ikev2PrfPref = new ListPreference(context);
			ikev2PrfPref.setEntries(R.array.ikeV2PolicyPRFNames);
			ikev2PrfPref.setEntryValues(R.array.ikeV2PolicyPRFValues);
			ikev2PrfPref.setDialogTitle(R.string.profileConfIkePolicyPseudoRandom);    
			ikev2PrfPref.setKey(getString(R.string.key_ikev2_pol_pseudo_random));
			ikev2PrfPref.setTitle(R.string.profileConfIkePolicyPseudoRandom);    
			ikev2PrfPref.setOnPreferenceChangeListener(new IkeV2PrfListener());
			ikeCategory.addPreference(ikev2PrfPref);
	
			// IkeV2Integrity
			ikev2IntegrityPref = new ListPreference(context);
			ikev2IntegrityPref.setEntries(R.array.ikeV2PolicyIntegrityNames);
			ikev2IntegrityPref.setEntryValues(R.array.ikeV2PolicyIntegrityValues);
			ikev2IntegrityPref.setDialogTitle(R.string.profileConfIkePolicyIntegrityAlgorithm);    
			ikev2IntegrityPref.setKey(getString(R.string.key_ikev2_pol_integrity));
			ikev2IntegrityPref.setTitle(R.string.profileConfIkePolicyIntegrityAlgorithm);    
			ikev2IntegrityPref.setOnPreferenceChangeListener(new IkeV2IntegrityListener());
			ikeCategory.addPreference(ikev2IntegrityPref);
	
			// IKE DH Group
			dhGroupPref = new ListPreference(context);
			// Without parameters the list has no entries, so the summary stays empty.
			dhGroupPref.setEntries(pkcParamNames);
			dhGroupPref.setKey(getString(R.string.key_ike_dh_group));
			dhGroupPref.setEntryValues(pkcParamValues);
			dhGroupPref.setDialogTitle(R.string.profileConfIkeDhGroupTitle);    
			dhGroupPref.setTitle(R.string.profileConfIkeDhGroupTitle);    
			dhGroupPref.setOnPreferenceChangeListener(new DhGroupListener());
			ikeCategory.addPreference(dhGroupPref);         

			// IKE ID Type
			ikeIdTypePref = new ListPreference(context);
			// Exclusive builds use their own ID-type arrays. Any other build uses the plain ones.
			if(LicenseInfo.getInstance().isExclusiveBuild())
			{
				ikeIdTypePref.setEntries(R.array.ikeIdTypeNamesJuniper);
				ikeIdTypePref.setEntryValues(R.array.ikeIdTypeValuesJuniper);
			}
			else
			{	
				ikeIdTypePref.setEntries(R.array.ikeIdTypeNames);
				ikeIdTypePref.setEntryValues(R.array.ikeIdTypeValues);
			}
			ikeIdTypePref.setDialogTitle(R.string.profileConfIkeIdType);
			ikeIdTypePref.setTitle(R.string.profileConfIkeIdType);
			ikeIdTypePref.setKey(getString(R.string.key_ike_id_type));
			ikeIdTypePref.setOnPreferenceChangeListener(new IkeIdTypeListener());
			ikeCategory.addPreference(ikeIdTypePref);          

			// Ike ID
			ikeIdPref = new EditTextPreference(context);
			ikeIdPref.setDialogTitle(R.string.profileConfIkeId);    
			ikeIdPref.setTitle(R.string.profileConfIkeId);
			ikeIdPref.setKey(getString(R.string.key_ike_id));
			ikeIdPref.setText(((ProfileConfPrefScreen)getActivity()).settings.ikeId);    
			ikeIdPref.setOnPreferenceChangeListener(new IkeIdListener());
			ikeCategory.addPreference(ikeIdPref);          


			//																	
			// IPsec 
			//																	
			ipsecCategory = new PreferenceCategory(context);
			ipsecCategory.setTitle("IPsec");
			rootScreen.addPreference(ipsecCategory);

			// PFS Group
			pfsGroupPref = new ListPreference(context);
			pfsGroupPref.setEntries(pkcParamNames);
			pfsGroupPref.setEntryValues(pkcParamValues);
			pfsGroupPref.setKey(getString(R.string.key_pfs_group));
			pfsGroupPref.setDialogTitle(R.string.profileConfPfsGroup);    
			pfsGroupPref.setTitle(R.string.profileConfPfsGroup);    
			pfsGroupPref.setOnPreferenceChangeListener(new PfsGroupListener());
			ipsecCategory.addPreference(pfsGroupPref);         

			// Compression
			compressionPref = new CheckBoxPreference(context);
			compressionPref.setTitle(R.string.profileConfCompression);
			compressionPref.setKey(getString(R.string.key_ipsec_compression));
			compressionPref.setOnPreferenceChangeListener(new CompressionListener());
			ipsecCategory.addPreference(compressionPref);


			//																	
			// IPsec Advanced Settings
			//																	
			addressCategory = new PreferenceCategory(context);
			addressCategory.setTitle(R.string.profileConfIPsecAdvSetting);
			rootScreen.addPreference(addressCategory);

			// IPsec Policy
			ipsecPolicyPref = new ListPreference(context);
			// Added to the IPsec category, next to the protocol, encryption and authentication
			// lists that it shows or hides.
			ipsecPolicyPref.setEntries(R.array.policyUserAutoSelectionNames);
			ipsecPolicyPref.setEntryValues(R.array.policyUserAutoSelectionValues);
			ipsecPolicyPref.setDialogTitle(R.string.profileConfIPsecPolicy);    
			ipsecPolicyPref.setKey(getString(R.string.key_ipsec_pol_userauto));
			ipsecPolicyPref.setTitle(R.string.profileConfIPsecPolicy);    
			ipsecPolicyPref.setOnPreferenceChangeListener(new IpsecPolicyIndexListener());
			ipsecCategory.addPreference(ipsecPolicyPref);         

			// IPsec Protocol
			ipsecProtocolPref = new ListPreference(context);
			ipsecProtocolPref.setEntries(R.array.ipsecPolicyProtocolNames);
			ipsecProtocolPref.setEntryValues(R.array.ipsecPolicyProtocolValues);
			ipsecProtocolPref.setDialogTitle(R.string.profileConfIPsecPolicyProtocol);
			ipsecProtocolPref.setKey(getString(R.string.key_ipsec_pol_protocol));
			ipsecProtocolPref.setTitle(R.string.profileConfIPsecPolicyProtocol);
			ipsecProtocolPref.setOnPreferenceChangeListener(new IpsecProtocolListener());
			ipsecCategory.addPreference(ipsecProtocolPref);         

			// Encryption
			ipsecEncryptPref = new ListPreference(context);
			ipsecEncryptPref.setEntries(R.array.ipsecPolicyEncryptionNames);
			ipsecEncryptPref.setEntryValues(R.array.ipsecPolicyEncryptionValues);
			ipsecEncryptPref.setDialogTitle(R.string.profileConfIPsecPolicyEncryption);    
			ipsecEncryptPref.setTitle(R.string.profileConfIPsecPolicyEncryption);    
			ipsecEncryptPref.setKey(getString(R.string.key_ipsec_pol_encryption));
			ipsecEncryptPref.setOnPreferenceChangeListener(new IpsecEncryptionListener());
			ipsecCategory.addPreference(ipsecEncryptPref);         

			// Authentication
			ipsecAuthPref = new ListPreference(context);
			ipsecAuthPref.setEntries(R.array.ipsecPolicyAuthenticationNames);
			ipsecAuthPref.setEntryValues(R.array.ipsecPolicyAuthenticationValues);
			ipsecAuthPref.setDialogTitle(R.string.profileConfIPsecPolicyAuthentication);    
			ipsecAuthPref.setTitle(R.string.profileConfIPsecPolicyAuthentication);    
			ipsecAuthPref.setKey(getString(R.string.key_ipsec_pol_authentication));
			ipsecAuthPref.setOnPreferenceChangeListener(new IpsecAuthListener());
			ipsecCategory.addPreference(ipsecAuthPref);         

			// IP Address Assignment
			assignModePref = new ListPreference(context);
			// The entry with value "" stands for manual assignment. Every other entry carries an
			// address string that AssignModeListener converts with ipToInt.
			assignModePref.setEntries(R.array.ipAddrAssignNames);
			assignModePref.setEntryValues(R.array.ipAddrAssignValues);
			assignModePref.setKey(getString(R.string.key_ipsec_addr_assign));
			assignModePref.setDialogTitle(R.string.profileConfAssignPrivIp);
			assignModePref.setTitle(R.string.profileConfAssignPrivIp);
			assignModePref.setOnPreferenceChangeListener(new AssignModeListener());
			addressCategory.addPreference(assignModePref);          

			// Manual Assign IP
			manualIpPref = new EditTextPreference(context);
			manualIpPref.setDialogTitle(R.string.profileConfAssignPrivManualIpTitle);    
			manualIpPref.setTitle(R.string.profileConfAssignPrivManualIp);    
			manualIpPref.setKey(getString(R.string.key_ipsec_addr_manual_ip));
			// Shows the stored address as text. updateViews decides whether this field is visible.
			manualIpPref.setText(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.addrAssignment));
			manualIpPref.setOnPreferenceChangeListener(new ManualIpListener());
			addressCategory.addPreference(manualIpPref);          

			// Manual Assign Mask
			manualMaskPref = new EditTextPreference(context);
			manualMaskPref.setDialogTitle(R.string.profileConfAssignPrivManualMaskTitle);    
			manualMaskPref.setTitle(R.string.profileConfAssignPrivManualMask);    
			manualMaskPref.setKey(getString(R.string.key_ipsec_addr_maunual_mask));
			manualMaskPref.setText(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.addrAssignmentMask));
			manualMaskPref.setOnPreferenceChangeListener(new ManualMaskListener());
			addressCategory.addPreference(manualMaskPref);          


			// update
			updateViews();


			// updateViews has already filled values and applied locks.
			return rootScreen;
		}
	    
	    
		/**
		 * The listeners pass 2 for text over 255 characters and 6 for an invalid address.
		 */
		private void  showError(int errNumber)
		{
			ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(errNumber);
			dialog.show(getFragmentManager(), "dialog");         
		}
		
		
		/**
		 * Pushes settings into every preference. It shows the manual address fields only in manual
		 * mode, shows or hides policy details by policy index and exchange mode, and then writes
		 * the address settings back: for a list choice, its address and a zero mask; in manual
		 * mode, the address and mask parsed from the two text fields. It runs after the build and
		 * after every accepted change, and locks come last.
		 */
		private void updateViews()
		{
			//update all summaries
			if (compressionPref != null)
				compressionPref.setChecked(((ProfileConfPrefScreen)getActivity()).settings.compression);

			// The ID type goes in as the number string that matches an entry value.
			if (ikeIdTypePref != null)
			{
				ikeIdTypePref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.ikeIdType);
				ikeIdTypePref.setSummary(ikeIdTypePref.getEntry());
			}

			if (ikeIdPref != null)
			{
				ikeIdPref.setSummary(((ProfileConfPrefScreen)getActivity()).settings.ikeId);
				ikeIdPref.setText(((ProfileConfPrefScreen)getActivity()).settings.ikeId);
			}

			if (assignModePref != null)
			{
				String manual = VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.addrAssignment);
				if (!manual.equals("0.0.0.0") || ((ProfileConfPrefScreen)getActivity()).settings.addrAssignmentManualSelected)
				{
					// Selecting manual mode here also sets the stored flag, so the mode sticks on
					// later refreshes.
					assignModePref.setValue("");
					((ProfileConfPrefScreen)getActivity()).settings.addrAssignmentManualSelected = true;
				}
				else
					assignModePref.setValue(manual);
				assignModePref.setSummary(assignModePref.getEntry());
			}

			if (manualIpPref != null)
			{
				manualIpPref.setSummary(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.addrAssignment));
				manualIpPref.setText(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.addrAssignment));
			}

			if (manualMaskPref != null)
			{
				manualMaskPref.setSummary( VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.addrAssignmentMask));
				manualMaskPref.setText( VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.addrAssignmentMask));
			}

			// Manual mode (value "") shows the address and mask fields. Any other choice hides
			// them.
			if (assignModePref.getValue().equals(""))
			{
				addressCategory.addPreference(manualIpPref);
				addressCategory.addPreference(manualMaskPref);
			}
			else 
			{
				addressCategory.removePreference(manualIpPref);
				addressCategory.removePreference(manualMaskPref);
			}

			if (pfsGroupPref != null)
			{
				// The stored group number is used as the value, so it selects the group whose
				// pkc-parameter value matches. getEntry is null when none matches.
				pfsGroupPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.pfsGroup);
				pfsGroupPref.setSummary(pfsGroupPref.getEntry());
			}

			if (dhGroupPref != null)
			{
				dhGroupPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.ikeDhGroup);
				dhGroupPref.setSummary(dhGroupPref.getEntry());
			}

			// Index -1 means automatic and hides the detail lists. Every other index shows as
			// user-defined with value "1", so a copy's index 0 also shows as user-defined.
			if(((ProfileConfPrefScreen)getActivity()).settings.ipsecPolIndex == -1)
			{
				ipsecPolicyPref.setSummary(R.string.profileConfPolicysAutomatic);
				ipsecPolicyPref.setValue("-1");
				ipsecCategory.removePreference(ipsecProtocolPref);
				ipsecCategory.removePreference(ipsecEncryptPref);
				ipsecCategory.removePreference(ipsecAuthPref);
			}
			else
			{
				ipsecPolicyPref.setSummary(R.string.profileConfPolicysUserDefined);
				ipsecPolicyPref.setValue("1");
				ipsecCategory.addPreference(ipsecProtocolPref);
				ipsecCategory.addPreference(ipsecEncryptPref);
				ipsecCategory.addPreference(ipsecAuthPref);
			}
			
			// The IKE policy follows the same -1 rule. When user-defined, the exchange mode
			// decides between the IKEv1 and IKEv2 detail lists.
			if(((ProfileConfPrefScreen)getActivity()).settings.ikePolIndex == -1)
			{
				ikePolicyPref.setSummary(R.string.profileConfPolicysAutomatic);
				ikePolicyPref.setValue("-1");
				ikeCategory.removePreference(ikev1AuthPref);
				ikeCategory.removePreference(ikev1EncryptPref);
				ikeCategory.removePreference(ikev1HashPref);
				ikeCategory.removePreference(ikev2EncryptPref);
				ikeCategory.removePreference(ikev2PrfPref);
				ikeCategory.removePreference(ikev2IntegrityPref);
			}
			else
			{
				ikePolicyPref.setSummary(R.string.profileConfPolicysUserDefined);
				ikePolicyPref.setValue("1");
				
				// Exchange mode 34 shows the three IKEv2 lists and hides the IKEv1 ones. Any other
				// mode does the reverse.
				if(((ProfileConfPrefScreen)getActivity()).settings.exchangeMode == 34)
				{
					ikeCategory.removePreference(ikev1AuthPref);
					ikeCategory.removePreference(ikev1EncryptPref);
					ikeCategory.removePreference(ikev1HashPref);
					ikeCategory.addPreference(ikev2EncryptPref);
					ikeCategory.addPreference(ikev2PrfPref);
					ikeCategory.addPreference(ikev2IntegrityPref);
				}
				else 
				{
					ikeCategory.addPreference(ikev1AuthPref);
					ikeCategory.addPreference(ikev1EncryptPref);
					ikeCategory.addPreference(ikev1HashPref);
					ikeCategory.removePreference(ikev2EncryptPref);
					ikeCategory.removePreference(ikev2PrfPref);
					ikeCategory.removePreference(ikev2IntegrityPref);
				}
			}
			
			// Exchange mode 34 hides the IKE ID type and ID. They are shown again in any other
			// mode.
			if(((ProfileConfPrefScreen)getActivity()).settings.exchangeMode == 34)
			{
				ikeCategory.removePreference(ikeIdTypePref);
				ikeCategory.removePreference(ikeIdPref);
			}
			else
			{
				ikeCategory.addPreference(ikeIdPref);
				ikeCategory.addPreference(ikeIdTypePref);
			}
			
			if (ipsecProtocolPref != null)
			{
				ipsecProtocolPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.ipsecPolProtocol);
				ipsecProtocolPref.setSummary(ipsecProtocolPref.getEntry());
			}
			
			if (ipsecEncryptPref != null)
			{
				// Encryption and key length form one value joined by "-". For example, encryption
				// 7 with key length 256 gives "7-256", which must equal an entry value for the
				// summary to show.
				ipsecEncryptPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.ipsecPolEncryption + "-" + ((ProfileConfPrefScreen)getActivity()).settings.ipsecPolKeylen);
				ipsecEncryptPref.setSummary(ipsecEncryptPref.getEntry());
			}
			
			if (ipsecAuthPref != null)
			{
				ipsecAuthPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.ipsecPolAuthentication);
				ipsecAuthPref.setSummary(ipsecAuthPref.getEntry());
			}
			
			if (ikev1AuthPref != null)
			{
				ikev1AuthPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.ikePolAuthentication);
				ikev1AuthPref.setSummary(ikev1AuthPref.getEntry());
			}
			
			if (ikev1EncryptPref != null)
			{
				// The IKEv1 encryption list uses the same "encryption-keylength" form, which
				// IkeEncryptionListener splits again.
				ikev1EncryptPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.ikePolEncryption + "-" + ((ProfileConfPrefScreen)getActivity()).settings.ikePolKeylen);
				ikev1EncryptPref.setSummary(ikev1EncryptPref.getEntry());
			}
			
			if (ikev1HashPref != null)
			{
				ikev1HashPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.ikePolHash);
				ikev1HashPref.setSummary(ikev1HashPref.getEntry());
			}
			
			if (ikev2EncryptPref != null)
			{
				// The IKEv2 encryption list uses the same combined form, which
				// IkeV2EncryptionListener splits.
				ikev2EncryptPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolEncryption + "-" + ((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolKeylen);
				ikev2EncryptPref.setSummary(ikev2EncryptPref.getEntry());
			}
			
			if (ikev2PrfPref != null)
			{
				ikev2PrfPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolRandom);
				ikev2PrfPref.setSummary(ikev2PrfPref.getEntry());
			}
			
			if (ikev2IntegrityPref != null)
			{
				ikev2IntegrityPref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolAlgorithm);
				ikev2IntegrityPref.setSummary(ikev2IntegrityPref.getEntry());
			}
			
			//correct values if necessary
			if(!assignModePref.getValue().equals(""))
			{
				((ProfileConfPrefScreen)getActivity()).settings.addrAssignment = VpnUtils.ipToInt(assignModePref.getValue());
				((ProfileConfPrefScreen)getActivity()).settings.addrAssignmentMask = 0;
			} 
			else
			{
				((ProfileConfPrefScreen)getActivity()).settings.addrAssignment = VpnUtils.ipToInt(manualIpPref.getText());
				((ProfileConfPrefScreen)getActivity()).settings.addrAssignmentMask = VpnUtils.ipToInt(manualMaskPref.getText());
			}

			// Locks come last, after the address correction, so they act on the final visible
			// entries.
			updateLocks();   	
		}
		
		
		/**
		 * Same bit-per-lock scheme as the standard screen: a set bit disables entries unless
		 * spareFlag is set, and nothing is enabled again here.
		 */
		private void updateLocks()
		{
			// When spareFlag is true, every lock on this screen is ignored.
			boolean spareFlag = LicenseInfo.getInstance().spareFlag;
			boolean lockStatus;
			
			//-------------------------
			// IKE Configuration
			
			// Lock IKE ID Type		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks4 >> 17) & 0x1) > 0);	// 0x20000
			// ID-type lock is bit 17 of locks4, value 0x20000.
			if( lockStatus && !spareFlag && ikeIdTypePref != null)
				ikeIdTypePref.setEnabled(false);		

			// Lock IKE ID		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks4 >> 18) & 0x1) > 0);	// 0x40000
			if( lockStatus && !spareFlag && ikeIdPref != null)
				ikeIdPref.setEnabled(false);		
	
			//-------------------------
			// IPSec Configuration
			
			// Lock PFS Group		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks6 >> 6) & 0x1) > 0);	// 0x40
			if( lockStatus && !spareFlag && pfsGroupPref != null)
				pfsGroupPref.setEnabled(false);		
			
			// Lock DH Group		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks6 >> 14) & 0x1) > 0);	// 0x4000
			if( lockStatus && !spareFlag && dhGroupPref != null)
				dhGroupPref.setEnabled(false);		
	
			
			//-------------------------
			// IPsec Advanced Settings
			
			// lock IPsec Policy / protocol / encryption / authentication		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks3 >> 29) & 0x1) > 0);	// 0x20000000
			// One bit locks the IPsec policy together with its protocol, encryption and
			// authentication lists.
			if( lockStatus && !spareFlag)
			{
				if(ipsecPolicyPref != null)
					ipsecPolicyPref.setEnabled(false);
				if(ipsecProtocolPref != null)
					ipsecProtocolPref.setEnabled(false);
				if(ipsecEncryptPref != null)
					ipsecEncryptPref.setEnabled(false);
				if(ipsecAuthPref != null)
					ipsecAuthPref.setEnabled(false);
			}		
		
			// lock IKEv1 Policy / authentication / encryption/hash		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks3 >> 28) & 0x1) > 0);	// 0x10000000
			// The IKE policy list is disabled by either this IKEv1 bit or the IKEv2 bit below.
			if( lockStatus && !spareFlag)
			{
				if(ikePolicyPref != null)
					ikePolicyPref.setEnabled(false);
				if(ikev1AuthPref != null)
					ikev1AuthPref.setEnabled(false);
				if(ikev1EncryptPref != null)
					ikev1EncryptPref.setEnabled(false);
				if(ikev1HashPref != null)
					ikev1HashPref.setEnabled(false);
			}		
		
			// lock IKEv2 Policy / encryption / pseudorandom / integrity		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks6 >> 10) & 0x1) > 0);	// 0x400
			// The IKEv2 bit also disables the shared IKE policy list, together with the three
			// IKEv2 lists.
			if( lockStatus && !spareFlag)
			{
				if(ikePolicyPref != null)
					ikePolicyPref.setEnabled(false);
				if(ikev2EncryptPref != null)
					ikev2EncryptPref.setEnabled(false);
				if(ikev2PrfPref != null)
					ikev2PrfPref.setEnabled(false);
				if(ikev2IntegrityPref != null)
					ikev2IntegrityPref.setEnabled(false);
			}		
		
			// lock Assign mode / addr / mask		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks3 >> 26) & 0x1) > 0);	// 0x4000000
			// One bit locks the assignment mode and both manual fields.
			if( lockStatus && !spareFlag)
			{
				if(assignModePref != null)
					assignModePref.setEnabled(false);
				if(manualIpPref != null)
					manualIpPref.setEnabled(false);
				if(manualMaskPref != null)
					manualMaskPref.setEnabled(false);
			}
			
			// lock Compression		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks6 >> 5) & 0x1) > 0);	// 0x20
			// Compression lock is bit 5 of locks6, value 0x20.
			if( lockStatus && !spareFlag && compressionPref != null)
				compressionPref.setEnabled(false);		
			
		}
		
		
		
//		====================================================
		
		private class CompressionListener implements Preference.OnPreferenceChangeListener
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				// The checkbox's Boolean goes straight into settings. Returning true keeps the new
				// state.
				if((Boolean) newValue)
					((ProfileConfPrefScreen)getActivity()).settings.compression = true;
				else
					((ProfileConfPrefScreen)getActivity()).settings.compression = false;
				
				updateViews();
				return true;
			}
		}
		
//		====================================================
		
		private class IkeV2IntegrityListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				String newIkeV2Algorithm = new String((String)newValue);
				((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolAlgorithm = Integer.parseInt(newIkeV2Algorithm);    						
				// Each listener refreshes the whole screen, so dependent visibility follows at
				// once.
				updateViews();
				return true;
			}
		}
		
		
		private class IkeV2PrfListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				String newIkeV2Random = new String((String)newValue);
				((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolRandom = Integer.parseInt(newIkeV2Random);    						
				updateViews();
				return true;
			}
		}
		
		
		private class IkeV2EncryptionListener implements Preference.OnPreferenceChangeListener
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				// The value splits on "-" into encryption and key length. For example, "19-256"
				// gives encryption 19 and key length 256, and the integrity algorithm is then set
				// to 0.
				String [] newIkeV2Data = (new String((String)newValue)).split("-");

				((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolEncryption = Integer.parseInt(newIkeV2Data[0]);    						
				((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolKeylen = Integer.parseInt(newIkeV2Data[1]);    						

				// ciphers other than 18/19/20 need a separate integrity algorithm
				if (((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolEncryption != 18 &&
						((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolEncryption != 19 &&
						((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolEncryption != 20)
				{
					// select a default if none is selected
					if (((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolAlgorithm == 0)
					{
						((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolAlgorithm = 12; 
					}
				}
				else
				{
					// no separate integrity algorithm
					((ProfileConfPrefScreen)getActivity()).settings.ikeV2PolAlgorithm = 0; 
				}

				// The refresh shows the integrity value that may have been set to 12 or to 0
				// above.
				updateViews();
				return true;
			}
		}
		
		
		private class IkeHashListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				String newIkeHash = new String((String)newValue);
				((ProfileConfPrefScreen)getActivity()).settings.ikePolHash = Integer.parseInt(newIkeHash);    						
				updateViews();
				return true;
			}
		}
		
		
		private class IkeEncryptionListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				// Same split as for IKEv2, but IKEv1 has no dependent algorithm to adjust.
				String [] newIkeData = (new String((String)newValue)).split("-");

				((ProfileConfPrefScreen)getActivity()).settings.ikePolEncryption = Integer.parseInt(newIkeData[0]);    						
				((ProfileConfPrefScreen)getActivity()).settings.ikePolKeylen = Integer.parseInt(newIkeData[1]);    						
				updateViews();
				return true;
			}
		}

		
		private class IkeAuthListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				String newIkeAuth = new String((String)newValue);
				((ProfileConfPrefScreen)getActivity()).settings.ikePolAuthentication = Integer.parseInt(newIkeAuth);    						
				updateViews();
				return true;
			}
		}
		
		
		private class IkePolicyIndexListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				// The value is "-1" or "1", and only -1 hides the detail lists in updateViews.
				int selectValue = Integer.parseInt(new String((String)newValue));
				((ProfileConfPrefScreen)getActivity()).settings.ikePolIndex = selectValue; 
				updateViews();
				return true;
			}
		}


		private class IpsecAuthListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				String newIpsecAuth = new String((String)newValue);
				((ProfileConfPrefScreen)getActivity()).settings.ipsecPolAuthentication = Integer.parseInt(newIpsecAuth);    						
				updateViews();
				return true;
			}
		}
		
		
		private class IpsecEncryptionListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				// Split like the IKE encryption value. For example, "20-128" gives encryption 20
				// and key length 128, and authentication is then set to 0.
				String [] newIpsecData = (new String((String)newValue)).split("-");

				((ProfileConfPrefScreen)getActivity()).settings.ipsecPolEncryption = Integer.parseInt(newIpsecData[0]);    						
				((ProfileConfPrefScreen)getActivity()).settings.ipsecPolKeylen = Integer.parseInt(newIpsecData[1]);    						

				// ciphers other than 18/19/20 need a separate authentication algorithm
				if (((ProfileConfPrefScreen)getActivity()).settings.ipsecPolEncryption != 18 &&
						((ProfileConfPrefScreen)getActivity()).settings.ipsecPolEncryption != 19 &&
						((ProfileConfPrefScreen)getActivity()).settings.ipsecPolEncryption != 20)
				{
					// select a default if none is selected
					if (((ProfileConfPrefScreen)getActivity()).settings.ipsecPolAuthentication == 0)
					{
						((ProfileConfPrefScreen)getActivity()).settings.ipsecPolAuthentication = 5;
					}
				}
				else
				{
					// no separate authentication algorithm
					((ProfileConfPrefScreen)getActivity()).settings.ipsecPolAuthentication = 0; 
				}

				updateViews();
				return true;
			}
		}
		
		
		private class IpsecProtocolListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String newIpsecProtocol = new String((String)newValue);
				((ProfileConfPrefScreen)getActivity()).settings.ipsecPolProtocol = Integer.parseInt(newIpsecProtocol);    						
				updateViews();
				return true;
			}
		}
		
		
		private class IpsecPolicyIndexListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				// "-1" selects automatic, which hides the protocol, encryption and authentication
				// lists.
				int selectValue = Integer.parseInt(new String((String)newValue));
				((ProfileConfPrefScreen)getActivity()).settings.ipsecPolIndex = selectValue; 
				updateViews();
				return true;
			}
		}


		private class DhGroupListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String newDhGroup = new String((String)newValue);
				((ProfileConfPrefScreen)getActivity()).settings.ikeDhGroup = Integer.parseInt(newDhGroup);    						
				updateViews();
				return true;
			}
		}


		private class PfsGroupListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String newPfsGroup = new String((String)newValue);
				((ProfileConfPrefScreen)getActivity()).settings.pfsGroup = Integer.parseInt(newPfsGroup);    						
				updateViews();
				return true;
			}
		}


		private class ManualMaskListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;
				
				// The mask must pass the same IPv4 check as an address. Invalid text shows error 6
				// and keeps the old mask.
				if(!VpnUtils.isValidIpv4(checkNewValue))
				{
					showError(6);
					return false;
				}			
				
				((ProfileConfPrefScreen)getActivity()).settings.addrAssignmentMask = VpnUtils.ipToInt(checkNewValue); 
				updateViews();	        				    						
				return true;
			}
		}


		private class ManualIpListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;
				
				// Unlike the DNS fields, an empty entry is rejected here, because it fails the
				// IPv4 check.
				if(!VpnUtils.isValidIpv4(checkNewValue))
				{
					showError(6);
					return false;
				}			

				((ProfileConfPrefScreen)getActivity()).settings.addrAssignment = VpnUtils.ipToInt(checkNewValue);
				updateViews();
				return true;
			}
		}
		
		
		private class AssignModeListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				// Choosing manual ("") takes the address from the manual field's current text. Any
				// other choice stores that entry's address and clears the manual flag. updateViews
				// then fixes the mask.
				String checkNewValue = (String)newValue;
				
				// The manual flag lets updateViews keep manual mode even while the manual address
				// is zero.
				if(checkNewValue.equals(""))
				{
					((ProfileConfPrefScreen)getActivity()).settings.addrAssignmentManualSelected = true;
					((ProfileConfPrefScreen)getActivity()).settings.addrAssignment = VpnUtils.ipToInt(manualIpPref.getText());
				}
				
				else
				{
					((ProfileConfPrefScreen)getActivity()).settings.addrAssignmentManualSelected = false;
					((ProfileConfPrefScreen)getActivity()).settings.addrAssignment = VpnUtils.ipToInt(checkNewValue);
				}

				updateViews();
				return true;
			}
		}
		
		
		private class IkeIdListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				String stringNewValue = (String)newValue;
				
				// The IKE ID has the same 255-character limit as the other text fields.
				if(stringNewValue.length() > 255)
				{
					showError(2); // too long
					return false;
				}						
				
				((ProfileConfPrefScreen)getActivity()).settings.ikeId = new String(stringNewValue);
				updateViews();
				return true;
			}
		}
		
		
		private class IkeIdTypeListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				// The ID type is stored as the parsed entry value.
				String newIdType = new String((String)newValue);
				((ProfileConfPrefScreen)getActivity()).settings.ikeIdType = Integer.parseInt(newIdType);    						
				updateViews();
				return true;
			}
		}

	}   
	

//	====================================================================
//	
//	Profile Configuration -> Split Tunneling
//	
//	====================================================================
	
	public static class SplitTunnelingConfigFragment extends PreferenceFragmentCompat
	{
	    /**
	     * The IPv6 category is added after the IPv4 one and stays below it.
	     */
	    PreferenceCategory ipv4Category = null;
		PreferenceCategory ipv6Category = null;
		
		/**
		 * Checking it hides the five IPv4 network fields and enables the tunnel relay.
		 */
		CheckBoxPreference allThroughIpv4Pref = null;
		EditTextPreference ipv4Net1Pref = null;
		EditTextPreference ipv4Net2Pref = null;
		EditTextPreference ipv4Net3Pref = null;
		EditTextPreference ipv4Net4Pref = null;
		EditTextPreference ipv4Net5Pref = null;

		CheckBoxPreference allThroughIpv6Pref = null;
		EditTextPreference ipv6Net1Pref = null;
		EditTextPreference ipv6Net2Pref = null;
		EditTextPreference ipv6Net3Pref = null;
		EditTextPreference ipv6Net4Pref = null;
		EditTextPreference ipv6Net5Pref = null;
		
		/**
		 * Enabled only while all IPv4 traffic goes through the tunnel, unless its lock bit
		 * disables it anyway.
		 */
		CheckBoxPreference tunRelayPref = null;
		
		/**
		 * The IPv4 networks are edited as "address/prefix" strings and reach settings only when
		 * saveNetworks runs on back press. Edits are lost if the screen is left another way.
		 */
		String net1, net2, net3, net4, net5;
		/**
		 * IPv6 networks are kept as "address/prefix" strings too, and saveNetworks splits them
		 * again.
		 */
		String ipv6Net1, ipv6Net2, ipv6Net3, ipv6Net4, ipv6Net5;
	    
			
	    /**
	     * An empty screen results when createScreen returns null.
	     */
	    @Override
	    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) 
	    {
	    	setPreferenceScreen(createScreen());

	    }
	    
	    
	    @Override
	    public void onResume()
	    {
	        super.onResume();

	        // set the activity's title
			((ProfileConfPrefScreen)getActivity()).showTitle("Split Tunneling");
	    }


		/**
		 * Builds the split-tunneling screen. It registers itself as currentFragment so back press
		 * calls saveNetworks, makes sure the shared settings exist, turns the stored networks into
		 * editable strings, creates the preferences and lets updateViews set values, visibility
		 * and locks.
		 */
		private PreferenceScreen createScreen()
	    {
			// Without a ready service no screen is built, and currentFragment is left as it was.
			if(((ProfileConfPrefScreen)getActivity()).isNotReady())
				return null;

			((ProfileConfPrefScreen)getActivity()).currentFragment = this;
			
			((ProfileConfPrefScreen)getActivity()).profileNames = ((ProfileConfPrefScreen)getActivity()).monService.getProfileNames();
			
			if(((ProfileConfPrefScreen)getActivity()).profileNames == null)
			{
				Log.e("ProfileListPrefScreen", "Get profile names failed");
				return null;
			}
			
    		if(!((ProfileConfPrefScreen)getActivity()).stateRestored)
    		{
    			if(!((ProfileConfPrefScreen)getActivity()).settingsLoaded)
    			{
    				if(((ProfileConfPrefScreen)getActivity()).originalProfileName.compareTo("") == 0)
    				{			
    	    			((ProfileConfPrefScreen)getActivity()).settings = new ncpmonlibProfileSettings();    		
        				((ProfileConfPrefScreen)getActivity()).settings.profileName = ((ProfileConfPrefScreen)getActivity()).nextNewProfileName();
        				((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
        			}
        			else
        			{
        				((ProfileConfPrefScreen)getActivity()).settings = ((ProfileConfPrefScreen)getActivity()).monService.monLib.GetProfileSettings(((ProfileConfPrefScreen)getActivity()).originalProfileName);
        				if(((ProfileConfPrefScreen)getActivity()).settings == null)
        					return null;
        				((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
        			}
        		}
            	else
        			((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
    		}
    		else
    		{
    			((ProfileConfPrefScreen)getActivity()).stateRestored = false;
    		}	
    		
    		Context context = getPreferenceManager().getContext();
    		
			PreferenceScreen  rootScreen = getPreferenceManager().createPreferenceScreen(context);

	    	// Must run before the network fields are created, because their initial text comes
	    	// from the strings set here.
	    	loadNetworks();
	    	
			// Both categories are added to the screen before their entries, so the entries are
			// attached to it as they are added.
			ipv4Category = new PreferenceCategory(context);
			ipv4Category.setTitle(R.string.profileConfSplitTunnelingIPv4);
			rootScreen.addPreference(ipv4Category);         

			ipv6Category = new PreferenceCategory(context);
			ipv6Category.setTitle(R.string.profileConfSplitTunnelingIPv6);
			rootScreen.addPreference(ipv6Category);          
			
//				allThroughTunnel
			allThroughIpv4Pref = new CheckBoxPreference(context);
			// Checked from settings in updateViews, not here.
			allThroughIpv4Pref.setTitle(R.string.profileConfAllThroughTunnelIPv4);
			allThroughIpv4Pref.setKey(getString(R.string.key_ipv4_allthroughtunnel));
			allThroughIpv4Pref.setOnPreferenceChangeListener(new AllThroughIpv4Listener());
			ipv4Category.addPreference(allThroughIpv4Pref);

//				net1   	
			ipv4Net1Pref = new EditTextPreference(context);
			ipv4Net1Pref.setDialogTitle(R.string.profileConfSplitTunnelNet1);    
			ipv4Net1Pref.setTitle(R.string.profileConfSplitTunnelNet1);    
			ipv4Net1Pref.setKey(getString(R.string.key_ipv4_splittunneling_1));
			ipv4Net1Pref.setText(net1);    
			ipv4Net1Pref.setOnPreferenceChangeListener(new Net1Listener());
			ipv4Category.addPreference(ipv4Net1Pref);
			
//				net2   
			ipv4Net2Pref = new EditTextPreference(context);
			ipv4Net2Pref.setDialogTitle(R.string.profileConfSplitTunnelNet2);    
			ipv4Net2Pref.setTitle(R.string.profileConfSplitTunnelNet2);    
			ipv4Net2Pref.setKey(getString(R.string.key_ipv4_splittunneling_2));
			ipv4Net2Pref.setText(net2);    
			ipv4Net2Pref.setOnPreferenceChangeListener(new Net2Listener());
			ipv4Category.addPreference(ipv4Net2Pref);

//				net3   
			ipv4Net3Pref = new EditTextPreference(context);
			ipv4Net3Pref.setDialogTitle(R.string.profileConfSplitTunnelNet3);    
			ipv4Net3Pref.setTitle(R.string.profileConfSplitTunnelNet3);    
			ipv4Net3Pref.setKey(getString(R.string.key_ipv4_splittunneling_3));
			ipv4Net3Pref.setText(net3);    
			ipv4Net3Pref.setOnPreferenceChangeListener(new Net3Listener());
			ipv4Category.addPreference(ipv4Net3Pref);

//				net4   
			ipv4Net4Pref = new EditTextPreference(context);
			ipv4Net4Pref.setDialogTitle(R.string.profileConfSplitTunnelNet4);    
			ipv4Net4Pref.setTitle(R.string.profileConfSplitTunnelNet4);    
			ipv4Net4Pref.setKey(getString(R.string.key_ipv4_splittunneling_4));
			ipv4Net4Pref.setText(net4);    
			ipv4Net4Pref.setOnPreferenceChangeListener(new Net4Listener());
			ipv4Category.addPreference(ipv4Net4Pref);

//				net5   
			ipv4Net5Pref = new EditTextPreference(context);
			ipv4Net5Pref.setDialogTitle(R.string.profileConfSplitTunnelNet5);    
			ipv4Net5Pref.setTitle(R.string.profileConfSplitTunnelNet5);    
			ipv4Net5Pref.setKey(getString(R.string.key_ipv4_splittunneling_5));
			ipv4Net5Pref.setText(net5);    
			ipv4Net5Pref.setOnPreferenceChangeListener(new Net5Listener());
			ipv4Category.addPreference(ipv4Net5Pref);

			// Added to the IPv4 category after the networks. updateViews enables or disables it.
			tunRelayPref = new CheckBoxPreference(context);
			tunRelayPref.setTitle(R.string.profileConfTunRelay);
			tunRelayPref.setKey(getString(R.string.key_tunrelay));
			tunRelayPref.setOnPreferenceChangeListener(new TunRelayListener());
			ipv4Category.addPreference(tunRelayPref);

			// Works like the IPv4 checkbox for the five IPv6 fields, without a relay option.
			allThroughIpv6Pref = new CheckBoxPreference(context);
			allThroughIpv6Pref.setTitle(R.string.profileConfAllThroughTunnelIPv6);
			allThroughIpv6Pref.setKey(getString(R.string.key_ipv6_allthroughtunnel));
			allThroughIpv6Pref.setOnPreferenceChangeListener(new AllThroughIpv6Listener());
			ipv6Category.addPreference(allThroughIpv6Pref);

			ipv6Net1Pref = new EditTextPreference(context);
			// The IPv6 field titles are fixed strings instead of resources.
			ipv6Net1Pref.setDialogTitle("Remote Network 1");
			ipv6Net1Pref.setTitle("Remote Network 1");
			ipv6Net1Pref.setKey(getString(R.string.key_ipv6_splittunneling_1));
			ipv6Net1Pref.setText(ipv6Net1);    
			ipv6Net1Pref.setOnPreferenceChangeListener(new Ipv6Net1Listener());
			ipv6Category.addPreference(ipv6Net1Pref);
			
			ipv6Net2Pref = new EditTextPreference(context);
			ipv6Net2Pref.setDialogTitle("Remote Network 2");
			ipv6Net2Pref.setTitle("Remote Network 2");
			ipv6Net2Pref.setKey(getString(R.string.key_ipv6_splittunneling_2));
			ipv6Net2Pref.setText(ipv6Net2);    
			ipv6Net2Pref.setOnPreferenceChangeListener(new Ipv6Net2Listener());
			ipv6Category.addPreference(ipv6Net2Pref);
			
			ipv6Net3Pref = new EditTextPreference(context);
			ipv6Net3Pref.setDialogTitle("Remote Network 3");
			ipv6Net3Pref.setTitle("Remote Network 3");
			ipv6Net3Pref.setKey(getString(R.string.key_ipv6_splittunneling_3));
			ipv6Net3Pref.setText(ipv6Net3);    
			ipv6Net3Pref.setOnPreferenceChangeListener(new Ipv6Net3Listener());
			ipv6Category.addPreference(ipv6Net3Pref);
			
			ipv6Net4Pref = new EditTextPreference(context);
			ipv6Net4Pref.setDialogTitle("Remote Network 4");
			ipv6Net4Pref.setTitle("Remote Network 4");
			ipv6Net4Pref.setKey(getString(R.string.key_ipv6_splittunneling_4));
			ipv6Net4Pref.setText(ipv6Net4);    
			ipv6Net4Pref.setOnPreferenceChangeListener(new Ipv6Net4Listener());
			ipv6Category.addPreference(ipv6Net4Pref);
			
			ipv6Net5Pref = new EditTextPreference(context);
			ipv6Net5Pref.setDialogTitle("Remote Network 5");
			ipv6Net5Pref.setTitle("Remote Network 5");
			ipv6Net5Pref.setKey(getString(R.string.key_ipv6_splittunneling_5));
			ipv6Net5Pref.setText(ipv6Net5);    
			ipv6Net5Pref.setOnPreferenceChangeListener(new Ipv6Net5Listener());
			ipv6Category.addPreference(ipv6Net5Pref);


			// Values, visibility and locks are applied before the screen is returned.
			updateViews();
					

			return rootScreen;
		}
		
		
		private void showError(int errorNumber)
		{
			ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(errorNumber);
			dialog.show(getFragmentManager(), "dialog");  
		}
		
		
		/**
		 * Turns the five IPv4 networks and masks and the five IPv6 networks and prefix lengths
		 * from settings into "address/prefix" strings for editing.
		 */
		private void loadNetworks()
		{
			String network;
			int mask, bits, ipv6bits;
			
			//ipv4
			network = VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork1);
			// Only the number of one bits in the mask becomes the prefix. For example, a mask with
			// 24 one bits gives the suffix "/24".
			mask = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork1Mask;
			bits = VpnUtils.countSetBits(mask);
			net1 = new String(network + "/" + bits);

			network = VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork2);
			mask = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork2Mask;
			bits = VpnUtils.countSetBits(mask);
			net2 = new String(network + "/" + bits);

			network = VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork3);
			mask = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork3Mask;
			bits = VpnUtils.countSetBits(mask);
			net3 = new String(network + "/" + bits);

			network = VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork4);
			mask = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork4Mask;
			bits = VpnUtils.countSetBits(mask);
			net4 = new String(network + "/" + bits);

			network = VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork5);
			mask = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork5Mask;
			bits = VpnUtils.countSetBits(mask);
			net5 = new String(network + "/" + bits);

			//ipv6
			network = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIPv61;
			// IPv6 prefix lengths are stored as plain numbers, so no counting is needed.
			ipv6bits = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIpv61Mask;
			ipv6Net1 = new String(network + "/" + ipv6bits);

			network = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIPv62;
			ipv6bits = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIpv62Mask;
			ipv6Net2 = new String(network + "/" + ipv6bits);

			network = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIPv63;
			ipv6bits = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIpv63Mask;
			ipv6Net3 = new String(network + "/" + ipv6bits);

			network = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIPv64;
			ipv6bits = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIpv64Mask;
			ipv6Net4 = new String(network + "/" + ipv6bits);

			network = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIPv65;
			ipv6bits = ((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIpv65Mask;
			ipv6Net5 = new String(network + "/" + ipv6bits);
		}
		

		/**
		 * Fills checkboxes and network fields from settings and the cached strings. It then shows
		 * or hides the network fields by the all-through flags and applies the locks last.
		 */
		private void updateViews()
		{
			// Checkboxes are set without calling their change listeners.
			if(allThroughIpv4Pref != null)
				allThroughIpv4Pref.setChecked(((ProfileConfPrefScreen)getActivity()).settings.vpnAllThruTunnelIPv4);
			
			if(allThroughIpv6Pref != null)
				allThroughIpv6Pref.setChecked(((ProfileConfPrefScreen)getActivity()).settings.vpnAllThruTunnelIPv6);

			if(tunRelayPref != null)
				tunRelayPref.setChecked(((ProfileConfPrefScreen)getActivity()).settings.tunRelay);

			// The field and its summary both show the cached string, so an accepted edit appears
			// at once.
			if(ipv4Net1Pref != null)
			{
				ipv4Net1Pref.setSummary(net1);    
				ipv4Net1Pref.setText(net1);
			}
			
			if(ipv4Net2Pref != null)
			{
				ipv4Net2Pref.setSummary(net2);    
				ipv4Net2Pref.setText(net2);
			}
			
			if(ipv4Net3Pref != null)
			{
				ipv4Net3Pref.setSummary(net3);    
				ipv4Net3Pref.setText(net3);
			}
			
			if(ipv4Net4Pref != null)
			{
				ipv4Net4Pref.setSummary(net4);    
				ipv4Net4Pref.setText(net4);
			}
			
			if(ipv4Net5Pref != null)
			{
				ipv4Net5Pref.setSummary(net5);    
				ipv4Net5Pref.setText(net5);
			}
			
			if(ipv6Net1Pref != null)
			{
				ipv6Net1Pref.setSummary(ipv6Net1);    
				ipv6Net1Pref.setText(ipv6Net1);
			}
			
			if(ipv6Net2Pref != null)
			{
				ipv6Net2Pref.setSummary(ipv6Net2);    
				ipv6Net2Pref.setText(ipv6Net2);
			}
			
			if(ipv6Net3Pref != null)
			{
				ipv6Net3Pref.setSummary(ipv6Net3);    
				ipv6Net3Pref.setText(ipv6Net3);
			}
			
			if(ipv6Net4Pref != null)
			{
				ipv6Net4Pref.setSummary(ipv6Net4);    
				ipv6Net4Pref.setText(ipv6Net4);
			}
			
			if(ipv6Net5Pref != null)
			{
				ipv6Net5Pref.setSummary(ipv6Net5);    
				ipv6Net5Pref.setText(ipv6Net5);
			}
			
			// update views
			if(((ProfileConfPrefScreen)getActivity()).settings.vpnAllThruTunnelIPv4)
			{
				// With all IPv4 traffic through the tunnel, the network fields are removed and the
				// relay is enabled. updateLocks runs afterwards, so a relay lock still disables
				// it.
				ipv4Category.removePreference(ipv4Net1Pref);
				ipv4Category.removePreference(ipv4Net2Pref);
				ipv4Category.removePreference(ipv4Net3Pref);
				ipv4Category.removePreference(ipv4Net4Pref);
				ipv4Category.removePreference(ipv4Net5Pref);
				tunRelayPref.setEnabled(true);
			}
			
			else 
			{
				// Re-adding fields the category already holds is ignored, so repeated refreshes do
				// not duplicate them.
				ipv4Category.addPreference(ipv4Net1Pref);
				ipv4Category.addPreference(ipv4Net2Pref);
				ipv4Category.addPreference(ipv4Net3Pref);
				ipv4Category.addPreference(ipv4Net4Pref);
				ipv4Category.addPreference(ipv4Net5Pref);
				
				// Tunnel relay is available only while all IPv4 traffic goes through the tunnel.
				// Turning that off also clears the relay checkbox and setting.
				if (tunRelayPref.isChecked())
					tunRelayPref.setChecked(false);
				((ProfileConfPrefScreen)getActivity()).settings.tunRelay = false;
				tunRelayPref.setEnabled(false);    				
			}

			// The IPv6 flag only shows or hides the network fields. Nothing else depends on it
			// here.
			if(((ProfileConfPrefScreen)getActivity()).settings.vpnAllThruTunnelIPv6)
			{
				ipv6Category.removePreference(ipv6Net1Pref);
				ipv6Category.removePreference(ipv6Net2Pref);
				ipv6Category.removePreference(ipv6Net3Pref);
				ipv6Category.removePreference(ipv6Net4Pref);
				ipv6Category.removePreference(ipv6Net5Pref);
			}
			
			else 
			{
				ipv6Category.addPreference(ipv6Net1Pref);
				ipv6Category.addPreference(ipv6Net2Pref);
				ipv6Category.addPreference(ipv6Net3Pref);
				ipv6Category.addPreference(ipv6Net4Pref);
				ipv6Category.addPreference(ipv6Net5Pref);
			}

			// Locks come after the enable and disable calls above, so a set lock bit always wins.
			updateLocks();
		}
		
		
	   /**
	    * Private, yet the outer activity's onBackPressed can call it because nested classes share
	    * private access. It parses each cached "address/prefix" string back into settings.
	    */
	   private void saveNetworks()
	   {
			//ipv4			
			String [] objects = net1.split("/");    						
			int address = VpnUtils.ipToInt(objects[0]);
			int mask = VpnUtils.prefixToNetmask(objects[1]);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork1 = (address & mask);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork1Mask = mask;

			objects = net2.split("/");    						
			address = VpnUtils.ipToInt(objects[0]);
			mask = VpnUtils.prefixToNetmask(objects[1]);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork2 = (address & mask);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork2Mask = mask;

			objects = net3.split("/");    						
			address = VpnUtils.ipToInt(objects[0]);
			mask = VpnUtils.prefixToNetmask(objects[1]);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork3 = (address & mask);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork3Mask = mask;

			objects = net4.split("/");    						
			address = VpnUtils.ipToInt(objects[0]);
			mask = VpnUtils.prefixToNetmask(objects[1]);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork4 = (address & mask);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork4Mask = mask;

			objects = net5.split("/");    						
			address = VpnUtils.ipToInt(objects[0]);
			mask = VpnUtils.prefixToNetmask(objects[1]);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork5 = (address & mask);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetwork5Mask = mask;

			//ipv6
			objects = ipv6Net1.split("/");    						
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIPv61 = objects[0];    						
			// The IPv6 address is stored as text, unchanged, and only the prefix length is parsed
			// as a number.
			int ipv6Mask = Integer.parseInt(objects[1]);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIpv61Mask = ipv6Mask;

			objects = ipv6Net2.split("/");    						
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIPv62 = objects[0];    						
			ipv6Mask = Integer.parseInt(objects[1]);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIpv62Mask = ipv6Mask;

			objects = ipv6Net3.split("/");    						
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIPv63 = objects[0];    						
			ipv6Mask = Integer.parseInt(objects[1]);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIpv63Mask = ipv6Mask;

			objects = ipv6Net4.split("/");    						
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIPv64 = objects[0];    						
			ipv6Mask = Integer.parseInt(objects[1]);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIpv64Mask = ipv6Mask;

			objects = ipv6Net5.split("/");    						
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIPv65 = objects[0];    						
			ipv6Mask = Integer.parseInt(objects[1]);
			((ProfileConfPrefScreen)getActivity()).settings.vpnNetworkIpv65Mask = ipv6Mask;
		}
		
		
		/**
		 * Same lock scheme as the other screens: one bit of locks2 locks all IPv4 entries, one
		 * locks all IPv6 entries, and a bit of locks4 locks the relay.
		 */
		private void updateLocks()
		{
			boolean spareFlag = LicenseInfo.getInstance().spareFlag;
			boolean lockStatus;

			// Lock IPv4 Split Tunneling		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks2 >> 24) & 0x1) > 0);	// 0x1000000
			// IPv4 split-tunneling lock is bit 24 of locks2. Disabled fields that updateViews
			// later re-adds stay disabled.
			if( lockStatus && !spareFlag) 
			{
				if (allThroughIpv4Pref != null)
					allThroughIpv4Pref.setEnabled(false);
				if (ipv4Net1Pref != null)
					ipv4Net1Pref.setEnabled(false);
				if (ipv4Net2Pref != null)
					ipv4Net2Pref.setEnabled(false);
				if (ipv4Net3Pref != null)
					ipv4Net3Pref.setEnabled(false);
				if (ipv4Net4Pref != null)
					ipv4Net4Pref.setEnabled(false);
				if (ipv4Net5Pref != null)
					ipv4Net5Pref.setEnabled(false);
			}		
		
			// Lock IPv6 Split Tunneling		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks2 >> 25) & 0x1) > 0);	// 0x2000000
			// IPv6 split-tunneling lock is bit 25 of locks2.
			if( lockStatus && !spareFlag) 
			{
				if (allThroughIpv6Pref != null)
					allThroughIpv6Pref.setEnabled(false);
				if (ipv6Net1Pref != null)
					ipv6Net1Pref.setEnabled(false);
				if (ipv6Net2Pref != null)
					ipv6Net2Pref.setEnabled(false);
				if (ipv6Net3Pref != null)
					ipv6Net3Pref.setEnabled(false);
				if (ipv6Net4Pref != null)
					ipv6Net4Pref.setEnabled(false);
				if (ipv6Net5Pref != null)
					ipv6Net5Pref.setEnabled(false);
			}		

			// Lock tunrelay
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks4 >> 22) & 0x1) > 0);	// 0x400000
			// This runs after updateViews enables the relay, so a set bit keeps it disabled even
			// with all IPv4 traffic tunnelled.
			if( lockStatus && !spareFlag && tunRelayPref != null)
				tunRelayPref.setEnabled(false);		

		}
	
		
		
//		====================================================
		
		private class TunRelayListener implements Preference.OnPreferenceChangeListener
		{
			/**
			 * Through updateViews, clearing the all-through flag forces the relay off again.
			 */
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				// The stored flag is reset to false by updateViews whenever all-through IPv4 is
				// off.
				if((Boolean) newValue)
					((ProfileConfPrefScreen)getActivity()).settings.tunRelay = true;
				else
					((ProfileConfPrefScreen)getActivity()).settings.tunRelay = false;
				
				updateViews();
				return true;
			}
		}
		

		/**
		 * The five IPv6 listeners differ only in the field they write.
		 */
		private class Ipv6Net5Listener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;

				// An empty entry becomes "::/0", which keeps the address/prefix form that
				// saveNetworks splits.
				if (checkNewValue.equals(""))
				{
					ipv6Net5 = new String("::/0");
					updateViews();
					return true;
				}
				
				// Invalid text shows error 6 and keeps the old string.
				if(!VpnUtils.isValidCidrV6(checkNewValue))
				{
					showError(6);
					return false;
				}			
				
				ipv6Net5 = new String(checkNewValue);
				updateViews();
				return true;
			}
		}


		private class Ipv6Net4Listener implements Preference.OnPreferenceChangeListener
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;

				if (checkNewValue.equals(""))
				{
					ipv6Net4 = new String("::/0");
					updateViews();
					return true;
				}
				
				if(!VpnUtils.isValidCidrV6(checkNewValue))
				{
					showError(6);
					return false;
				}			
				
				ipv6Net4 = new String(checkNewValue);
				updateViews();
				return true;
			}
		}


		private class Ipv6Net3Listener implements Preference.OnPreferenceChangeListener
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;

				if (checkNewValue.equals(""))
				{
					ipv6Net3 = new String("::/0");
					updateViews();
					return true;
				}
				
				if(!VpnUtils.isValidCidrV6(checkNewValue))
				{
					showError(6);
					return false;
				}			
				
				ipv6Net3 = new String(checkNewValue);
				updateViews();
				return true;
			}
		}
		
		
		private class Ipv6Net2Listener implements Preference.OnPreferenceChangeListener
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;

				if (checkNewValue.equals(""))
				{
					ipv6Net2 = new String("::/0");
					updateViews();
					return true;
				}
				
				if(!VpnUtils.isValidCidrV6(checkNewValue))
				{
					showError(6);
					return false;
				}			
				
				ipv6Net2 = new String(checkNewValue);
				updateViews();
				return true;
			}
		}
		
		
		private class Ipv6Net1Listener implements Preference.OnPreferenceChangeListener
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				String checkNewValue = (String)newValue;

				if (checkNewValue.equals(""))
				{
					ipv6Net1 = new String("::/0");
					updateViews();
					return true;
				}
				
				if(!VpnUtils.isValidCidrV6(checkNewValue))
				{
					showError(6);
					return false;
				}			
				
				ipv6Net1 = new String(checkNewValue);
				updateViews();
				return true;
			}
		}
		
		
		/**
		 * The five IPv4 listeners differ only in the field they write.
		 */
		private class Net5Listener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;

				if (checkNewValue.equals(""))
				{
					net5 = new String("0.0.0.0/0");
					updateViews();
					return true;
				}
					
				// Invalid text shows error 6 and keeps the old string and field text.
				if(!VpnUtils.isValidCidrV4(checkNewValue))
				{
					showError(6);
					return false;
				}			
				
				net5 = new String(checkNewValue);
				updateViews();
				return true;
			}
		}
		
		
		private class Net4Listener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;

				if (checkNewValue.equals(""))
				{
					net4 = new String("0.0.0.0/0");
					updateViews();
					return true;
				}
				
				if(!VpnUtils.isValidCidrV4(checkNewValue))
				{
					showError(6);
					return false;
				}			
				
				net4 = new String(checkNewValue);
				updateViews();
				return true;
			}
		}
		
		
		
		private class Net3Listener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;

				if (checkNewValue.equals(""))
				{
					net3 = new String("0.0.0.0/0");
					updateViews();
					return true;
				}
				
				if(!VpnUtils.isValidCidrV4(checkNewValue))
				{
					showError(6);
					return false;
				}			
				
				net3 = new String(checkNewValue);
				updateViews();
				return true;
			}
		}
		
		
		private class Net2Listener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;

				if (checkNewValue.equals(""))
				{
					net2 = new String("0.0.0.0/0");
					updateViews();
					return true;
				}
				
				if(!VpnUtils.isValidCidrV4(checkNewValue))
				{
					showError(6);
					return false;
				}			
				
				net2 = new String(checkNewValue);
				updateViews();
				return true;
			}
		}
		
		
		private class Net1Listener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				String checkNewValue = (String)newValue;
				
				if (checkNewValue.equals(""))
				{
					net1 = new String("0.0.0.0/0");
					updateViews();
					return true;
				}
				
				if(!VpnUtils.isValidCidrV4(checkNewValue))
				{
					showError(6);
					return false;
				}			
				
				net1 = new String(checkNewValue);
				updateViews();
				return true;
			}
		}
		
		
		/**
		 * Turning this on hides the IPv6 network fields through updateViews. The cached strings
		 * are kept.
		 */
		private class AllThroughIpv6Listener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				if((Boolean) newValue)
					((ProfileConfPrefScreen)getActivity()).settings.vpnAllThruTunnelIPv6 = true;
				else
					((ProfileConfPrefScreen)getActivity()).settings.vpnAllThruTunnelIPv6 = false;
				
				updateViews();
				return true;
			}
		}

		
		/**
		 * Turning this off shows the IPv4 network fields again and forces the tunnel relay off.
		 */
		private class AllThroughIpv4Listener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				if((Boolean) newValue)
					((ProfileConfPrefScreen)getActivity()).settings.vpnAllThruTunnelIPv4 = true;
				else
					((ProfileConfPrefScreen)getActivity()).settings.vpnAllThruTunnelIPv4 = false;
				
				updateViews();
				return true;
			}
		}
	}
	
	
//	=======================================================================================

	public static class ExtendedAuthConfigFragment extends PreferenceFragmentCompat
	{
		/**
		 * The only preference on this screen. updateLocalAuth checks it and may disable it.
		 */
		CheckBoxPreference localAuthPref = null;
	    
	    
	    /**
	     * The screen is empty when createScreen returns null, just as on the other screens.
	     */
	    @Override
	    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) 
	    {
	    	setPreferenceScreen(createScreen());
	    }

	    
	    @Override
	    public void onResume()
	    {
	        super.onResume();

	        // set the activity's title
			((ProfileConfPrefScreen)getActivity()).showTitle("Extended Authentication");
	    }
	    
	    
	    /**
	     * Makes sure the shared settings exist with the same three-way choice as the other
	     * screens. It then builds one category with the local-authentication checkbox and lets
	     * updateLocalAuth set its state. This screen does not set currentFragment, since its
	     * listener writes settings directly.
	     */
	    private PreferenceScreen createScreen()
	    {
			if(((ProfileConfPrefScreen)getActivity()).isNotReady())
				return null;
			
			((ProfileConfPrefScreen)getActivity()).profileNames = ((ProfileConfPrefScreen)getActivity()).monService.getProfileNames();
			
			if(((ProfileConfPrefScreen)getActivity()).profileNames == null)
			{
				Log.e("ProfileListPrefScreen", "Get profile names failed");
				return null;
			}
			
    		if(!((ProfileConfPrefScreen)getActivity()).stateRestored)
    		{
    			if(!((ProfileConfPrefScreen)getActivity()).settingsLoaded)
    			{
    				if(((ProfileConfPrefScreen)getActivity()).originalProfileName.compareTo("") == 0)
    				{			
    	    			((ProfileConfPrefScreen)getActivity()).settings = new ncpmonlibProfileSettings();    		
        				((ProfileConfPrefScreen)getActivity()).settings.profileName = ((ProfileConfPrefScreen)getActivity()).nextNewProfileName();
        				((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
        			}
        			else
        			{
        				((ProfileConfPrefScreen)getActivity()).settings = ((ProfileConfPrefScreen)getActivity()).monService.monLib.GetProfileSettings(((ProfileConfPrefScreen)getActivity()).originalProfileName);
        				if(((ProfileConfPrefScreen)getActivity()).settings == null)
        					return null;
        				((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
        			}
        		}
            	else
            		((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
    		}
    		else
    		{
    			((ProfileConfPrefScreen)getActivity()).stateRestored = false;
    		}	
    		
    		
    		Context context = getPreferenceManager().getContext();
    		
			// Created fresh on every build, like the other sub-screens.
			PreferenceScreen  rootScreen = getPreferenceManager().createPreferenceScreen(context);

			PreferenceCategory preAuthCategory = new PreferenceCategory(context);
			preAuthCategory.setTitle("Pre-Authentication");
			rootScreen.addPreference(preAuthCategory); 

			// Local Authentication
			localAuthPref = new CheckBoxPreference(context);
			localAuthPref.setTitle(R.string.profileConfEnableLocalAuth);
			localAuthPref.setKey(getString(R.string.key_local_auth));
			localAuthPref.setOnPreferenceChangeListener(new LocalAuthChangeListener());
			preAuthCategory.addPreference(localAuthPref); 

			
			// update
			updateLocalAuth();

			
	    	return rootScreen;
	    }
	    
	    
		/**
		 * Checks the box from settings, and in connection mode 3 unchecks and disables it. Locks
		 * are applied last.
		 */
		private void updateLocalAuth()
		{
			if(localAuthPref != null)
				localAuthPref.setChecked(((ProfileConfPrefScreen)getActivity()).settings.enableLocalAuth);

			// local authentication is not available in connection mode 3
			if(((ProfileConfPrefScreen)getActivity()).settings.connectionMode == 3)
			{
				// Unchecking here does not go through the change listener.
				if(localAuthPref.isChecked())    					
					localAuthPref.setChecked(false);
				
				localAuthPref.setEnabled(false);
			}

			else
			{
				// Enabled in every other mode. updateLocks, which runs next, may still disable it.
				localAuthPref.setEnabled(true);
			}
			
			// Runs last, so a set lock bit overrides the enabling above.
			updateLocks();
		}
    	
		
		private void updateLocks()
		{
			boolean spareFlag = LicenseInfo.getInstance().spareFlag;
			boolean lockStatus;
			
			// Lock LocalAuth		
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks5 >> 22) & 0x1) > 0);	// 0x400000
			// Local-authentication lock is bit 22 of locks5, value 0x400000.
			if( lockStatus && !spareFlag && localAuthPref != null)
				localAuthPref.setEnabled(false);		
		
		}
		
		
		/**
		 * The new state is stored, and updateLocalAuth is rerun so the mode and lock rules apply
		 * again.
		 */
		private class LocalAuthChangeListener implements Preference.OnPreferenceChangeListener
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				if((Boolean) newValue)
					((ProfileConfPrefScreen)getActivity()).settings.enableLocalAuth = true;
				else
					((ProfileConfPrefScreen)getActivity()).settings.enableLocalAuth = false;
				
				updateLocalAuth();
				return true;
			}
		}

		
	}

//	=======================================================================================

	public static class ConnectionConfigurationFragment extends PreferenceFragmentCompat
	{
		/**
		 * Created only with enterprise terms. applyChanges forces the mode to 0 otherwise.
		 */
		private ListPreference connectionModePref = null;
		private EditTextPreference timeoutPref = null;
		/**
		 * Created only under isNonExclusive. Its checked state maps to useOtpToken 2 and its
		 * unchecked state to 0.
		 */
		private CheckBoxPreference otpPref = null;
		private EditTextPreference sem1Pref = null;
		private EditTextPreference sem2Pref = null;
		private EditTextPreference dns1Pref = null;
		private EditTextPreference dns2Pref = null;
	    
	    
	    /**
	     * An empty screen results when createScreen returns null.
	     */
	    @Override
	    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) 
	    {
	    	setPreferenceScreen(createScreen());
	    }

	    
	    @Override
	    public void onResume()
	    {
	        super.onResume();

	        // set the activity's title
			((ProfileConfPrefScreen)getActivity()).showTitle("Connection Configuration");
	    }
	    
	    
	    /**
	     * Makes sure the shared settings exist with the same three-way choice as the other
	     * screens. It then builds the line-management and DNS and management categories and lets
	     * updateViews fill in values and locks.
	     */
	    private PreferenceScreen createScreen()
	    {
			if(((ProfileConfPrefScreen)getActivity()).isNotReady())
				return null;

			((ProfileConfPrefScreen)getActivity()).profileNames = ((ProfileConfPrefScreen)getActivity()).monService.getProfileNames();
			
			if(((ProfileConfPrefScreen)getActivity()).profileNames == null)
			{
				Log.e("ProfileListPrefScreen", "Get profile names failed");
				return null;
			}
			
    		if(!((ProfileConfPrefScreen)getActivity()).stateRestored)
    		{
    			if(!((ProfileConfPrefScreen)getActivity()).settingsLoaded)
    			{
    				if(((ProfileConfPrefScreen)getActivity()).originalProfileName.compareTo("") == 0)
    				{			
    	    			((ProfileConfPrefScreen)getActivity()).settings = new ncpmonlibProfileSettings();    		
        				((ProfileConfPrefScreen)getActivity()).settings.profileName = ((ProfileConfPrefScreen)getActivity()).nextNewProfileName();
        				((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
        			}
        			else
        			{
        				((ProfileConfPrefScreen)getActivity()).settings = ((ProfileConfPrefScreen)getActivity()).monService.monLib.GetProfileSettings(((ProfileConfPrefScreen)getActivity()).originalProfileName);
        				if(((ProfileConfPrefScreen)getActivity()).settings == null)
        					return null;
        				((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
        			}
        		}
            	else
            		((ProfileConfPrefScreen)getActivity()).settingsLoaded = true;
    		}
    		else
    		{
    			((ProfileConfPrefScreen)getActivity()).stateRestored = false;
    		}	
    		
    		
			Context context = getPreferenceManager().getContext();
    		
			PreferenceScreen  rootScreen = getPreferenceManager().createPreferenceScreen(context);

			// The line-management category holds the connection mode, the timeout and the OTP
			// checkbox, where each exists.
			PreferenceCategory lineMgmtCategory = new PreferenceCategory(context);
			lineMgmtCategory.setTitle(R.string.profileConfLineManagement);
			rootScreen.addPreference(lineMgmtCategory); 

			//Connection mode
			if(LicenseInfo.getInstance().hasEnterpriseTerms())
			{
				connectionModePref = new ListPreference(context);
				connectionModePref.setEntries(R.array.connectionModeNames);
				connectionModePref.setEntryValues(R.array.connectionModeValues);
				connectionModePref.setDialogTitle(R.string.profileConfConModeDlgTitle);    
				connectionModePref.setKey(getString(R.string.key_connection_mode));    
				connectionModePref.setTitle(R.string.profileConfConModePrefTitle);    
				connectionModePref.setOnPreferenceChangeListener(new ConnectionModeListener());
				lineMgmtCategory.addPreference(connectionModePref); 
			}

			//Timeout
			timeoutPref = new EditTextPreference(context);
			timeoutPref.setDialogTitle(R.string.profileConfTimeout);
			timeoutPref.setTitle(R.string.profileConfTimeout);    
			timeoutPref.setKey(getString(R.string.key_timeout));    
			timeoutPref.setText("" + ((ProfileConfPrefScreen)getActivity()).settings);    
			timeoutPref.setOnPreferenceChangeListener(new TimeoutListener());
			lineMgmtCategory.addPreference(timeoutPref); 

			
			// OTP Token
			if(LicenseInfo.getInstance().isNonExclusive())
			{
				otpPref = new CheckBoxPreference(context);
				otpPref.setTitle(R.string.profileConfOtpToken);
				otpPref.setKey(getString(R.string.key_otp_token));
				otpPref.setOnPreferenceChangeListener(new OtpListener());
				lineMgmtCategory.addPreference(otpPref);
			}
			

			// The DNS and management category holds the two DNS and two SEM addresses, each shown
			// through VpnUtils.intToIp.
			PreferenceCategory dnsMgmtCategory = new PreferenceCategory(context);
			dnsMgmtCategory.setTitle(R.string.profileConfDnsAndManagement);
			rootScreen.addPreference(dnsMgmtCategory);          

			//DNS1
			dns1Pref = new EditTextPreference(context);
			// An empty DNS entry stores 0. Other text must pass the IPv4 check, and failing it
			// shows error 8.
			dns1Pref.setDialogTitle(R.string.profileConfDnsServer1);    
			dns1Pref.setKey(getString(R.string.key_dns_1));    
			dns1Pref.setTitle(R.string.profileConfDnsServer1);    
			dns1Pref.setText(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.dnsAddr1));    
			dns1Pref.setOnPreferenceChangeListener(new Dns1Listener());
			dnsMgmtCategory.addPreference(dns1Pref); 

			
			//DNS2
			dns2Pref = new EditTextPreference(context);
			dns2Pref.setDialogTitle(R.string.profileConfDnsServer2);    
			dns2Pref.setKey(getString(R.string.key_dns_2));    
			dns2Pref.setTitle(R.string.profileConfDnsServer2);    
			dns2Pref.setText(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.dnsAddr2));    
			dns2Pref.setOnPreferenceChangeListener(new Dns2Listener());
			dnsMgmtCategory.addPreference(dns2Pref); 

			
			//SEM1
			sem1Pref = new EditTextPreference(context);
			sem1Pref.setDialogTitle(R.string.profileConfManagementSem1);    
			sem1Pref.setKey(getString(R.string.key_sem_1));    
			sem1Pref.setTitle(R.string.profileConfManagementSem1);    
			sem1Pref.setText(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.semAddr1));    
			sem1Pref.setOnPreferenceChangeListener(new Sem1Listener());
			dnsMgmtCategory.addPreference(sem1Pref); 

			
			//SEM2
			sem2Pref = new EditTextPreference(context);
			sem2Pref.setDialogTitle(R.string.profileConfManagementSem2);    
			sem2Pref.setKey(getString(R.string.key_sem_2));    
			sem2Pref.setTitle(R.string.profileConfManagementSem2);    
			sem2Pref.setText(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.semAddr2));    
			sem2Pref.setOnPreferenceChangeListener(new Sem2Listener());
			dnsMgmtCategory.addPreference(sem2Pref); 

			
			// update
			updateViews();

			
	    	return rootScreen;
	    }
		
		
		/**
		 * Fills every preference from settings, resets an unknown connection mode, and applies
		 * locks last. It runs after the build and after every accepted change.
		 */
		private void updateViews()
		{
			//update all summaries
			if(connectionModePref != null)
			{
				// A stored mode that is not in the list is replaced by 0 in settings itself, so
				// the corrected value is saved.
				if( connectionModePref.findIndexOfValue("" + ((ProfileConfPrefScreen)getActivity()).settings.connectionMode) == -1 )
					((ProfileConfPrefScreen)getActivity()).settings.connectionMode = 0;
				connectionModePref.setValue("" + ((ProfileConfPrefScreen)getActivity()).settings.connectionMode);
				connectionModePref.setSummary(connectionModePref.getEntry());
			}
			
			// The timeout is shown and edited as a decimal string.
			if(timeoutPref != null)
			{
				timeoutPref.setSummary("" + ((ProfileConfPrefScreen)getActivity()).settings.timeout);    
				timeoutPref.setText("" + ((ProfileConfPrefScreen)getActivity()).settings.timeout);
			}
			
			if(otpPref != null)
			{
				// Only the value 2 counts as checked. Any other stored value shows unchecked.
				if(((ProfileConfPrefScreen)getActivity()).settings.useOtpToken == 2)    					
					otpPref.setChecked(true);
	
				else
					otpPref.setChecked(false);
			}
			
			if(sem1Pref != null)
			{
				sem1Pref.setSummary(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.semAddr1));    
				sem1Pref.setText(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.semAddr1));
			}
			
			if(sem2Pref != null)
			{
				sem2Pref.setSummary(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.semAddr2));    
				sem2Pref.setText(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.semAddr2));
			}
			
			if(dns1Pref != null)
			{
				dns1Pref.setSummary(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.dnsAddr1));    
				dns1Pref.setText(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.dnsAddr1));
			}
			
			if(dns2Pref != null)
			{
				dns2Pref.setSummary(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.dnsAddr2));    
				dns2Pref.setText(VpnUtils.intToIp(((ProfileConfPrefScreen)getActivity()).settings.dnsAddr2));
			}
			
			
			// Locks run last, so a lock bit disables an entry even after its value was set.
			updateLocks();
		}    	
		
		
		/**
		 * Same lock scheme as the other screens. Each entry has its own bit, and spareFlag
		 * overrides all of them.
		 */
		private void updateLocks()
		{
			boolean spareFlag = LicenseInfo.getInstance().spareFlag;
			boolean lockStatus;
			
			// Lock Connection mode
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks1 >> 6) & 0x1) > 0);	// 0x0040
			// Connection-mode lock is bit 6 of locks1, value 0x40.
			if( lockStatus && !spareFlag && connectionModePref != null)
				connectionModePref.setEnabled(false);		
			
			// Lock timeout
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks1 >> 7) & 0x1) > 0);	// 0x0080
			if( lockStatus && !spareFlag && timeoutPref != null)
				timeoutPref.setEnabled(false);		
			
			// Lock OTP Token
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks4 >> 6) & 0x1) > 0);	// 0x0040
			if( lockStatus && !spareFlag && otpPref != null)
				otpPref.setEnabled(false);		
		
			// Lock SEM1
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks4 >> 16) & 0x1) > 0);	// 0x010000
			if( lockStatus && !spareFlag && sem1Pref != null)
				sem1Pref.setEnabled(false);		
			
			// Lock SEM2
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks5 >> 25) & 0x1) > 0);	// 0x02000000
			if( lockStatus && !spareFlag && sem2Pref != null)
				sem2Pref.setEnabled(false);		
			
			// Lock DNS1
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks3 >> 15) & 0x1) > 0);	// 0x008000
			if( lockStatus && !spareFlag && dns1Pref != null)
				dns1Pref.setEnabled(false);		
			
			// Lock DNS2
			lockStatus = (((((ProfileConfPrefScreen)getActivity()).settings.locks3 >> 16) & 0x1) > 0);	// 0x010000
			if( lockStatus && !spareFlag && dns2Pref != null)
				dns2Pref.setEnabled(false);		

		}
	    
		
		/**
		 * The listeners pass 6 for an invalid SEM address, 7 for an invalid timeout and 8 for an
		 * invalid DNS address.
		 */
		private void  showError(int errNumber)
		{
			ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(errNumber);
			dialog.show(getFragmentManager(), "dialog");         
		}
		
		
		/**
		 * Both DNS listeners clear the address to 0 on empty input and store the parsed address
		 * otherwise.
		 */
		private class Dns2Listener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;

				// An empty entry stores 0 instead of being rejected.
				if (checkNewValue.equals(""))
				{
					((ProfileConfPrefScreen)getActivity()).settings.dnsAddr2 = 0;
					updateViews();
					return true;
				}
				
				// Invalid text shows error 8 and keeps the old address.
				if(!VpnUtils.isValidIpv4(checkNewValue))
				{
					showError(8); // invalid IP Address
					return false;
				}						
					
				((ProfileConfPrefScreen)getActivity()).settings.dnsAddr2 = VpnUtils.ipToInt(checkNewValue); 
				// updateViews writes the stored address back into the field, so it shows in its
				// converted form.
				updateViews();	        				    						
				return true;
			}
		}
		
		
		private class Dns1Listener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;

				if (checkNewValue.equals(""))
				{
					((ProfileConfPrefScreen)getActivity()).settings.dnsAddr1 = 0;
					updateViews();
					return true;
				}
				
				if(!VpnUtils.isValidIpv4(checkNewValue))
				{
					showError(8); // invalid IP Address
					return false;
				}						
					
				((ProfileConfPrefScreen)getActivity()).settings.dnsAddr1 = VpnUtils.ipToInt(checkNewValue); 
				updateViews();	        				    						
				return true;
			}
		}
		
		
		/**
		 * The SEM listeners work like the DNS ones but report error 6.
		 */
		private class Sem2Listener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;

				if (checkNewValue.equals(""))
				{
					((ProfileConfPrefScreen)getActivity()).settings.semAddr2 = 0;
					updateViews();
					return true;
				}
				
				if(!VpnUtils.isValidIpv4(checkNewValue))
				{
					// The SEM fields use error 6 for an invalid address, not the 8 used for DNS.
					showError(6); // invalid IP Address
					return false;
				}						
					
				((ProfileConfPrefScreen)getActivity()).settings.semAddr2 = VpnUtils.ipToInt(checkNewValue); 
				updateViews();	        				    						
				return true;
			}
		}
		
		
		private class Sem1Listener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String checkNewValue = (String)newValue;

				if (checkNewValue.equals(""))
				{
					((ProfileConfPrefScreen)getActivity()).settings.semAddr1 = 0;
					updateViews();
					return true;
				}
				
				if(!VpnUtils.isValidIpv4(checkNewValue))
				{
					showError(6); // invalid IP Address
					return false;
				}						
					
				((ProfileConfPrefScreen)getActivity()).settings.semAddr1 = VpnUtils.ipToInt(checkNewValue); 
				updateViews();	        				    						
				return true;
			}
		}
		
		
		/**
		 * The value comes from the list's entry values. updateViews resets it to 0 only when it is
		 * not among them.
		 */
		private class ConnectionModeListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				String newConnectionMode = new String((String)newValue);
				((ProfileConfPrefScreen)getActivity()).settings.connectionMode = Integer.parseInt(newConnectionMode);    						
				updateViews();
				return true;
			}
		}
		

		/**
		 * Empty input stores 0. Text that is not a number, or a number outside 0 to 65536
		 * inclusive, shows error 7 and keeps the old timeout. For example, "70000" is rejected.
		 */
		private class TimeoutListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				// Starts at 0, so an empty field passes the range check and stores 0.
				int checkNewValue = 0;
				
				if(!((String)newValue).equals(""))
				{
					try 
					{
						// Integer.parseInt rejects decimals, spaces and signs other than a leading
						// minus. A negative number parses here and then fails the range check.
						checkNewValue = Integer.parseInt((String)newValue);
					} 
					catch (Exception ex)
					{
						showError(7); //invalid timeout
						return false;
					}
				}				

				// The range includes 65536 itself.
				if (checkNewValue < 0 || checkNewValue > 65536) 
				{
					showError(7); // invalid timeout
					return false;
				} 
				else
				{    					
					((ProfileConfPrefScreen)getActivity()).settings.timeout = checkNewValue; 
					updateViews();	        				    						
					return true;

				}
			}
		}

	
		/**
		 * The checked state becomes 2 and the unchecked state 0, matching the check in
		 * updateViews.
		 */
		private class OtpListener implements Preference.OnPreferenceChangeListener 
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				// applyChanges resets this value to 0 without isNonExclusive, but this checkbox
				// exists only with it.
				if((Boolean) newValue)
					((ProfileConfPrefScreen)getActivity()).settings.useOtpToken = 2;
				else
					((ProfileConfPrefScreen)getActivity()).settings.useOtpToken = 0;
				
				updateViews();
				return true;
			}
		}
		
		
	}	

}
