/*
 * Checks how the main screen shows the engine's errors. A profile with an empty gateway leads,
 * after two ticks, to error code 4001, whose heading and detail the screen passes to its
 * AnimationRenderer. A ShowMessageBox call on the engine's monitor interface ends up as an
 * AlertDialog that carries the given title and text.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.eldavik.vpn.TestHost;

/** The engine's errors on the main screen: an error code's texts, and a message box as a dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowVpnBuilder.class)
public class MainScreenErrorTest
{
	private TestHost host;

	@After
	public void tearDown()
	{
		host.close();
	}

	@Test
	public void errorCodeShowsHeadingAndDetail() throws Exception
	{
		host = new TestHost("[Office]\ngateway=\n", null);
		ActivityController<MainScreen> main = host.start(MainScreen.class, null);
		TestHost.switchOn(main);
		TestHost.tick(2);

		assertEquals(4001, host.core.getStatisticData().errorCode);
		// animationRenderer is private, so it is read by reflection; aboveText and belowText hold
		// the heading and detail derived from the error code.
		AnimationRenderer picture = ReflectionHelpers.getField(main.get(), "animationRenderer");
		assertEquals("IKE error", picture.aboveText);
		assertEquals("The IKE negotiation failed (code 4001).", picture.belowText);
	}

	@Test
	public void engineMessageBoxShowsAsDialog() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		host.start(MainScreen.class, null);

		// The two trailing numbers are passed as they stand; only the title and text are checked.
		host.core.monLib.ShowMessageBox("Gateway", "The gateway asks to renew the certificate.", 5, 0);
		// Runs the main looper's pending work before the latest dialog is read.
		TestHost.idle();

		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The gateway asks to renew the certificate.",
				((TextView) box.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Gateway", shadowOf(box).getTitle().toString());
	}
}
