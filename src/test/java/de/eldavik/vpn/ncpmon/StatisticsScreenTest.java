package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.eldavik.vpn.AppResources;
import de.eldavik.vpn.TestHost;
import de.eldavik.vpn.service.ncpmonlibStatisticData;

/** The statistics screen opened from the main menu shows the service's counters and follows them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowVpnBuilder.class)
public class StatisticsScreenTest
{
	private TestHost host;

	@After
	public void tearDown()
	{
		host.close();
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheServicesCountersAndRefreshesThem() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);

		TestHost.switchOn(main);
		TestHost.tick(3);

		Menu menu = shadowOf(main.get()).getOptionsMenu();
		main.get().onOptionsItemSelected(menu.findItem(AppResources.IdRes.mainBtnStatistic));
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		StatisticsScreen stats = host.start(StatisticsScreen.class, open).get();

		ncpmonlibStatisticData data = host.core.getStatisticData();
		assertEquals(data.conStatsConTime + " sec.", text(stats, AppResources.IdRes.statValTimeOnline));
		assertEquals(data.conStatsTotTxBytes + " bytes", text(stats, AppResources.IdRes.statValTotalTx));
		assertEquals(data.conStatsIpAddress, text(stats, AppResources.IdRes.statValVpnIp));
		assertEquals("IPsec", text(stats, AppResources.IdRes.statValSecurityMode));
		assertEquals("AES 256", text(stats, AppResources.IdRes.statValEncryption));

		int before = data.conStatsConTime;
		TestHost.tick(2);
		assertEquals((before + 2) + " sec.", text(stats, AppResources.IdRes.statValTimeOnline));
		assertEquals(data.conStatsTotRxBytes + " bytes", text(stats, AppResources.IdRes.statValTotalRx));
	}
}
