/*
 * Tests MainScreenJsc, the configuration-download screen. The first test shows that declining the
 * licence popup finishes the screen, accepting it closes the popup, and a later start shows no
 * popup. For the download, gateway() writes a gateway's config.ini and certificate into a
 * temporary folder and points the system property ncp.gateway.dir at it. The download thread
 * reports back through broadcasts, so the test polls the main looper with short sleeps. Accepting
 * the trust dialog stores the certificate's SHA-256 fingerprint in the "prefurllist" preferences,
 * in a JSON object under "gatewayurl" keyed by URL, and the delete button removes that entry
 * again.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;

/**
 * The configuration-download main screen, run under the edition the package check yields: the
 * licence popup of the first run, the gateway URL entry with its suggestion list and delete button,
 * and a download whose gateway certificate the user trusts first.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJscTest
{
	/**
	 * Serves as each profile's downloadUrl and as the key of the stored fingerprint.
	 */
	private static final String URL = "https://gw.example.com";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TestHost host;

	@After
	public void tearDown()
	{
		// Cleared so that later tests do not read this test's gateway folder; host is still null
		// when a test fails before creating it.
		System.clearProperty("ncp.gateway.dir");
		if (host != null)
			host.close();
	}

	private PopupWindow latestPopup()
	{
		return shadowOf(host.app).getLatestPopupWindow();
	}

	@Test
	public void licencePopupIsAskedUntilAccepted() throws Exception
	{
		host = new TestHost("[Office]\ngateway=gw.example.com\n", null);

		MainScreenJsc first = host.start(MainScreenJsc.class, null).get();
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.declineLicButton).performClick();
		// Declining the licence finishes the screen.
		assertTrue(first.isFinishing());

		host.start(MainScreenJsc.class, null);
		popup = latestPopup();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.acceptLicButton).performClick();
		assertFalse(popup.isShowing());

		host.start(MainScreenJsc.class, null);
		// Compared by identity: the same popup object as after the second start means the third
		// start showed no new popup, so the acceptance was kept across starts.
		assertTrue(popup == latestPopup());   // no popup any more
	}

	@Test
	public void profileNamedNewConnectionShowsTheUrlInput() throws Exception
	{
		host = new TestHost("[Branch]\ngateway=gw.example.com\n[New Connection]\ngateway=gw.example.com\n", null);
		ActivityController<MainScreenJsc> main = host.start(MainScreenJsc.class, null);
		// Index 1 is the profile "New Connection", the name that brings up the URL input.
		main.get().profileSpinner.setSelection(1);
		TestHost.idle();
		TestHost.switchOn(main);
		TestHost.tick(1);   // the connect reports its statistics
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.gatewayUrlInput).getVisibility());
	}

	/** the gateway gw.example.com: the configuration it delivers and its self-signed certificate */
	private void gateway(String config) throws Exception
	{
		// newFolder creates "gateways/gw.example.com"; the property gets the parent, "gateways",
		// which holds one folder per gateway host.
		File gw = tmp.newFolder("gateways", "gw.example.com");
		Files.write(new File(gw, "config.ini").toPath(), config.getBytes(StandardCharsets.UTF_8));
		// gateway.crt is a test resource resolved next to this class.
		try (InputStream crt = getClass().getResourceAsStream("gateway.crt")) {
			Files.copy(crt, new File(gw, "server.crt").toPath());
		}
		System.setProperty("ncp.gateway.dir", gw.getParent());
	}

	/** waits for the download thread's broadcast to start a dialog of the main screen */
	private static ShadowActivity.IntentForResult nextDialog(MainScreen main) throws InterruptedException
	{
		ShadowActivity.IntentForResult next = null;
		// At most 200 rounds of 10 ms, about two seconds; returns null if no dialog was started,
		// and the caller then fails when it reads the intent.
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(10);
			TestHost.idle();
			next = shadowOf(main).getNextStartedActivityForResult();
		}
		return next;
	}

	@Test
	public void gatewayUrlSuggestionsAndTrustedDownload() throws Exception
	{
		gateway("[Branch]\ngateway=gw.example.com\ndownloadUrl=" + URL + "\n"
				+ "[Office]\ngateway=gw.example.com\ndownloadUrl=" + URL + "\n");
		host = new TestHost("[Office]\ngateway=gw.example.com\ndownloadUrl=" + URL + "\n", null);
		ActivityController<MainScreenJsc> controller = host.start(MainScreenJsc.class, null);
		MainScreenJsc main = controller.get();
		latestPopup().getContentView().findViewById(R.id.acceptLicButton).performClick();

		// a typed URL joins the suggestions; the end drawable opens them and a click takes one
		EditText url = main.findViewById(R.id.gatewayUrlInput);
		url.setText("https://other.example.com");
		// The DONE action takes the typed URL in; after it the connect switch is clickable.
		url.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(main.connectSwitch.isClickable());
		url.setText("");
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP at x equal to the field's width lands on its right edge, where the end
		// drawable sits; y is 1 and the meta state is 0.
		url.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, url.getWidth(), 1, 0));
		PopupWindow suggestions = latestPopup();
		assertTrue(suggestions.isShowing());
		ListView list = (ListView) suggestions.getContentView();
		// The list holds one entry, the URL typed above.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("https://other.example.com", url.getText().toString());
		assertFalse(suggestions.isShowing());

		// the download of the active profile's gateway (the download build starts it after the XAuth dialog)
		host.core.startDownload(" ", URL, false);
		// The download runs on its own thread; the first dialog it starts must be
		// TrustCertificateDlg, because the gateway's certificate is not yet trusted.
		ShadowActivity.IntentForResult trust = nextDialog(main);
		assertEquals(TrustCertificateDlg.class.getName(), trust.intent.getComponent().getClassName());
		ActivityController<TrustCertificateDlg> dlg = host.start(TrustCertificateDlg.class, trust.intent);
		dlg.get().findViewById(R.id.accept_button).performClick();
		assertTrue(dlg.get().isFinishing());
		controller.pause();
		// The dialog's result intent carries what was accepted back to the main screen; the
		// pause-receive-resume order follows Android's.
		shadowOf(main).receiveResult(trust.intent, Activity.RESULT_OK, shadowOf(dlg.get()).getResultIntent());
		controller.resume();

		// the download again with the trusted fingerprint delivers the gateway's profiles
		for (int i = 0; i < 200 && TestHost.profiles(main).size() < 2; i++) {
			Thread.sleep(10);
			TestHost.idle();
		}
		assertEquals(Arrays.asList("Branch", "Office"), TestHost.profiles(main));
		String fingerprint = new JSONObject(main.getSharedPreferences("prefurllist", Context.MODE_PRIVATE)
				.getString("gatewayurl", "{}")).getString(URL);
		// The stored fingerprint must equal the lowercase hex SHA-256 of the certificate, computed
		// independently by sha256.
		assertEquals(sha256(), fingerprint);

		// the delete button forgets the shown URL and deletes the profiles downloaded from it
		url.setText(URL);
		// Deleting removes the shown URL from the stored JSON and the profiles downloaded from it,
		// and the field then shows the remaining suggestion.
		main.findViewById(R.id.urlDeleteButton).performClick();
		assertFalse(main.getSharedPreferences("prefurllist", Context.MODE_PRIVATE).getString("gatewayurl", "{}").contains(URL));
		assertEquals(Arrays.asList(), TestHost.profiles(main));
		assertEquals("https://other.example.com", url.getText().toString());
	}

	private String sha256() throws Exception
	{
		try (InputStream crt = getClass().getResourceAsStream("gateway.crt")) {
			// getEncoded yields the DER form, so the hash does not depend on how the resource file
			// is encoded.
			byte[] der = CertificateFactory.getInstance("X.509").generateCertificate(crt).getEncoded();
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(der))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
	}
}
