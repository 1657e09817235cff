/*
 * Exercises the import/export screen through its preference sub-screens, on mounted external
 * storage, with a TestHost holding one Office profile. Helpers write files, find preferences by
 * title, and open a sub-screen by clicking its entry on the fragment currently shown. A test ticks
 * entries on a sub-screen and presses back. Results are checked only after the back press and an
 * idle: the host's profile names, files in the import, export, log and database paths, toasts, or
 * which fragment shows again.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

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
		// The mounted state makes the external storage paths usable; importDir is created up front
		// so the import sub-screen has a folder to list.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ncpDir = new File(Environment.getExternalStorageDirectory(), VpnUtils.baseDirName);
		importDir = new File(Environment.getExternalStorageDirectory(), VpnUtils.importDir);
		importDir.mkdirs();
		// This single Office profile is what the export test expects as the exported phonebook's
		// first line.
		host = new TestHost("[Office]\ngateway=vpn.example.com\n", null);
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	static void write(File file, String text) throws IOException
	{
		// Parent folders are created first, so a file can be placed anywhere; an existing file is
		// overwritten.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** the preference of this title in the group or one of its sub-groups */
	static Preference titled(PreferenceGroup group, String title)
	{
		// Depth-first in preference order: each preference's own title is checked before its
		// children, and the first match wins; null means nothing has this title.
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
		// The fragment in android.R.id.content is whichever screen is showing, the main one or an
		// opened sub-screen.
		Fragment fragment = screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
		return (PreferenceFragmentCompat) fragment;
	}

	/** opens the import screen and the sub-screen of this title */
	static PreferenceFragmentCompat open(ActivityController<ImportScreen> screen, int titleId)
	{
		// The entry is looked up on the currently shown fragment; idling commits the fragment
		// change, so the fragment returned is the sub-screen.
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
		// The import is checked only after back leaves the sub-screen and the main looper idles.
		screen.get().onBackPressed();
		TestHost.idle();

		// The imported phonebook replaces the host's: Office is gone and Imported is the only
		// profile.
		assertEquals(Arrays.asList("Imported"), host.core.getProfileNames());
	}

	@Test
	public void importKeepsTheFileItCouldNotCopy() throws Exception
	{
		write(new File(importDir, "ncpclnt.conf"), "client\n");
		write(new File(VpnUtils.clientConfFile, "in-the-way"), "");   // the target is a folder: the copy fails
		ActivityController<ImportScreen> screen = host.start(ImportScreen.class, null);

		PreferenceFragmentCompat imports = open(screen, R.string.importScreenImport);
		titled(imports.getPreferenceScreen(), "ncpclnt.conf").performClick();
		// Delete-after-import is ticked too, so the file still being there shows that the failed
		// copy keeps it.
		titled(imports.getPreferenceScreen(), screen.get().getString(R.string.importDeleteAfterImport)).performClick();
		screen.get().onBackPressed();
		TestHost.idle();

		assertTrue(new File(importDir, "ncpclnt.conf").exists());
		assertFalse(ShadowToast.showedToast("ncpclnt.conf imported"));
	}

	@Test
	public void importScreenIsBuiltAgainOnceStorageIsGranted() throws Exception
	{
		// The screen starts without storage permission; the sub-screen is opened and the file
		// written before the grant arrives.
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<ImportScreen> screen = host.start(ImportScreen.class, null);
		PreferenceFragmentCompat imports = open(screen, R.string.importScreenImport);

		write(new File(importDir, "ncpphone.cfg"), "[Imported]\n");
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
		// The grant answers the screen's last request with its own code and permissions, as the
		// system would.
		screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		TestHost.idle();

		// The sub-screen opened before the grant is checked again: its path summary and file list
		// now reflect the import folder.
		assertEquals(importDir.getPath(), imports.findPreference("ImportPath").getSummary().toString());
		assertNotNull(titled(imports.getPreferenceScreen(), "ncpphone.cfg"));
	}

	@Test
	public void mainScreenIsAddedOnceAcrossPauseAndResume()
	{
		ActivityController<ImportScreen> screen = host.start(ImportScreen.class, null);
		screen.pause().resume();
		TestHost.idle();

		// Pausing and resuming must not add a second main fragment to the container.
		assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void exportsPhonebookAndLogsAndDeletesLogs() throws Exception
	{
		// The export is expected to copy this log under the same name into the export folder.
		File log = new File(VpnUtils.logDir, "ncpmon240310.log");
		write(log, "connected\n");
		ActivityController<ImportScreen> screen = host.start(ImportScreen.class, null);

		PreferenceFragmentCompat export = open(screen, R.string.importScreenExport);
		titled(export.getPreferenceScreen(), screen.get().getString(R.string.importExportNcpphoneCfg)).performClick();
		titled(export.getPreferenceScreen(), screen.get().getString(R.string.importExportLogs)).performClick();
		screen.get().onBackPressed();
		TestHost.idle();
		File exportDir = new File(Environment.getExternalStorageDirectory(), VpnUtils.exportDir);
		// The exported phonebook starts with the host's Office section.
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
	public void exportAndClearWithoutLogFolder() throws Exception
	{
		File logs = new File(VpnUtils.logDir);
		// The log folder and its contents are removed so that both export and clear run without
		// it.
		for (File file : logs.listFiles())
			file.delete();
		logs.delete();
		ActivityController<ImportScreen> screen = host.start(ImportScreen.class, null);

		PreferenceFragmentCompat export = open(screen, R.string.importScreenExport);
		titled(export.getPreferenceScreen(), screen.get().getString(R.string.importExportNcpphoneCfg)).performClick();
		screen.get().onBackPressed();
		TestHost.idle();
		File exportDir = new File(Environment.getExternalStorageDirectory(), VpnUtils.exportDir);
		assertTrue(new File(exportDir, "ncpphone.cfg").exists());

		PreferenceFragmentCompat clear = open(screen, R.string.importScreenClear);
		titled(clear.getPreferenceScreen(), screen.get().getString(R.string.importClearLogs)).performClick();
		screen.get().onBackPressed();
		TestHost.idle();
		// Clearing with no log folder still ends with back returning to the main fragment.
		assertTrue(shown(screen.get()) instanceof ImportScreen.ImpExpMainScreenFragment);
	}

	@Test
	public void commandFilesSwitchExpertModeAndFullTrace() throws Exception
	{
		// Both command files are empty; their presence alone has the effect checked below.
		write(new File(ncpDir, "expert_mode"), "");
		write(new File(ncpDir, "fulltrace"), "");
		ActivityController<ImportScreen> screen = host.start(ImportScreen.class, null);

		PreferenceFragmentCompat imports = open(screen, R.string.importScreenImport);
		// expert_mode makes the Import Directory entry appear.
		assertNotNull(titled(imports.getPreferenceScreen(), "Import Directory"));
		assertTrue(new File(VpnUtils.fullTraceDir).exists());
		// The fulltrace file is gone and the trace folder exists afterwards.
		assertFalse(new File(ncpDir, "fulltrace").exists());
	}

	@Test
	public void importDirectoryListSkipsAFolderThatCannotBeListed() throws Exception
	{
		write(new File(ncpDir, "expert_mode"), "");
		// The subfolder exists while the screen lists the import folder and is deleted before it
		// is chosen.
		File gone = new File(importDir, "Old");
		gone.mkdirs();
		ActivityController<ImportScreen> screen = host.start(ImportScreen.class, null);
		PreferenceFragmentCompat imports = open(screen, R.string.importScreenImport);

		gone.delete();
		// Calling the change listener picks the folder as a user would; since it is gone, only the
		// up entry remains.
		titled(imports.getPreferenceScreen(), "Import Directory").callChangeListener(gone.getPath());

		ListPreference list = (ListPreference) titled(imports.getPreferenceScreen(), "Import Directory");
		assertEquals(Arrays.asList("<up>"), Arrays.asList(list.getEntries()));
	}

	@Test
	public void databaseCommandFilesAreReadFromTheAppsOwnFolder() throws Exception
	{
		File own = host.app.getExternalFilesDir(null);
		// These files sit in the app's own external files folder, not in ncpDir like the other
		// command files.
		write(new File(own, "ncp.db"), "database\n");
		write(new File(own, "export_ncpdb"), "");
		File exportDir = new File(Environment.getExternalStorageDirectory(), VpnUtils.exportDir);
		exportDir.mkdirs();
		open(host.start(ImportScreen.class, null), R.string.importScreenImport);

		assertEquals("database", Files.readAllLines(new File(VpnUtils.dbFile).toPath()).get(0));
		assertEquals("database", Files.readAllLines(new File(exportDir, "ncp.db").toPath()).get(0));
		// Opening the import sub-screen is enough to copy the database into place and into the
		// export folder and to consume the command file.
		assertFalse(new File(own, "export_ncpdb").exists());
	}
}
