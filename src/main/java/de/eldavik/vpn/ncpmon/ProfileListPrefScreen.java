/*
 * Lists the VPN profiles known to the monitor service and opens the profile editor to add, edit or
 * copy one. The activity binds the service on resume, unbinds on pause, and on each connection
 * replaces its content with a new ProfileListFragment. The fragment builds a sorted list under an
 * Add entry, disables rows according to each profile's entryLocks bits and the LicenseInfo flags,
 * and gives each row a long-press menu. That menu stores the row's name in the activity's
 * selectedProfile, which onContextItemSelected then uses to copy or delete the profile.
 */
package de.eldavik.vpn.ncpmon;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.LicenseInfo;
import de.eldavik.vpn.service.ncpmonlibProfileConfInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileListPrefScreen extends ConnPreferenceActivity
{
    /**
     * Set by the context-menu listener from the long-pressed row's title and read when a menu item
     * is chosen; it is never cleared, so it holds the last row pressed.
     */
    private String selectedProfile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override 
    protected void onDestroy() 
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        if (monService != null || monConnected)
        {
            unbindMonService();
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!bindMonService())
            Log.v("ProfileListPrefScreen", "----------> Bind Service failed");
    }

    @Override
    protected void onNcpMonServiceConnected()    {
        // The fragment is replaced on every connection, whether or not the service is ready, so
        // each rebind after a pause rebuilds the list from fresh service data.
        if (monService.isReady())  {
            monStarted = true;
        }

        ProfileListFragment newFrag = new ProfileListFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, newFrag)
                .commit();
    }

    /***************************************************************************************
     * This is the fragment of the profile list
     * 
     */
    public static class ProfileListFragment extends PreferenceFragmentCompat
    {
        private List<ncpmonlibProfileConfInfo> profiles = null;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // Built only on a fresh create; after recreation from saved state nothing is set here,
            // and the activity's next service connection replaces this fragment.
            if(savedInstanceState == null)
            {
                PreferenceScreen prefScreen = buildProfileList();
                setPreferenceScreen(prefScreen);
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState)   {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            // Both calls remove the separator lines between rows.
            setDivider(null);
            setDividerHeight(0);
            return v;
        }

        @Override
        public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent,
                                                 Bundle savedInstanceState)
        {
            return super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
            // No row has been long-pressed yet, so there is no profile to copy or delete.
            if (((ProfileListPrefScreen) getActivity()).selectedProfile == null)
                return super.onContextItemSelected(item);

            switch (item.getItemId()) {
                // Item ids 1 and 2 are the ones added in the context-menu listener below.
                case 1: {
                    // Copy profile
                    Intent edit = new Intent(getContext(), ProfileConfPrefScreen.class);
                    // Copy mode sends the source name with CONFISCOPY true and CONFISNEW false;
                    // edit rows send both as false, and Add sends an empty name with CONFISNEW
                    // true.
                    edit.putExtra("de.eldavik.vpn.mon.custom.intent.extra.CONFPROFILENAME",
                            ((ProfileListPrefScreen) getActivity()).selectedProfile);
                    edit.putExtra("de.eldavik.vpn.mon.custom.intent.extra.CONFISCOPY", true);
                    edit.putExtra("de.eldavik.vpn.mon.custom.intent.extra.CONFISNEW", false);
                    startActivity(edit);
                    return true;
                }
                case 2: {
                    // delete profile
                    ((ProfileListPrefScreen) getActivity()).monService.
                            monLib.DeleteProfile("" + ((ProfileListPrefScreen) getActivity()).selectedProfile);
                    // The list is rebuilt right after the delete so the removed row disappears,
                    // and profiles is reloaded along with it.
                    PreferenceScreen prefScreen = buildProfileList();
                    setPreferenceScreen(prefScreen);

                    // Show a snackbar 
                    Snackbar.make(getView(),
                            "Deleted " + ((ProfileListPrefScreen) getActivity()).selectedProfile + "...", Snackbar.LENGTH_SHORT).show();

                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }

        @Override protected RecyclerView.Adapter onCreateAdapter(final PreferenceScreen preferenceScreen) {
            return new PreferenceGroupAdapter(preferenceScreen) {
                // Every bound row, including Add and the category header, gets this listener,
                // which works out which row was pressed only when the menu opens.
                @Override public void onBindViewHolder(final PreferenceViewHolder holder, final int position) {
                    super.onBindViewHolder(holder, position);

                    ((ViewGroup)holder.itemView).setOnCreateContextMenuListener(
                            new View.OnCreateContextMenuListener() {
                                @Override
                                public void onCreateContextMenu(ContextMenu menu,
                                        View v, ContextMenu.ContextMenuInfo menuInfo) {
                                    // The position is taken from the pressed view rather than the
                                    // bind-time position, since row views are reused for other
                                    // positions. The Add entry is skipped by comparing titles, so
                                    // a profile whose name equals that text gets no menu either.
                                    int position = ProfileListFragment.this.getListView().getChildViewHolder(v).getAdapterPosition();
                                    ((ProfileListPrefScreen) ProfileListFragment.this.getActivity()).selectedProfile
                                            = getItem(position).getTitle().toString();

                                    // exclude the Add Profile
                                    if (((ProfileListPrefScreen) ProfileListFragment.this.getActivity()).selectedProfile.
                                            equals(ProfileListFragment.this.getString(R.string.profileListAdd)))
                                        return;

                                    menu.setHeaderTitle("Options");

                                    // Check the copy delete profile menus
                                    for(int i = 0; i < profiles.size(); i++) {
                                        ncpmonlibProfileConfInfo conf = profiles.get(i);
                                        if (conf.profileName.
                                                equals(((ProfileListPrefScreen) ProfileListFragment.this.getActivity()).selectedProfile)) {
                                            if ((conf.entryLocks & 0x10) <= 0 ||
                                                    LicenseInfo.getInstance().spareFlag)
                                                menu.add(0, 1, 0,
                                                    ProfileListFragment.this.getString(R.string.profileListContextMenuCopy));
                                            if ((conf.entryLocks & 0x02) <= 0 ||
                                                    LicenseInfo.getInstance().spareFlag)
                                                menu.add(0, 2, 0,
                                                    ProfileListFragment.this.getString(R.string.profileListContextMenuDelete));
                                        }
                                    }
                                }
                            }
                    );
                }
            };
        }

        // build the profile list menu
        private PreferenceScreen buildProfileList()   {

            List<String> profileNames = new ArrayList<String>();
            // Also refreshes the profiles field that the context menu scans.
            profiles = ((ProfileListPrefScreen)getActivity()).monService.monLib.GetProfileConfList();

            // A null list from the library gives a null screen and no entries.
            if (profiles == null)   {
                Log.v("ProfileListPrefScreen", "GetProfileConfList failed");
                return null;
            }

            for (int i = 0; i < profiles.size(); i++) {
                profileNames.add(profiles.get(i).profileName);
            }

            // Sorted in case-sensitive String order; duplicate names each get their own row.
            Collections.sort(profileNames);

            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getContext());

            // Add "Add Profile" menu point
            Preference addAes = new Preference(getContext());
            addAes.setKey("AddProfile");
            addAes.setTitle(R.string.profileListAdd);
            Intent addProfile = new Intent(getContext(), ProfileConfPrefScreen.class);
            addProfile.putExtra("de.eldavik.vpn.mon.custom.intent.extra.CONFPROFILENAME",
                    "");
            addProfile.putExtra("de.eldavik.vpn.mon.custom.intent.extra.CONFISCOPY", false);
            addProfile.putExtra("de.eldavik.vpn.mon.custom.intent.extra.CONFISNEW", true);
            addAes.setIntent(addProfile);
            // disable adding profiles for restricted versions
            if (((LicenseInfo.getInstance().versionMajor & 0x20) > 0) &&
                    !LicenseInfo.getInstance().spareFlag) {
                // The Add row is still shown but cannot be clicked when versionMajor has bit 0x20
                // set and spareFlag is false.
                addAes.setEnabled(false);
            }
            root.addPreference(addAes);

            PreferenceCategory profileCat = new PreferenceCategory(getContext());
            profileCat.setTitle(R.string.profileListCategory);
            root.addPreference(profileCat);
            for (int i = 0; i < profileNames.size(); i++) {
                String profile = profileNames.get(i);

                // Profile menu point
                PreferenceScreen item = getPreferenceManager().createPreferenceScreen(getContext());
                Intent edit = new Intent(getContext(), ProfileConfPrefScreen.class);
                edit.putExtra("de.eldavik.vpn.mon.custom.intent.extra.CONFPROFILENAME", profile);
                edit.putExtra("de.eldavik.vpn.mon.custom.intent.extra.CONFISNEW", false);
                edit.putExtra("de.eldavik.vpn.mon.custom.intent.extra.CONFISCOPY", false);
                item.setIntent(edit);
                item.setTitle(profile);
                // disable locked profiles
                for(int k = 0; k < profiles.size(); k++) {
                    // Scans every entry with this name, so one locked duplicate disables the row.
                    // Example: entryLocks 0x03 has bit 0x01 set and disables it, while 0x02 alone
                    // leaves it enabled.
                    ncpmonlibProfileConfInfo conf = profiles.get(k);
                    if (conf.profileName.equals(profile)) {
                        if ((conf.entryLocks & 0x01) > 0  && !LicenseInfo.getInstance().spareFlag)
                            item.setEnabled(false);
                    }
                }
                // disable all profiles for restricted versions
                    if (((LicenseInfo.getInstance().versionMajor & 0x40) > 0) &&
                            !LicenseInfo.getInstance().spareFlag) {
                        // Bit 0x40 of versionMajor disables every profile row regardless of its
                        // own locks, again unless spareFlag is true.
                        item.setEnabled(false);
                    }
                profileCat.addPreference(item);
            }
            return root;
        }
    }
}
