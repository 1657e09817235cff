/*
 * Connects a profile from the main screen, opens the statistics screen through the main menu, and
 * compares its fields with what getStatisticData returned. The host is then ticked on, and the
 * online time must have moved by the same amount, showing that the open screen follows the
 * counters without being reopened.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.eldavik.vpn.R;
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

	@Test
	public void showsTheServicesCountersAndRefreshesThem() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);

		TestHost.switchOn(main);
		TestHost.tick(3);

		Menu menu = shadowOf(main.get()).getOptionsMenu();
		main.get().onOptionsItemSelected(menu.findItem(R.id.mainBtnStatistic));
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		// main is paused before the statistics screen starts, as in a real switch between
		// activities.
		main.pause();
		StatisticsScreen stats = host.start(StatisticsScreen.class, open).get();

		ncpmonlibStatisticData data = host.core.getStatisticData();
		assertEquals(data.conStatsConTime + " sec.", TestHost.text(stats, R.id.statValTimeOnline));
		assertEquals(data.conStatsTotTxBytes + " bytes", TestHost.text(stats, R.id.statValTotalTx));
		assertEquals(data.conStatsIpAddress, TestHost.text(stats, R.id.statValVpnIp));
		assertEquals("IPsec", TestHost.text(stats, R.id.statValSecurityMode));
		assertEquals("AES 256", TestHost.text(stats, R.id.statValEncryption));

		// data is read only once: after tick(2) the expected online time is before + 2, so if
		// before were 3 the field would have to read "5 sec.".
		int before = data.conStatsConTime;
		TestHost.tick(2);
		assertEquals((before + 2) + " sec.", TestHost.text(stats, R.id.statValTimeOnline));
		// Received bytes are compared with the value read before the ticks, so they must not have
		// changed in the meantime.
		assertEquals(data.conStatsTotRxBytes + " bytes", TestHost.text(stats, R.id.statValTotalRx));
	}
}
