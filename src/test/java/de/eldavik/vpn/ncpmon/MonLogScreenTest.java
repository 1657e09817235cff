package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;
import de.eldavik.vpn.service.VpnUtils;

/** The log screen opened from the main menu shows the engine's log; its menu item stops and starts the refresh. */
@RunWith(RobolectricTestRunner.class)
public class MonLogScreenTest
{
	/**
	 * Stays null when host.start below fails or is never reached; tearDown checks for that.
	 */
	private TestHost host;
	private ActivityController<MonLogScreen> log;

	@After
	public void tearDown() throws InterruptedException
	{
		// Only a started log screen has refresh timers to stop and drain.
		if (log != null) {
			log.pause().stop().destroy();
			Thread.sleep(1100);   // the refresh timers still pending post here, not into the next test
			TestHost.idle();
		}
		host.close();
	}

	@Test
	public void showsTheEnginesLogAndStopsAndStartsItsRefresh() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		MainScreen main = host.start(MainScreen.class, null).get();
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.mainBtnLog));
		log = host.start(MonLogScreen.class, shadowOf(main).getNextStartedActivity());

		TextView body = (TextView) log.get().findViewById(R.id.logBody);
		assertTrue(body.getText().toString().contains("Monitor started"));
		host.core.monLib.Log(1, "a line written while refreshing");
		// Waits longer than the 1100 ms tearDown allows for pending timers, so at least one
		// refresh fires; idle() then runs what it posted.
		Thread.sleep(1200);
		TestHost.idle();
		assertTrue(body.getText().toString().contains("a line written while refreshing"));

		MenuItem startStop = shadowOf(log.get()).getOptionsMenu().findItem(R.id.logMenuStartStop);
		assertEquals("Stop", startStop.getTitle().toString());
		log.get().onOptionsItemSelected(startStop);
		assertEquals("Start", startStop.getTitle().toString());

		host.core.monLib.Log(1, "a line written while stopped");
		// Checked with no wait: while stopped, nothing reads the new line.
		assertFalse(body.getText().toString().contains("a line written while stopped"));
		log.get().onOptionsItemSelected(startStop);   // start again: reads the log at once
		assertEquals("Stop", startStop.getTitle().toString());
		assertTrue(body.getText().toString().contains("a line written while stopped"));

		// stopped, left and come back to: the screen refreshes again, and its item offers to stop
		log.get().onOptionsItemSelected(startStop);
		// Leaving and coming back restarts the refresh even though it was stopped before, so the
		// item shows "Stop" again.
		log.pause().resume();
		assertEquals("Stop", startStop.getTitle().toString());
		log.get().onOptionsItemSelected(startStop);
		assertEquals("Start", startStop.getTitle().toString());
	}

	@Test
	public void showsTheLinesOfALogFileCreatedAfterItOpened() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		// assertTrue fails the test if the file did not exist, so the screen surely opens on a
		// missing log file.
		assertTrue(new File(VpnUtils.logDir, VpnUtils.currentLogFileName()).delete());   // the day's log not written yet
		log = host.start(MonLogScreen.class, null);

		host.core.monLib.Log(1, "the first line of the day");
		// Same wait as in the first test: one refresh must pick up the file created by this line.
		Thread.sleep(1200);
		TestHost.idle();
		assertTrue(((TextView) log.get().findViewById(R.id.logBody)).getText().toString()
				.contains("the first line of the day"));
	}
}
