/*
 * Tests ProfileListPrefScreen against the phonebook held by the host. The list shows "Add profile"
 * first, followed by a category of profile names; clicking a row or choosing from a row's
 * long-press menu starts ProfileConfPrefScreen or deletes the profile. Each started intent is
 * passed to host.start, and the resulting editor is driven with the helpers of
 * ProfileConfPrefScreenTest. The second test writes parameter locks to the client configuration,
 * checks which entries and fields are disabled, and resets the licence version at the end.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.eldavik.vpn.TestHost;
import de.eldavik.vpn.service.LicenseInfo;
import de.eldavik.vpn.service.VpnUtils;

/** The profile list: the phonebook's profiles, add, copy and delete. */
@RunWith(RobolectricTestRunner.class)
public class ProfileListPrefScreenTest
{
	private TestHost host;

	@After
	public void tearDown()
	{
		host.close();
	}

	@Test
	public void listAddCopyAndDeleteChangeThePhonebook() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n[Home]\ngateway=home.example.com\n", null);
		ActivityController<ProfileListPrefScreen> list = host.start(ProfileListPrefScreen.class, null);
		// titles flattens the category, so "Add profile" and the profile names appear in one list,
		// with Home before Office.
		assertEquals(Arrays.asList("Add profile", "Home", "Office"), ProfileConfPrefScreenTest.titles(shown(list)));

		// an editor left at once changes nothing
		ProfileConfPrefScreenTest.click(shown(list), profile(list, "Office"));
		// The click only records the started intent; host.start builds the editor from it, and
		// leaving the editor without edits must keep the gateway as it was.
		ProfileConfPrefScreen opened = host.start(ProfileConfPrefScreen.class, shadowOf(list.get()).getNextStartedActivity()).get();
		ProfileConfPrefScreenTest.back(opened);
		assertTrue(opened.isFinishing());
		assertEquals("vpn.example.com", host.core.monLib.GetProfileSettings("Office").gateway);

		// add: the editor opens on an empty name, the new profile gets a free default name; each
		// sub-screen left saves it
		ProfileConfPrefScreenTest.click(shown(list), shown(list).findPreference("AddProfile"));
		Intent add = shadowOf(list.get()).getNextStartedActivity();
		// The list is paused while the editor runs and resumed after it closes; the titles checked
		// after resume show the new profile.
		list.pause();
		ActivityController<ProfileConfPrefScreen> editor = host.start(ProfileConfPrefScreen.class, add);
		ProfileConfPrefScreenTest.open(editor.get(), "Standard configuration");
		ProfileConfPrefScreenTest.enter(editor.get(), "key_vpntunnel_endpoint", "new.example.com");
		ProfileConfPrefScreenTest.back(editor.get());
		ProfileConfPrefScreenTest.open(editor.get(), "Connection configuration");
		ProfileConfPrefScreenTest.enter(editor.get(), "key_timeout", "120");
		ProfileConfPrefScreenTest.back(editor.get());
		ProfileConfPrefScreenTest.back(editor.get());
		assertTrue(editor.get().isFinishing());
		// The new profile's name was left empty, so it is saved under the first free default name,
		// "Profile 1"; the two copies below get "Profile 2" and "Profile 3".
		assertEquals("new.example.com", host.core.monLib.GetProfileSettings("Profile 1").gateway);
		assertEquals(120, host.core.monLib.GetProfileSettings("Profile 1").timeout);
		list.resume();
		TestHost.idle();
		// After resume the fragment manager must hold a single fragment.
		assertEquals(1, list.get().getSupportFragmentManager().getFragments().size());
		assertEquals(Arrays.asList("Add profile", "Home", "Office", "Profile 1"), ProfileConfPrefScreenTest.titles(shown(list)));

		// copy from the long-press menu: the copy keeps the source's settings under a free name
		longPressMenu(list, "Office", "Copy");
		list.pause();
		editor = host.start(ProfileConfPrefScreen.class, shadowOf(list.get()).getNextStartedActivity());
		ProfileConfPrefScreenTest.open(editor.get(), "Standard configuration");
		// The copy's free name is already shown as the summary on the standard screen: "Profile
		// 2", the next free default after Profile 1.
		assertEquals("Profile 2", ProfileConfPrefScreenTest.shown(editor.get()).findPreference("key_profilename").getSummary());
		ProfileConfPrefScreenTest.back(editor.get());
		ProfileConfPrefScreenTest.back(editor.get());
		assertEquals("vpn.example.com", host.core.monLib.GetProfileSettings("Profile 2").gateway);
		list.resume();
		TestHost.idle();

		// a copy first opened in another sub-screen gets its free name when it is saved
		longPressMenu(list, "Office", "Copy");
		list.pause();
		editor = host.start(ProfileConfPrefScreen.class, shadowOf(list.get()).getNextStartedActivity());
		// This copy never opens the standard screen, yet it is still saved under a free name,
		// "Profile 3", with timeout 90.
		ProfileConfPrefScreenTest.open(editor.get(), "Connection configuration");
		ProfileConfPrefScreenTest.enter(editor.get(), "key_timeout", "90");
		ProfileConfPrefScreenTest.back(editor.get());
		ProfileConfPrefScreenTest.back(editor.get());
		assertEquals(90, host.core.monLib.GetProfileSettings("Profile 3").timeout);
		list.resume();
		TestHost.idle();

		// delete from the long-press menu, with its Snackbar
		longPressMenu(list, "Home", "Delete");
		// Delete removes Home from both the shown list and the phonebook at once; the Snackbar
		// text is checked only after a further idle.
		assertEquals(Arrays.asList("Add profile", "Office", "Profile 1", "Profile 2", "Profile 3"), ProfileConfPrefScreenTest.titles(shown(list)));
		assertEquals(Arrays.asList("Office", "Profile 1", "Profile 2", "Profile 3"), ProfileConfPrefScreenTest.sorted(host.core.getProfileNames()));
		TestHost.idle();
		assertTrue(shownTexts(list.get().getWindow().getDecorView()).contains("Deleted Home..."));
	}

	@Test
	public void lockedEntriesAreDisabled() throws Exception
	{
		// Office carries locks2 and locks1, Locked carries entryLocks, and the file adds a
		// ParamLocks page lock; the asserts show the effect: adding and the Locked entry are
		// disabled, while Office opens with its endpoint and timeout disabled but its name
		// editable.
		host = new TestHost("[Office]\nlocks2=0x100000\nlocks1=0x80\n[Locked]\nentryLocks=1\n", null);
		Files.write(Paths.get(VpnUtils.clientConfFile), "[ParamLocks]\npage1=0x20\n".getBytes(StandardCharsets.UTF_8));
		try {
			host.start(MainScreen.class, null);   // the main screen takes the parameter locks
			ActivityController<ProfileListPrefScreen> list = host.start(ProfileListPrefScreen.class, null);
			assertFalse(shown(list).findPreference("AddProfile").isEnabled());
			assertFalse(profile(list, "Locked").isEnabled());

			ProfileConfPrefScreenTest.click(shown(list), profile(list, "Office"));
			ProfileConfPrefScreen editor = host.start(ProfileConfPrefScreen.class, shadowOf(list.get()).getNextStartedActivity()).get();
			ProfileConfPrefScreenTest.open(editor, "Standard configuration");
			assertFalse(ProfileConfPrefScreenTest.shown(editor).findPreference("key_vpntunnel_endpoint").isEnabled());
			assertTrue(ProfileConfPrefScreenTest.shown(editor).findPreference("key_profilename").isEnabled());
			ProfileConfPrefScreenTest.back(editor);
			ProfileConfPrefScreenTest.open(editor, "Connection configuration");
			assertFalse(ProfileConfPrefScreenTest.shown(editor).findPreference("key_timeout").isEnabled());
		} finally {
			// Resets the version of the LicenseInfo singleton, whose state outlives this test.
			LicenseInfo.getInstance().setVersion(0, 0, 0);
		}
	}

	private static Preference profile(ActivityController<ProfileListPrefScreen> list, String name)
	{
		// Index 1 is the profiles category, after the add entry at index 0; an unknown name
		// returns null, which makes the caller fail when it uses the result.
		PreferenceCategory profiles = (PreferenceCategory) shown(list).getPreferenceScreen().getPreference(1);
		for (int k = 0; k < profiles.getPreferenceCount(); k++)
			if (name.equals(String.valueOf(profiles.getPreference(k).getTitle())))
				return profiles.getPreference(k);
		return null;
	}

	/** long-presses the profile's row and picks the context menu's entry */
	private static void longPressMenu(ActivityController<ProfileListPrefScreen> list, String name, String entry)
	{
		ProfileConfPrefScreenTest.row(shown(list), profile(list, name)).performLongClick();
		TestHost.idle();
		// The long press opens a platform AlertDialog listing the context menu; its adapter items
		// are MenuItems matched by title, and performItemClick with a null view selects the
		// matching one.
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (entry.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle())))
				items.performItemClick(null, i, i);
		TestHost.idle();
	}

	private static List<String> shownTexts(View v)
	{
		List<String> texts = new ArrayList<>();
		// Only TextViews that are shown count; the recursion walks every child from the view
		// passed in, here the window's decor view.
		if (v instanceof TextView && v.isShown())
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts.addAll(shownTexts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	static PreferenceFragmentCompat shown(ActivityController<ProfileListPrefScreen> list)
	{
		// The same lookup as ProfileConfPrefScreenTest.shown, but made through the controller, so
		// it reads the current activity each time it is called.
		return (PreferenceFragmentCompat) list.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
	}
}
