package de.eldavik.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, with Robolectric as the host: the user's phonebook
 * (examples/phonebook.ini) in the files folder, the ext2ini program where an installation puts it,
 * the permissions the app asks for granted, NcpVpnService created and bound (TestHost), then the
 * manifest's launcher activity. Prints what the screen shows and writes its screenshot
 * (target/appstart.png).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		PrintStream console = System.out;
		PrintStream err = System.err;
		// Autoflush is on, but LineFilter only passes complete lines, so a last line without '\n'
		// is held back and never reaches stderr.
		System.setErr(new PrintStream(new LineFilter(err), true));   // Robolectric notes every broadcast there
		try {
			run(console);
		} finally {
			// Restores the real stderr so later tests in the same JVM print unfiltered.
			System.setErr(err);
		}
	}

	private void run(PrintStream out) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// the user pressed Allow for every permission the manifest asks for
		String[] asked = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(asked);

		// the user's phonebook in the files folder, the service created and bound
		String phonebook = new String(Files.readAllBytes(Paths.get("examples", "phonebook.ini")), StandardCharsets.UTF_8);
		TestHost host = new TestHost(phonebook, null);
		host.installExt2ini();

		// the launcher's tap on the app icon
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// getLaunchIntentForPackage gives null without a launcher activity in the manifest, and
		// asSubclass throws if the class is no Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = host.start(launcher, launch).get();
		// Moves the main looper's clock on by two seconds, so the timer work due by then runs
		// before the screen is read.
		TestHost.tick(2);   // the monitor's first seconds

		View decor = screen.getWindow().getDecorView();
		out.println("== " + launcher.getSimpleName() + " ==");
		print(decor, out);

		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out, which setup() in host.start does.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// the build folder: the parent of target/native, where the native libraries are
		File natives = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0]);
		File png = new File(natives.getParentFile(), "appstart.png");
		try (FileOutputStream file = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		out.println("screenshot: " + png.getPath() + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
		host.close();
	}

	/** the visible views' texts, in the order of the view tree */
	private static void print(View view, PrintStream out)
	{
		// isShown is false if this view or any parent isn't visible, and returning here skips the
		// whole subtree.
		if (!view.isShown())
			return;
		// A Spinner is a ViewGroup; returning stops its item views from being printed a second
		// time.
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			StringBuilder items = new StringBuilder();
			for (int i = 0; i < spinner.getCount(); i++)
				items.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
			out.println("[Spinner] " + spinner.getSelectedItem() + "   (list: " + items + ")");
			return;
		}
		// CompoundButton extends TextView, so it has to be tested before the TextView branch.
		if (view instanceof CompoundButton) {
			CompoundButton button = (CompoundButton) view;
			out.println("[" + view.getClass().getSimpleName() + " " + (button.isChecked() ? "on" : "off") + "] " + button.getText());
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0)
				out.println(text);
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			out.println("[picture" + (view.getContentDescription() != null ? ": " + view.getContentDescription() : "")
					+ " " + view.getWidth() + "x" + view.getHeight() + "]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), out);
	}

	/** passes stderr on, without Robolectric's "Intent = ...; Matching wrappers" lines */
	private static class LineFilter extends OutputStream
	{
		private final PrintStream target;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		LineFilter(PrintStream target)
		{
			this.target = target;
		}

		@Override
		public void write(int b)
		{
			line.write(b);
			// Nothing is written until a full line has been collected.
			if (b == '\n') {
				// The line still ends in its '\n', and it is decoded with the platform's default
				// charset.
				if (!line.toString().startsWith("Intent = "))
					target.write(line.toByteArray(), 0, line.size());
				line.reset();
			}
		}
	}
}
