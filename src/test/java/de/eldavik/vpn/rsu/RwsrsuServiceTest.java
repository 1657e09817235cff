package de.eldavik.vpn.rsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import de.eldavik.vpn.service.NcpMonService;

/**
 * The RSU message boxes reach the main screen's broadcasts through the monitor service and the
 * answers reach the waiting RSU service; a licence server file is checked with its result code.
 */
@RunWith(RobolectricTestRunner.class)
public class RwsrsuServiceTest {

    private static final String ACTION = "de.eldavik.vpn.monservice.custom.intent.action.";
    private static final String EXTRA = "de.eldavik.vpn.monservice.custom.intent.extra.";

    private ServiceController<RwsrsuService> controller;
    private RwsrsuService service;
    private final LinkedBlockingQueue<Intent> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION + "MSGBOXINFOOK");
        filter.addAction(ACTION + "MSGBOXINFOOKERROR");
        filter.addAction(ACTION + "MSGBOXQUESTIONYESNO");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        controller = Robolectric.buildService(RwsrsuService.class).create();
        service = controller.get();
        // The monitor service as ConMainScreen attaches it; no driver runs here, so it has no log packets.
        service.setCallback(new NcpMonService(context, null) {
            @Override
            public int readPackets(byte[] buf, int maxSize) {
                return 0;
            }
        });
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** The management server's message box command ("2: " selects the default text), waiting on its own thread as the native client does. */
    private FutureTask<Boolean> raise(String type, String text) {
        FutureTask<Boolean> box = new FutureTask<>(() -> service.showMessageBox(type, "2: " + text,
                "-", "-", "-", "-", "-", "-", "-", "-", 0, 0));
        new Thread(box).start();
        return box;
    }

    /** The box the main screen is asked to show: its action and text. */
    private String shown() throws InterruptedException {
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Intent intent = received.poll();
        return intent.getAction().substring(ACTION.length()) + ":" + intent.getStringExtra(EXTRA + "TEXTTEXT");
    }

    @Test
    public void infoAndErrorBoxesWaitForTheirOk() throws Exception {
        FutureTask<Boolean> info = raise("1", "Configuration updated");
        assertEquals("MSGBOXINFOOK:Configuration updated", shown());
        assertFalse(info.isDone());
        service.answerQuestion(1);
        assertTrue(info.get(5, TimeUnit.SECONDS));

        FutureTask<Boolean> error = raise("3", "Access denied");
        assertEquals("MSGBOXINFOOKERROR:Access denied", shown());
        assertFalse(error.isDone());
        service.answerQuestionTwo(1);
        assertFalse(error.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void yesNoBoxReturnsTheAnswer() throws Exception {
        FutureTask<Boolean> yes = raise("2", "Update now?");
        assertEquals("MSGBOXQUESTIONYESNO:Update now?", shown());
        service.answerQuestionThree(0);
        assertTrue(yes.get(5, TimeUnit.SECONDS));

        FutureTask<Boolean> no = raise("2", "Update now?");
        assertEquals("MSGBOXQUESTIONYESNO:Update now?", shown());
        service.answerQuestionThree(1);
        assertFalse(no.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void missingLlsFileGivesFileDoesNotExist() throws Exception {
        String filesDir = service.getFilesDir().getAbsolutePath();
        // The worker thread creates the native client; until then the check answers -1.
        int result = -1;
        for (int i = 0; i < 100 && result == -1; i++) {
            Thread.sleep(50);
            result = service.checkLlsFile(filesDir + "/missing.lls", filesDir);
        }
        assertEquals(-2, result);
        service.releaseLlsCheck();
    }
}
