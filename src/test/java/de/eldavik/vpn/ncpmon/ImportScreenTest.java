package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;
import de.eldavik.vpn.service.VpnUtils;

/** The import/export screen: import, export and delete through its preference sub-screens, command files. */
@RunWith(RobolectricTestRunner.class)
public class ImportScreenTest
{
	private TestHost host;
	private File ncpDir;
	private File importDir;

	@Before
	public void setUp() throws IOException
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ncpDir = new File(Environment.getExternalStorageDirectory(), VpnUtils.baseDirName);
		importDir = new File(Environment.getExternalStorageDirectory(), VpnUtils.importDir);
		importDir.mkdirs();
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	static void write(File file, String text) throws IOException
	{
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** the preference of this title in the group or one of its sub-groups */
	static Preference titled(PreferenceGroup group, String title)
	{
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (title.contentEquals(p.getTitle()))
				return p;
			if (p instanceof PreferenceGroup && titled((PreferenceGroup) p, title) != null)
				return titled((PreferenceGroup) p, title);
		}
		return null;
	}

	static PreferenceFragmentCompat shown(ImportScreen screen)
	{
		Fragment fragment = screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
		return (PreferenceFragmentCompat) fragment;
	}

	/** opens the import screen and the sub-screen of this title */
	static PreferenceFragmentCompat open(ActivityController<ImportScreen> screen, int titleId)
	{
		titled(shown(screen.get()).getPreferenceScreen(), screen.get().getString(titleId)).performClick();
		TestHost.idle();
		return shown(screen.get());
	}

	@Test
	public void importsTheCheckedPhonebook() throws Exception
	{
		write(new File(importDir, "ncpphone.cfg"), "[Imported]\ngateway=imported.example.com\n");
		write(new File(importDir, "user.p12"), "");
		ActivityController<ImportScreen> screen = host.start(ImportScreen.class, null);

		PreferenceFragmentCompat imports = open(screen, R.string.importScreenImport);
		// the standard edition offers no certificates: the licence-gated entries follow LicenseInfo
		assertNull(titled(imports.getPreferenceScreen(), "user.p12"));
		titled(imports.getPreferenceScreen(), "ncpphone.cfg").performClick();
		screen.get().onBackPressed();
		TestHost.idle();

		assertEquals(Arrays.asList("Imported"), host.core.getProfileNames());
	}

	@Test
	public void exportsPhonebookAndLogsAndDeletesLogs() throws Exception
	{
		File log = new File(VpnUtils.logDir, "ncpmon240310.log");
		write(log, "connected\n");
		ActivityController<ImportScreen> screen = host.start(ImportScreen.class, null);

		PreferenceFragmentCompat export = open(screen, R.string.importScreenExport);
		titled(export.getPreferenceScreen(), screen.get().getString(R.string.importExportNcpphoneCfg)).performClick();
		titled(export.getPreferenceScreen(), screen.get().getString(R.string.importExportLogs)).performClick();
		screen.get().onBackPressed();
		TestHost.idle();
		File exportDir = new File(Environment.getExternalStorageDirectory(), VpnUtils.exportDir);
		assertEquals("[Office]", Files.readAllLines(new File(exportDir, "ncpphone.cfg").toPath()).get(0));
		assertEquals("connected", Files.readAllLines(new File(exportDir, log.getName()).toPath()).get(0));

		// the standard edition deletes logs only
		PreferenceFragmentCompat clear = open(screen, R.string.importScreenClear);
		assertNull(titled(clear.getPreferenceScreen(), screen.get().getString(R.string.importClearUserCerts)));
		titled(clear.getPreferenceScreen(), screen.get().getString(R.string.importClearLogs)).performClick();
		screen.get().onBackPressed();
		TestHost.idle();
		assertFalse(log.exists());

		// the choice held for that deletion only: a later visit left unticked keeps the logs
		write(log, "connected\n");
		open(screen, R.string.importScreenClear);
		screen.get().onBackPressed();
		TestHost.idle();
		assertTrue(log.exists());
	}

	@Test
	public void commandFilesSwitchExpertModeAndFullTrace() throws Exception
	{
		write(new File(ncpDir, "expert_mode"), "");
		write(new File(ncpDir, "fulltrace"), "");
		ActivityController<ImportScreen> screen = host.start(ImportScreen.class, null);

		PreferenceFragmentCompat imports = open(screen, R.string.importScreenImport);
		assertNotNull(titled(imports.getPreferenceScreen(), "Import Directory"));
		assertTrue(new File(VpnUtils.fullTraceDir).exists());
		assertFalse(new File(ncpDir, "fulltrace").exists());
	}
}
