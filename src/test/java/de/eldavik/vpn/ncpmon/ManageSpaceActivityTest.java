/*
 * Creates one file of each kind of app data under the VpnUtils paths and opens
 * ManageSpaceActivity. The test checks the CA-certificate, log-file and debug boxes and presses
 * Delete. Afterwards exactly those three files are gone, while the user certificate, the phonebook
 * and the client configuration remain and the screen finishes.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;
import de.eldavik.vpn.service.VpnUtils;

/** Manage space (the system's "manage space" screen of the app) deletes the kinds of data that are checked. */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceActivityTest
{
	private TestHost host;

	@After
	public void tearDown()
	{
		host.close();
	}

	private static File file(String path) throws IOException
	{
		File f = new File(path);
		// createNewFile keeps a file that already exists and creates an empty one otherwise.
		f.createNewFile();
		return f;
	}

	@Test
	public void deletesTheCheckedKindsOfData() throws Exception
	{
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
		File caCert = file(VpnUtils.caCertDir + "/root.pem");
		File cert = file(VpnUtils.certDir + "/user.p12");
		// This file is not created here; the exists check shows the engine wrote its current log.
		File log = new File(VpnUtils.logDir + "/" + VpnUtils.currentLogFileName());   // the engine's log
		File phonebook = new File(VpnUtils.configFile);
		File debug = file(VpnUtils.debugDir);
		File clientConf = file(VpnUtils.clientConfFile);
		assertTrue(log.exists());

		ManageSpaceActivity screen = host.start(ManageSpaceActivity.class, null).get();
		// Both the debug-file and the client-configuration boxes must be visible for these files
		// to be deletable.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.manageSpaceChkDebugFile).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.manageSpaceChkNcpclntFile).getVisibility());
		((CheckBox) screen.findViewById(R.id.manageSpaceChkCaCerts)).performClick();
		((CheckBox) screen.findViewById(R.id.manageSpaceChkLogfiles)).performClick();
		((CheckBox) screen.findViewById(R.id.manageSpaceChkDebugFile)).performClick();
		// Deletes only the three checked kinds; the unchecked ones stay.
		screen.findViewById(R.id.manageSpaceBtnDelete).performClick();

		assertFalse(caCert.exists());
		assertFalse(log.exists());
		assertFalse(debug.exists());
		assertTrue(cert.exists());
		assertTrue(phonebook.exists());
		assertTrue(clientConf.exists());
		assertTrue(screen.isFinishing());
	}
}
