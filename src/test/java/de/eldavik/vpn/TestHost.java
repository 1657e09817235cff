package de.eldavik.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import de.eldavik.vpn.ncpmon.TrialDlg;
import de.eldavik.vpn.service.NcpMonService;
import de.eldavik.vpn.serviceandroid.NcpVpnService;

/**
 * The app as Android runs it: the phonebook (and certificate configurations) in the files folder,
 * NcpVpnService created by the system, and every bind of a screen to "android.net.VpnService"
 * answered with the binder the service's onBind gives. Tests that build the tunnel run with
 * {@code @Config(shadows = TestHost.ShadowVpnBuilder.class)}.
 */
public class TestHost
{
	public final Application app = RuntimeEnvironment.getApplication();
	public final ServiceController<NcpVpnService> service;
	public final NcpMonService core;

	/** phonebook: INI text, one section a profile; pkiConf: the certificate configurations, or null */
	public TestHost(String phonebook, String pkiConf) throws IOException
	{
		// spinners select as Android's do: a listener hears of a changed selection only
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Granted for every test; a test may deny one again afterwards, as ImportScreenTest does
		// for storage.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		ShadowVpnService.setPrepareResult(null);   // the user consented to the VPN before
		shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
				.setApplicationRestrictions(new Bundle());   // no managed configuration
		// The list is static and shared by all tests in the JVM; clearing it leaves each test only
		// its own tunnel entries.
		ShadowVpnBuilder.tunnel.clear();
		// Written before the service is created, so the phonebook is in place when the service
		// starts.
		write("ncpphone.cfg", phonebook);
		if (pkiConf != null)
			write("ncppki.conf", pkiConf);

		// create() runs onCreate only; the bind is done below by calling onBind directly.
		service = Robolectric.buildService(NcpVpnService.class).create();
		Intent bind = new Intent(VpnService.SERVICE_INTERFACE).setPackage(app.getPackageName());
		// This same intent, action plus package, is then mapped to the binder, so a screen binding
		// with an equal intent gets this binder.
		IBinder binder = service.get().onBind(bind);
		// The cast fails if onBind answers with a binder of another type.
		core = ((NcpMonService.LocalBinder) binder).getService();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, NcpVpnService.class), binder);
		// unbindService won't call onServiceDisconnected, so a screen that unbinds never sees a
		// disconnect.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	private void write(String name, String text) throws IOException
	{
		// Replaces any file of that name.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** puts the ext2ini program where an installation would: the files folder (from target/native) */
	public void installExt2ini() throws IOException
	{
		// Same rule as in AppStart: the first entry of java.library.path is target/native.
		File natives = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0]);
		File ext2ini = new File(app.getFilesDir(), "ext2ini");
		// REPLACE_EXISTING lets a second call on the same files folder succeed instead of throwing
		// FileAlreadyExistsException.
		Files.copy(new File(natives, "ext2ini").toPath(), ext2ini.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// ext2ini is run as a program, so the copy needs the execute permission.
		ext2ini.setExecutable(true);
	}

	public <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent)
	{
		// setup() runs create, start, resume and makes the window visible; idle() then runs posted
		// work such as service connections.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller;
	}

	/** switches the main screen on and passes the standard edition's trial dialog */
	public static void switchOn(ActivityController<? extends Activity> main)
	{
		((CompoundButton) main.get().findViewById(R.id.mainSwitchConnect)).setChecked(true);
		passTrial(main);
	}

	/** in the trial dialog the main screen started, the button that goes on is pressed */
	public static void passTrial(ActivityController<? extends Activity> main)
	{
		// Expects that the main screen started the trial dialog for a result; otherwise startTrial
		// fails.
		TrialDlg trial = startTrial(main);
		// Clicks every button whose text is trialDlgClose; if none matches, nothing is clicked and
		// returnTo's isFinishing assertion fails.
		for (Button button : trialButtons(trial))
			if (button.getText().toString().equals(trial.getString(R.string.trialDlgClose)))
				button.performClick();
		returnTo(main, trial);
	}

	/** the trial dialog the main screen started, after its countdown */
	public static TrialDlg startTrial(ActivityController<? extends Activity> main)
	{
		// Gives null if no activity was started for a result, and the next line then throws.
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(TrialDlg.class.getName(), request.intent.getComponent().getClassName());
		// The main screen is paused, as when a dialog covers it.
		main.pause();
		TrialDlg trial = Robolectric.buildActivity(TrialDlg.class, request.intent).setup().get();
		// Five seconds on the main looper's clock let the dialog's timed steps run.
		tick(5);
		return trial;
	}

	public static List<Button> trialButtons(TrialDlg trial)
	{
		return Arrays.asList((Button) trial.findViewById(R.id.trial_dlg_close_1),
				(Button) trial.findViewById(R.id.trial_dlg_close_2),
				(Button) trial.findViewById(R.id.trial_dlg_close_3));
	}

	/** the finished dialog's result goes back to the main screen, which comes to the front again */
	public static void returnTo(ActivityController<? extends Activity> main, Activity dialog)
	{
		assertTrue(dialog.isFinishing());
		// The dialog's own intent is passed as the request, together with the result it set.
		shadowOf(main.get()).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		main.resume();
		idle();
	}

	/** the profiles the main screen's spinner offers */
	public static List<String> profiles(Activity main)
	{
		Spinner spinner = main.findViewById(R.id.spnProfile);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++)
			names.add(spinner.getItemAtPosition(i).toString());
		return names;
	}

	/** the text a screen's TextView shows */
	public static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** runs what is due on the main thread (service connections, broadcasts) */
	public static void idle()
	{
		// Runs only tasks due at the current clock time, never delayed ones.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** lets the monitor's timer run for the given seconds */
	public static void tick(int seconds)
	{
		// Moves the clock forward and runs delayed tasks as they come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	public void close()
	{
		service.destroy();
	}

	/**
	 * VpnService.Builder parses addresses with an Android-only call the JVM lacks; this one
	 * records the tunnel it is given and opens a file as the tunnel.
	 */
	@Implements(VpnService.Builder.class)
	public static class ShadowVpnBuilder
	{
		public static final List<String> tunnel = new ArrayList<>();

		@RealObject
		private VpnService.Builder builder;

		@Implementation
		protected VpnService.Builder addAddress(String address, int prefixLength)
		{
			tunnel.add("address " + address + "/" + prefixLength);
			return builder;
		}

		@Implementation
		protected VpnService.Builder addRoute(String address, int prefixLength)
		{
			tunnel.add("route " + address + "/" + prefixLength);
			return builder;
		}

		@Implementation
		protected VpnService.Builder addDnsServer(String address)
		{
			tunnel.add("dns " + address);
			return builder;
		}

		@Implementation
		protected ParcelFileDescriptor establish() throws IOException
		{
			// Every call opens a new, empty temporary file, readable and writable.
			return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
		}
	}
}
