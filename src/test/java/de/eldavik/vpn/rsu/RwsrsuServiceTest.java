package de.eldavik.vpn.rsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import de.eldavik.vpn.R;
import de.eldavik.vpn.TestHost;
import de.eldavik.vpn.ncpmon.MainScreen;
import de.eldavik.vpn.ncpmon.RsuPasswordDlg;
import de.eldavik.vpn.service.NcpMonService;

/**
 * The RSU message boxes reach the main screen's broadcasts through the monitor service and the
 * answers reach the waiting RSU service; a licence server file is checked with its result code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowVpnBuilder.class)
public class RwsrsuServiceTest {

    private ServiceController<RwsrsuService> controller;
    private RwsrsuService service;
    private TestHost host;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The service alone, attached to a monitor service the way ConMainScreen attaches it. */
    private void startWithoutScreen() {
        // Only created, not bound; setCallback below stands in for the binding.
        controller = Robolectric.buildService(RwsrsuService.class).create();
        service = controller.get();
        // no driver runs here, so the monitor service has no log packets
        service.setCallback(new NcpMonService(RuntimeEnvironment.getApplication(), null) {
            @Override
            public int readPackets(byte[] buf, int maxSize) {
                return 0;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Set by startWithManagementServer; cleared so that later tests use the default server
        // folder.
        System.clearProperty("ncp.rsu.server.dir");
        // stop() sets controller to null, so a test that already stopped the service is not
        // destroyed twice.
        if (controller != null)
            stop();
        if (host != null)
            host.close();
    }

    /** Destroys the service as Android does. */
    private void stop() {
        controller.destroy();
        controller = null;
    }

    /** The service's worker thread, running runUpdateLoop (once it has started). */
    private static Thread updateLoop() throws InterruptedException {
        // Up to 100 tries of 20 ms, about 2 s; null if no thread has entered runUpdateLoop by
        // then.
        for (int i = 0; i < 100; i++) {
            // The worker thread is found by a frame of its stack, since the test holds no
            // reference to it.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement frame : thread.getValue())
                    if (frame.getMethodName().equals("runUpdateLoop"))
                        return thread.getKey();
            Thread.sleep(20);
        }
        return null;
    }

    /** Ends the loop's 5-second sleep (and no other wait) early, as if its time had passed. */
    private static void wakeUp(Thread loop) {
        // The stack is only a snapshot; the thread may have moved on when it is interrupted.
        StackTraceElement[] stack = loop.getStackTrace();
        int i = 0;
        // Skips the frames of Thread's own methods, such as sleep, at the top of the stack.
        while (i < stack.length && stack[i].getClassName().equals(Thread.class.getName()))
            i++;
        // Interrupts only when a Thread method is called straight from runUpdateLoop, so a wait
        // deeper in the loop, such as for access data, is never interrupted.
        if (i > 0 && i < stack.length && stack[i].getMethodName().equals("runUpdateLoop"))
            loop.interrupt();
    }

    /** The management server's message box command ("2: " selects the default text), waiting on its own thread as the native client does. */
    private FutureTask<Boolean> raise(String type, String text) {
        return raise(type, "2: " + text, "-");
    }

    /** The command with its first text as given and the eight unused texts alike. */
    private FutureTask<Boolean> raise(String type, String str1, String unused) {
        // showMessageBox blocks until the box is answered, so it runs on its own thread while the
        // test presses the button.
        FutureTask<Boolean> box = new FutureTask<>(() -> service.showMessageBox(type, str1,
                unused, unused, unused, unused, unused, unused, unused, unused, 0, 0));
        new Thread(box).start();
        return box;
    }

    @Test
    public void missingLlsFileGivesFileDoesNotExist() throws Exception {
        startWithoutScreen();
        String filesDir = service.getFilesDir().getAbsolutePath();
        // The worker thread creates the native client; until then the check answers -1.
        int result = -1;
        // Up to 100 tries of 50 ms, about 5 s, while the check still answers -1.
        for (int i = 0; i < 100 && result == -1; i++) {
            Thread.sleep(50);
            result = service.checkLlsFile(filesDir + "/missing.lls", filesDir);
        }
        // -2: the file does not exist.
        assertEquals(-2, result);
        service.releaseLlsCheck();
    }

    /**
     * The main screen and the service, created as Android creates them: the service asks for the
     * phone state, the user allows it, and the main screen binds the service and attaches the
     * monitor service to it.
     */
    private ActivityController<MainScreen> startWithMainScreen(String phonebook) throws Exception {
        host = new TestHost(phonebook, null);
        // Denied first, so the main screen asks for the permission when it starts.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainScreen> main = host.start(MainScreen.class, null);
        controller = Robolectric.buildService(RwsrsuService.class).create();
        service = controller.get();
        Intent bind = new Intent("de.eldavik.vpn.rsu.rwsrsu").setPackage(host.app.getPackageName());
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(host.app, RwsrsuService.class), service.onBind(bind));
        TestHost.idle();

        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // Takes the permission dialog off the started-activity queue, so later reads of the queue
        // see only the app's own dialogs.
        shadowOf(main.get()).getNextStartedActivityForResult();   // the system's permission dialog
        // Granted before the callback, so the main screen's own permission check in it succeeds.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.idle();
        assertSame(service, main.get().rwsrsuService);
        return main;
    }

    /** The main screen's dialog showing the text, once the broadcast from the service's thread arrived. */
    private static AlertDialog box(String text) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; each idle() runs the broadcasts sent from the
        // service's thread.
        for (int i = 0; i < 500; i++) {
            TestHost.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The text selects the right box, since the latest dialog may still be the one
            // answered before; isShowing leaves out dismissed ones.
            if (dialog != null && dialog.isShowing() && text.equals(shadowOf(dialog).getMessage().toString()))
                return dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("no box showing " + text);
    }

    private static void press(AlertDialog box, int button) {
        box.getButton(button).performClick();
        TestHost.idle();
    }

    @Test
    public void boxesReachTheMainScreenAndItsButtonsAnswer() throws Exception {
        startWithMainScreen("[Office]\ngateway=vpn.example.com\n");

        FutureTask<Boolean> info = raise("1", "Configuration updated");
        AlertDialog infoBox = box("Configuration updated");
        // The service's thread is still waiting for the answer.
        assertFalse(info.isDone());
        press(infoBox, AlertDialog.BUTTON_POSITIVE);
        // OK on an information box gives true; OK on an error box and Cancel on a question give
        // false.
        assertTrue(info.get(5, TimeUnit.SECONDS));

        FutureTask<Boolean> error = raise("3", "Access denied");
        press(box("Access denied"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(error.get(5, TimeUnit.SECONDS));

        FutureTask<Boolean> question = raise("2", "Update now?");
        press(box("Update now?"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(question.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void boxesShowWithEmptyUnusedTextsAndAShortText() throws Exception {
        startWithMainScreen("[Office]\ngateway=vpn.example.com\n");

        FutureTask<Boolean> info = raise("1", "2: Configuration updated", "");
        press(box("Configuration updated"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(info.get(5, TimeUnit.SECONDS));

        // "2:" with nothing after it shows an empty message.
        FutureTask<Boolean> error = raise("3", "2:", "-");   // the option code without a text
        press(box(""), AlertDialog.BUTTON_POSITIVE);
        assertFalse(error.get(5, TimeUnit.SECONDS));
    }

    /** The next dialog the main screen starts, while the update loop runs. */
    private static ShadowActivity.IntentForResult nextDialog(MainScreen main, Thread loop) throws InterruptedException {
        // Up to 300 rounds of 50 ms, each waking the loop so that it does not sit out its sleep.
        for (int i = 0; i < 300; i++) {
            wakeUp(loop);
            Thread.sleep(50);
            TestHost.idle();
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null) {
                while (shadowOf(main).getNextStartedActivityForResult() != null)
                    ;   // Robolectric hands a broadcast to a receiver once per registration
                return next;
            }
        }
        return null;
    }

    /** The user enters the access data in RsuPasswordDlg and presses OK. */
    private void logOn(ActivityController<MainScreen> main, ShadowActivity.IntentForResult request,
            String userId, String password) {
        assertEquals(RsuPasswordDlg.class.getName(), request.intent.getComponent().getClassName());
        RsuPasswordDlg dlg = host.start(RsuPasswordDlg.class, request.intent).get();
        ((EditText) dlg.findViewById(R.id.rsuPasswdEditUserId)).setText(userId);
        ((EditText) dlg.findViewById(R.id.rsuPasswdEditAuth)).setText(password);
        dlg.findViewById(R.id.rsuPasswdBtnOk).performClick();
        // The result reaches the main screen while it is paused, then it resumes, as Android
        // delivers results.
        main.pause();
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(dlg).getResultIntent());
        main.resume();
    }

    /**
     * The management server 127.0.0.1 asking for alice's access data and offering a configuration
     * package, and the main screen with a profile whose management server it is.
     */
    private ActivityController<MainScreen> startWithManagementServer() throws Exception {
        // The folder's name is the server's address; server.conf holds the access data it accepts.
        File server = tmp.newFolder("servers", "127.0.0.1");
        Files.write(new File(server, "server.conf").toPath(), "UserId=alice\nPassword=secret\n".getBytes(StandardCharsets.UTF_8));
        // The configuration package; its profile "Managed" is what later appears in the spinner.
        Files.write(new File(tmp.newFolder("servers", "127.0.0.1", "RWSCFG"), "ncpphone.cnf").toPath(),
                "[Managed]\ngateway=managed.example.com\n".getBytes(StandardCharsets.UTF_8));
        // The parent folder, "servers", holds one folder for each server address.
        System.setProperty("ncp.rsu.server.dir", server.getParent());
        return startWithMainScreen("[Office]\ngateway=vpn.example.com\nsemAddr1=2130706433\n");   // 127.0.0.1
    }

    /** The main screen's profiles once the server's configuration package reached them. */
    private static Spinner profilesAfterUpdate(MainScreen main, Thread loop) throws InterruptedException {
        Spinner profiles = main.findViewById(R.id.spnProfile);
        // Up to 300 rounds of 50 ms, ending early once the package's profile is in the spinner.
        for (int i = 0; i < 300 && profiles.getCount() < 2; i++) {
            wakeUp(loop);
            Thread.sleep(50);
            TestHost.idle();
        }
        return profiles;
    }

    @Test
    public void updateLoopLogsOnWhileConnectedAndStops() throws Exception {
        ActivityController<MainScreen> main = startWithManagementServer();
        Thread loop = updateLoop();

        // not connected: the loop leaves the server alone
        for (int i = 0; i < 3; i++) {
            wakeUp(loop);
            Thread.sleep(50);
        }
        TestHost.idle();
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());

        // connected: the update logs on with the access data the user enters, a wrong one first
        TestHost.switchOn(main);
        // Three ticks let the connection come up, which the loop waits for.
        TestHost.tick(3);
        logOn(main, nextDialog(main.get(), loop), "alice", "wrong");
        press(box("The logon at the Management Server has failed !\nDo you want to enter the access data once more ?"),
                AlertDialog.BUTTON_POSITIVE);
        logOn(main, nextDialog(main.get(), loop), "alice", "secret");

        Spinner profiles = profilesAfterUpdate(main.get(), loop);
        assertEquals(2, profiles.getCount());
        // The package's profile comes first, before "Office".
        assertEquals("Managed", profiles.getItemAtPosition(0));

        stop();
        // Checked straight after destroy, so destroy waits for the worker thread to end.
        assertFalse(loop.isAlive());
    }

    @Test
    public void nonInteractiveUpdateLogsOnWithTheStoredAccessData() throws Exception {
        File conf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rsudata/rsuclient.conf");
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), "[RWSRSU]\nRsuInteractive=0\nRsuLogonUserId=alice\nRsuLogonPw=secret\n"
                .getBytes(StandardCharsets.UTF_8));
        ActivityController<MainScreen> main = startWithManagementServer();
        Thread loop = updateLoop();

        TestHost.switchOn(main);
        TestHost.tick(3);
        assertEquals(2, profilesAfterUpdate(main.get(), loop).getCount());
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());   // RsuPasswordDlg never asked
    }

    @Test
    public void destroyEndsTheUpdateWaitingForAccessData() throws Exception {
        ActivityController<MainScreen> main = startWithManagementServer();
        Thread loop = updateLoop();
        TestHost.switchOn(main);
        TestHost.tick(3);
        assertNotNull(nextDialog(main.get(), loop));   // RsuPasswordDlg, which the user leaves open

        // should the destroy wait for the answer, the user gives it after 10 seconds
        AtomicBoolean answered = new AtomicBoolean();
        // Answers only after 10 s; if destroy waited for the answer, answered would be set before
        // stop() returns.
        Thread user = new Thread(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                return;
            }
            answered.set(true);
            service.answerCredentials(false, "", "");
        });
        user.start();
        stop();
        // Ends the user's sleep so that join returns at once.
        user.interrupt();
        user.join();
        assertFalse(answered.get());
        assertFalse(loop.isAlive());
    }

    @Test
    public void aTerminatedConnectionIsCheckedAgainOnce() throws Exception {
        ActivityController<MainScreen> main = startWithManagementServer();
        Files.write(new File(tmp.getRoot(), "servers/127.0.0.1/server.conf").toPath(),
                "DebugLevel=20\n".getBytes(StandardCharsets.UTF_8));   // no logon; the package loop is logged
        // the server terminates the first five connections when the client asks for a package
        AtomicInteger terminated = new AtomicInteger();
        AtomicReference<String> result = new AtomicReference<>();
        Handler server = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Counts every package request; only the first five connections are terminated.
                if (record.getMessage().startsWith("work package from list") && terminated.incrementAndGet() <= 5)
                    new rsuclient(null).rsuclientExit();
                else if (record.getMessage().contains("--> next update"))
                    result.compareAndSet(null, record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The "rwsrsu" logger carries the server's messages; the handler is removed in finally so
        // other tests do not see it.
        Logger.getLogger("rwsrsu").addHandler(server);
        try {
            Thread loop = updateLoop();
            TestHost.switchOn(main);
            TestHost.tick(3);
            for (int i = 0; i < 300 && result.get() == null; i++) {
                wakeUp(loop);
                Thread.sleep(50);
                TestHost.idle();
            }
            assertEquals("update failed (VPN) --> next update in 15 sec", result.get());
            // Two terminations, not five: a terminated connection is checked once more, and after
            // the second the update fails and waits 15 s.
            assertEquals(2, terminated.get());
        } finally {
            Logger.getLogger("rwsrsu").removeHandler(server);
        }
    }
}
