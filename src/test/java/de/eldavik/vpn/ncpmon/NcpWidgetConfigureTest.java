/*
 * Drives the home-screen widget under Robolectric: configure places a widget through the shadow
 * AppWidgetManager, opens NcpWidgetConfigure for that widget id and clicks the wanted profile, and
 * widget and icon read the widget's drawn view back. The first test clicks the widget's image,
 * hands the recorded service start to the host's running service, and checks the connection and
 * the icon. The second denies the storage permission, asks the provider to redraw, and checks that
 * the click opens a notice instead. Each test builds its own TestHost, which tearDown closes.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;
import de.eldavik.vpn.service.EmptyActivity;
import de.eldavik.vpn.service.NcpWidgetProvider;
import de.eldavik.vpn.serviceandroid.NcpVpnService;

/** The home screen widget: configured with a profile, it shows it and its state and connects it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowVpnBuilder.class)
public class NcpWidgetConfigureTest
{
	private TestHost host;

	@After
	public void tearDown()
	{
		host.close();
	}

	/** the launcher places a widget and opens its configuration; the user picks the profile */
	private int configure(String profile)
	{
		AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
		// createWidget binds a new widget to the provider and layout and returns its id; that id
		// goes into the configure intent, so the configure screen knows which widget to set up.
		int id = shadowOf(widgets).createWidget(NcpWidgetProvider.class, R.layout.widgetlayout);
		ActivityController<NcpWidgetConfigure> configure = host.start(NcpWidgetConfigure.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		PreferenceFragmentCompat list = ProfileConfPrefScreenTest.shown(configure.get());
		PreferenceCategory profiles = (PreferenceCategory) list.getPreferenceScreen().getPreference(0);
		// Profiles are matched by their shown title in the first category; a name that matches no
		// title clicks nothing.
		for (int i = 0; i < profiles.getPreferenceCount(); i++)
			if (profile.equals(String.valueOf(profiles.getPreference(i).getTitle())))
				ProfileConfPrefScreenTest.click(list, profiles.getPreference(i));
		// RESULT_OK together with finishing is how a widget configure activity tells the launcher
		// to keep the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(configure.get()).getResultCode());
		assertTrue(configure.get().isFinishing());
		return id;
	}

	private View widget(int id)
	{
		return shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(id);
	}

	private int icon(int id)
	{
		ImageView image = widget(id).findViewById(R.id.imgBtn);
		// getCreatedFromResId gives the drawable resource the image was loaded from, so icons are
		// compared as resource ids such as R.drawable.icon_connected.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aClickConnectsTheWidgetsProfile() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n[Home]\ngateway=home.example.com\n", null);
		int id = configure("Office");
		assertEquals("Office", ((TextView) widget(id).findViewById(R.id.txtProfileName)).getText().toString());
		assertEquals(R.drawable.icon_disconnected, icon(id));

		// Clearing first makes getNextStartedService below return the start caused by the click,
		// not an earlier one.
		shadowOf(host.app).clearStartedServices();
		widget(id).findViewById(R.id.imgBtn).performClick();
		TestHost.idle();
		// Android hands the widget's start to the running service
		Intent start = shadowOf(host.app).getNextStartedService();
		// resolveService confirms the intent targets NcpVpnService; the shadow only records the
		// start, so the test passes the intent to onStartCommand itself.
		assertEquals(NcpVpnService.class.getName(), host.app.getPackageManager().resolveService(start, 0).serviceInfo.name);
		host.service.get().onStartCommand(start, 0, 1);
		TestHost.tick(3);
		assertEquals("Office", host.core.getActiveUserName());
		assertEquals(R.drawable.icon_connected, icon(id));
		// Disconnects so the session is not left open when tearDown closes the host.
		host.core.disconnect();
		TestHost.idle();
	}

	@Test
	public void withoutThePermissionAClickShowsTheNotice() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		int id = configure("Office");
		// The permission is denied only after configuring, so configuring is unaffected and only
		// the redraw and the click below see it missing.
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the system redraws the widget
		host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(host.app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		TestHost.idle();

		widget(id).findViewById(R.id.imgBtn).performClick();
		TestHost.idle();
		Intent notice = shadowOf(host.app).getNextStartedActivity();
		// Without the permission the click starts EmptyActivity instead of the service; building
		// that activity from the same intent shows the dialog whose message is compared.
		assertEquals(EmptyActivity.class.getName(), notice.getComponent().getClassName());
		Robolectric.buildActivity(EmptyActivity.class, notice).setup();
		assertEquals("Permission not available to connect from the widget. Please enable the permission from the main application or from the system settings.",
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}
}
