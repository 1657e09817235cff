/*
 * Connects a profile that has useXAuth=1 and answers the engine's XAuth request. Switching on
 * makes the main screen start XauthDlg for a result, with request code 6. The dialog's OK finishes
 * it with RESULT_OK, and after a few ticks the main screen reports the connection as up. Without a
 * tearDown, the host is closed in the finally block.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;

/** The engine's XAuth request opens XauthDlg; its answer reaches the engine and the connect goes on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowVpnBuilder.class)
public class XauthDlgTest
{
	@Test
	public void answerReachesTheEngine() throws Exception
	{
		TestHost host = new TestHost("[Office]\ngateway=vpn.example.com\nuseXAuth=1\n", null);
		try {
			ActivityController<MainScreen> main = host.start(MainScreen.class, null);
			TestHost.switchOn(main);
			// One tick lets the engine reach its XAuth request.
			TestHost.tick(1);

			ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
			assertEquals(XauthDlg.class.getName(), request.intent.getComponent().getClassName());
			assertEquals(6, request.requestCode);

			XauthDlg dlg = host.start(XauthDlg.class, request.intent).get();
			((EditText) dlg.findViewById(R.id.xauthEditUser)).setText("alice");
			((EditText) dlg.findViewById(R.id.xauthEditPassword)).setText("secret");
			dlg.findViewById(R.id.xauthBtnOk).performClick();
			// OK finishes the dialog itself; its result is checked on the shadow.
			assertTrue(dlg.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());

			// Three ticks give the engine time to take the answer and finish connecting.
			TestHost.tick(3);
			assertEquals(0, main.get().connState);   // 0: connected
		} finally {
			host.close();
		}
	}
}
