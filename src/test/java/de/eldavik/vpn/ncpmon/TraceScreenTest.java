/*
 * Drives the trace screen under Robolectric, reached from the log screen's menu or from a plain
 * intent. The first test starts the trace refresh, clears the text, sets the three debug levels
 * through the level dialog and reads the driver's answer in the body. The second checks that
 * leaving the screen while it runs resets the start button and that starting again shows new trace
 * lines. Both tests share the host and log fields, which tearDown uses to reset the driver's
 * levels and shut both down.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;

/** The trace screen (from the log screen's menu) shows the driver's trace, clears it and sets the trace levels. */
@RunWith(RobolectricTestRunner.class)
public class TraceScreenTest
{
	/**
	 * Assigned at the start of each test; tearDown uses it, so every test must set it together
	 * with the log controller.
	 */
	private TestHost host;
	/**
	 * Kept so tearDown can take the log screen through pause, stop and destroy.
	 */
	private ActivityController<MonLogScreen> log;

	@After
	public void tearDown()
	{
		// Runs before host.close(), since the core belongs to the host being closed.
		host.core.setDebugLevels(1, 0, 0);   // the driver's default, for the tests after this one
		log.pause().stop().destroy();
		host.close();
	}

	@Test
	public void showsClearsAndSetsTheDriversTrace() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		log = host.start(MonLogScreen.class, null);
		// Robolectric records the menu's started intent in the shadow instead of launching it; it
		// is picked up below with getNextStartedActivity.
		log.get().onOptionsItemSelected(shadowOf(log.get()).getOptionsMenu().findItem(R.id.logMenuShowType));
		// Mirrors Android, which pauses the log screen before the trace screen comes to the front.
		log.pause();
		TraceScreen trace = host.start(TraceScreen.class, shadowOf(log.get()).getNextStartedActivity()).get();
		TextView body = (TextView) trace.findViewById(R.id.logBody);
		Button startStop = (Button) trace.findViewById(R.id.logBtnStartStop);

		// The first click starts the periodic fetch, so the label turns to Stop and the driver's
		// start line is already in the body.
		startStop.performClick();
		assertEquals("Stop", startStop.getText().toString());
		assertTrue(body.getText().toString().contains("mif: driver started"));

		trace.findViewById(R.id.logBtnClear).performClick();
		// After clearing, the body is empty until the next fetch.
		assertEquals("", body.getText().toString());

		trace.findViewById(R.id.logBtnLogLevel).performClick();
		AlertDialog levels = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) levels.findViewById(R.id.numDriverDebugLevel)).setValue(2);
		((NumberPicker) levels.findViewById(R.id.numPppDebugLevel)).setValue(3);
		((NumberPicker) levels.findViewById(R.id.numCapiDebugLevel)).setValue(4);
		// The positive button applies the three pickers' values 2, 3 and 4 to the driver.
		levels.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.tick(1);   // the screen fetches the trace every second
		assertTrue(body.getText().toString().contains("setting debug levels to: 2, 3, 4"));
		assertTrue(body.getText().toString().contains("mif: trace level of connection 0: 2"));
		// The flags text is only matched as written, not interpreted.
		assertTrue(body.getText().toString().contains("flags 0x304"));
	}

	@Test
	public void startsAgainAfterTheScreenWasLeftWhileRunning() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		log = host.start(MonLogScreen.class, null);
		log.pause();
		// Built directly, without going through the log screen's menu.
		ActivityController<TraceScreen> trace = host.start(TraceScreen.class, new Intent(log.get(), TraceScreen.class));
		Button startStop = (Button) trace.get().findViewById(R.id.logBtnStartStop);
		startStop.performClick();
		trace.pause().resume();   // the user leaves the screen and comes back: the refresh stopped
		// Runs the posted work so the button label reflects the stopped refresh.
		TestHost.idle();
		assertEquals("Start", startStop.getText().toString());

		// Sets level 1, which makes the driver write a new line for the restarted screen to fetch.
		host.core.setDebugLevels(1, 0, 0);   // the driver traces this
		startStop.performClick();
		assertEquals("Stop", startStop.getText().toString());
		assertTrue(((TextView) trace.get().findViewById(R.id.logBody)).getText().toString()
				.contains("mif: trace level of connection 0: 1"));
	}
}
