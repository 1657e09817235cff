/*
 * Exercises the profile editor ProfileConfPrefScreen through its preference sub-screens and reads
 * the results back from the host's phonebook through monLib. Each test opens the editor with edit,
 * walks into sub-screens with open, fills fields with enter or choose, and leaves with back; the
 * checks on saved settings run after the final back leaves the editor. The static helpers find the
 * fragment in android.R.id.content, scroll a preference's row into view and click it, and drive
 * the preference dialogs; ProfileListPrefScreenTest uses them as well.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.eldavik.vpn.TestHost;
import de.eldavik.vpn.service.VpnUtils;
import de.eldavik.vpn.service.ncpmonlibCertConfInfo;
import de.eldavik.vpn.service.ncpmonlibProfileSettings;

/** The profile editor: each sub-screen saves its fields to the phonebook; wrong values; locks. */
@RunWith(RobolectricTestRunner.class)
public class ProfileConfPrefScreenTest
{
	private TestHost host;

	@After
	public void tearDown()
	{
		host.close();
	}

	private ActivityController<ProfileConfPrefScreen> edit(String profile)
	{
		// The extras name the profile and mark it as neither new nor a copy, so the editor works
		// on the existing entry.
		Intent intent = new Intent(host.app, ProfileConfPrefScreen.class)
				.putExtra("de.eldavik.vpn.mon.custom.intent.extra.CONFPROFILENAME", profile)
				.putExtra("de.eldavik.vpn.mon.custom.intent.extra.CONFISNEW", false)
				.putExtra("de.eldavik.vpn.mon.custom.intent.extra.CONFISCOPY", false);
		return host.start(ProfileConfPrefScreen.class, intent);
	}

	@Test
	public void eachSubScreenSavesItsFields() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		// An empty user.p12 in the certificate directory gives the certificate list an entry to
		// choose; its content plays no part in these checks.
		new File(VpnUtils.certDir, "user.p12").createNewFile();
		ProfileConfPrefScreen editor = edit("Office").get();

		open(editor, "Standard configuration");
		// The rename takes effect on saving: afterwards the phonebook holds only "Work" and the
		// settings are read under that name.
		enter(editor, "key_profilename", "Work");
		enter(editor, "key_vpntunnel_endpoint", "gw2.example.com");
		choose(editor, "key_user_certificate", "user.p12");
		back(editor);
		open(editor, "IPsec configuration");
		enter(editor, "key_ike_id", "client@example.com");
		back(editor);
		open(editor, "Split tunneling");
		enter(editor, "key_ipv4_splittunneling_1", "10.1.0.0/16");
		enter(editor, "key_ipv6_splittunneling_1", "fd00:1::/64");
		back(editor);
		open(editor, "Extended authentication");
		click(shown(editor), shown(editor).findPreference("key_local_auth"));
		back(editor);
		open(editor, "Connection configuration");
		enter(editor, "key_timeout", "120");
		enter(editor, "key_dns_1", "10.0.0.53");
		back(editor);
		back(editor);
		assertTrue(editor.isFinishing());

		assertEquals(Arrays.asList("Work"), host.core.getProfileNames());
		ncpmonlibProfileSettings saved = host.core.monLib.GetProfileSettings("Work");
		assertEquals("gw2.example.com", saved.gateway);
		// The profile stores only certConfigId, so the chosen file is found by matching that id
		// against the certificate configurations; it must resolve to certDir + "/user.p12".
		String certFile = null;
		for (ncpmonlibCertConfInfo conf : host.core.monLib.GetCertConfigInfos())
			if (conf.configId == saved.certConfigId)
				certFile = conf.userP12FileName;
		assertEquals(VpnUtils.certDir + "/user.p12", certFile);
		assertEquals("client@example.com", saved.ikeId);
		assertEquals(VpnUtils.ipToInt("10.1.0.0"), saved.vpnNetwork1);
		assertEquals(VpnUtils.prefixToNetmask("16"), saved.vpnNetwork1Mask);
		assertEquals("fd00:1::", saved.vpnNetworkIPv61);
		assertEquals(64, saved.vpnNetworkIpv61Mask);
		assertTrue(saved.enableLocalAuth);
		assertEquals(120, saved.timeout);
		assertEquals(VpnUtils.ipToInt("10.0.0.53"), saved.dnsAddr1);
	}

	@Test
	public void wrongValuesShowTheirErrorDialog() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n[Home]\n", null);
		ProfileConfPrefScreen editor = edit("Office").get();

		open(editor, "Standard configuration");
		// 40 characters is one more than the 39 allowed, and "Home" clashes with the second
		// profile in the phonebook.
		assertEquals("The profile name must not be empty.", refused(editor, "key_profilename", ""));
		assertEquals("The profile name may have at most 39 characters.", refused(editor, "key_profilename", "0123456789012345678901234567890123456789"));
		assertEquals("A profile with this name already exists.", refused(editor, "key_profilename", "Home"));
		back(editor);
		open(editor, "Split tunneling");
		// A prefix of 33 is beyond the IPv4 maximum of 32; likewise 70000 exceeds the timeout
		// bound and 300 is out of range for an address octet.
		assertEquals("Invalid address. Enter an IPv4 address, or a network as address/prefix length.", refused(editor, "key_ipv4_splittunneling_1", "10.1.0.0/33"));
		back(editor);
		open(editor, "Connection configuration");
		assertEquals("The timeout must be a number from 0 to 65536.", refused(editor, "key_timeout", "70000"));
		assertEquals("Invalid DNS server address.", refused(editor, "key_dns_1", "10.0.0.300"));
		back(editor);
		back(editor);

		// After the refusals both profiles still exist under their old names and Office's DNS
		// stays 0, showing that refused values are not saved.
		assertEquals(Arrays.asList("Home", "Office"), sorted(host.core.getProfileNames()));
		assertEquals(0, host.core.monLib.GetProfileSettings("Office").dnsAddr1);
	}

	@Test
	public void editsSurviveARotation() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\nexchangeMode=34\n", null);
		ActivityController<ProfileConfPrefScreen> editor = edit("Office");

		open(editor.get(), "Connection configuration");
		enter(editor.get(), "key_timeout", "120");
		back(editor.get());
		open(editor.get(), "Standard configuration");
		// Choosing "Pre-shared key" is stored as authentication 2, which the end of the test
		// checks.
		choose(editor.get(), "key_authentication_type", "Pre-shared key");
		back(editor.get());
		open(editor.get(), "Split tunneling");
		// The recreate happens while a third sub-screen is open, so the edits made in the two
		// sub-screens already left must survive the activity being rebuilt; the timeout field is
		// then read back before anything is saved.
		editor.recreate();
		TestHost.idle();
		back(editor.get());
		open(editor.get(), "Connection configuration");
		assertEquals("120", ((EditTextPreference) shown(editor.get()).findPreference("key_timeout")).getText());
		back(editor.get());
		back(editor.get());

		ncpmonlibProfileSettings saved = host.core.monLib.GetProfileSettings("Office");
		assertEquals("vpn.example.com", saved.gateway);
		assertEquals(120, saved.timeout);
		assertEquals(2, saved.authentication);
	}

	@Test
	public void tunnelRelayFollowsTheProfileAndAllThroughIpv4() throws Exception
	{
		// The profile starts with tunnel relay on and all IPv4 through the tunnel; unticking
		// all-through must also untick relay, and saving stores tunRelay as false.
		host = new TestHost("[Office]\nvpnAllThruTunnelIPv4=1\ntunRelay=1\n", null);
		ProfileConfPrefScreen editor = edit("Office").get();

		open(editor, "Split tunneling");
		CheckBoxPreference relay = shown(editor).findPreference("key_tunrelay");
		assertTrue(relay.isChecked());
		click(shown(editor), shown(editor).findPreference("key_ipv4_allthroughtunnel"));
		assertFalse(relay.isChecked());
		back(editor);
		back(editor);

		assertFalse(host.core.monLib.GetProfileSettings("Office").tunRelay);
	}

	/** enters a value that the field refuses: returns the error dialog's message and closes it */
	private static String refused(AppCompatActivity editor, String key, String text)
	{
		// enter presses OK; the refusal then shows a DialogFragment tagged "dialog" that holds a
		// platform AlertDialog, unlike the appcompat dialog used for editing. Pressing its
		// positive button closes it so that the next enter finds only its own dialog.
		enter(editor, key, text);
		DialogFragment error = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog");
		android.app.AlertDialog dialog = (android.app.AlertDialog) error.getDialog();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		return message;
	}

	/**
	 * Sorts in place and returns the same list, so the caller's list is reordered as well; the
	 * asserts compare names in sorted order.
	 */
	static List<String> sorted(List<String> names)
	{
		Collections.sort(names);
		return names;
	}

	// ---------------------------------------------------------------- helpers (also for ProfileListPrefScreenTest)

	static PreferenceFragmentCompat shown(AppCompatActivity screen)
	{
		// After open, the fragment found here is the sub-screen's, so callers call shown again
		// after every navigation step instead of keeping the result.
		return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** the titles of the list's entries, categories left out */
	static List<String> titles(PreferenceFragmentCompat f)
	{
		List<String> titles = new ArrayList<>();
		collect(f.getPreferenceScreen(), titles);
		return titles;
	}

	private static void collect(PreferenceGroup group, List<String> titles)
	{
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			// Categories are flattened into their children, but a nested PreferenceScreen, such as
			// one of the editor's sub-screens, counts as a single entry under its own title.
			if (p instanceof PreferenceGroup && !(p instanceof PreferenceScreen))
				collect((PreferenceGroup) p, titles);
			else
				titles.add(String.valueOf(p.getTitle()));
		}
	}

	/** the row of a preference, scrolled into view */
	static View row(PreferenceFragmentCompat f, Preference p)
	{
		RecyclerView list = f.getListView();
		// The adapter's PreferencePositionCallback gives the row position; scrolling and then
		// idling lets the RecyclerView bind that row, and the extra 20 ms of main-looper time runs
		// posts due in that window, so findViewHolderForAdapterPosition finds a holder.
		int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(p);
		list.scrollToPosition(pos);
		TestHost.idle();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return list.findViewHolderForAdapterPosition(pos).itemView;
	}

	static void click(PreferenceFragmentCompat f, Preference p)
	{
		row(f, p).performClick();
		TestHost.idle();
	}

	/** opens a sub-screen of the editor by its title */
	static void open(AppCompatActivity editor, String title)
	{
		PreferenceFragmentCompat root = shown(editor);
		// Every entry whose title matches is clicked; if none matches, the current screen stays
		// shown and the helpers that follow work on it.
		for (int i = 0; i < root.getPreferenceScreen().getPreferenceCount(); i++)
			if (title.equals(String.valueOf(root.getPreferenceScreen().getPreference(i).getTitle())))
				click(root, root.getPreferenceScreen().getPreference(i));
		TestHost.idle();
	}

	/** types text into an EditTextPreference's dialog and presses OK */
	static void enter(AppCompatActivity editor, String key, String text)
	{
		PreferenceFragmentCompat f = shown(editor);
		click(f, f.findPreference(key));
		// The edit dialog is found by the androidx preference dialog tag; setting the EditText and
		// pressing the positive button commits the value and lets the editor accept or refuse it,
		// which refused depends on.
		DialogFragment d = (DialogFragment) editor.getSupportFragmentManager()
				.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
		((EditText) d.getDialog().findViewById(android.R.id.edit)).setText(text);
		((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();
	}

	/** picks an entry of a ListPreference's dialog */
	static void choose(AppCompatActivity editor, String key, String entry)
	{
		PreferenceFragmentCompat f = shown(editor);
		click(f, f.findPreference(key));
		DialogFragment d = (DialogFragment) editor.getSupportFragmentManager()
				.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
		// Entries are compared by the adapter's item text, and performItemClick with a freshly
		// built row view is the selection the ListPreference dialog reacts to.
		ListView items = ((AlertDialog) d.getDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (entry.equals(String.valueOf(items.getAdapter().getItem(i))))
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		TestHost.idle();
	}

	static void back(AppCompatActivity screen)
	{
		// One back goes up one level: from a sub-screen to the editor's root, and from the root
		// out of the activity, as the isFinishing checks after the last back show.
		screen.onBackPressed();
		TestHost.idle();
	}
}
