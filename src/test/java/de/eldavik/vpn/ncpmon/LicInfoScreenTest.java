/*
 * Drives the About screen under Robolectric. A TestHost with one profile starts the main screen,
 * and the About menu entry records an intent that host.start turns into LicInfoScreen. The test
 * then reads the product, version and licence texts. Each of the three links is clicked through
 * open, which first registers a browser activity for that link's URL and then reads the
 * ACTION_VIEW intent the application recorded.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;

/** The About screen from the main menu shows what the engine reports about product and licence, and opens its links. */
@RunWith(RobolectricTestRunner.class)
public class LicInfoScreenTest
{
	/**
	 * Set by the test and closed by tearDown after each test.
	 */
	private TestHost host;

	@After
	public void tearDown()
	{
		host.close();
	}

	/** clicks a link and returns the address the started ACTION_VIEW intent opens; a browser is installed for it */
	private String open(Activity screen, int id, String url)
	{
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		// The resolve info is registered for an intent with the link's own action and URI, before
		// the click, so the package manager has a handler for exactly that address.
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
		screen.findViewById(id).performClick();
		// getNextStartedActivity returns null when nothing was started, so a link that opens
		// nothing fails on the next line.
		Intent view = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}

	@Test
	public void showsTheEnginesLicenceStateAndOpensItsLinks() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		MainScreen main = host.start(MainScreen.class, null).get();
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.mainBtnAbout));
		// Selecting the About entry only records the started intent; host.start builds
		// LicInfoScreen from it, so the screen receives whatever extras the main screen put into
		// that intent.
		LicInfoScreen about = host.start(LicInfoScreen.class, shadowOf(main).getNextStartedActivity()).get();

		assertEquals("eldavik VPN", TestHost.text(about, R.id.txtInstProduct));
		assertEquals("Version 1.0 (engine stand-in)", TestHost.text(about, R.id.txtInstVersion));
		assertEquals("Trial version, 30 days left", TestHost.text(about, R.id.txtLicType));

		String eula = "https://eula.vendor.example/android/en/vpn_client/license_terms_vpn_client_en.pdf";
		assertEquals(eula, open(about, R.id.txtLicense, eula));
		String privacy = "https://www.vendor.example/en/privacy-policy/";
		assertEquals(privacy, open(about, R.id.txtPrivacyPolicy, privacy));
		String openSource = "https://eula.vendor.example/general/en/open_source_license_terms_en.pdf";
		assertEquals(openSource, open(about, R.id.txtOsLicense, openSource));
	}
}
