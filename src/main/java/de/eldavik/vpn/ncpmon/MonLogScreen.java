/*
 * Shows the last 100 lines of the current log file and rereads it every second while auto-refresh
 * is on. loadLogTail reads the file backwards from its end, fills the text view and scrolls to the
 * bottom. It then arms a one-shot Timer whose task posts refreshTask to refreshHandler, and that
 * task calls loadLogTail again, so loads run on the UI thread one at a time. onResume starts this
 * chain, onPause cancels the timer, and the menu's start/stop item flips autoRefresh through
 * toggleLogging.
 */
package de.eldavik.vpn.ncpmon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.VpnUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

public class MonLogScreen extends ConnActivity
{
    private TextView logView = null;
    private ScrollView logScroll = null;
    private MenuItem startStopItem = null;

    /**
     * Controls rescheduling: loadLogTail arms the next timer only while this is true, so clearing
     * it ends the chain after at most one more load.
     */
    private boolean autoRefresh = true;
    private Timer refreshTimer = null;

    /**
     * Created with the activity, so it posts to the main looper; the timer task runs on the
     * Timer's own thread and must hand the load back through this handler because loadLogTail
     * touches views.
     */
    final Handler refreshHandler = new Handler();
    final Runnable refreshTask = new Runnable()
    {
        public void run()  {
            loadLogTail();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log);

        logView = (TextView) findViewById(R.id.logBody);
        logScroll = (ScrollView) findViewById(R.id.logScrollView);
    }

    @Override
    public void onDestroy() {
        setStartLabel();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        autoRefresh = true;
        // The title reads Stop while refreshing; if the menu has not been created yet the item is
        // null and the setter skips it.
        setStopLabel();
        loadLogTail();
    }

    @Override
    protected void onPause()  {
        autoRefresh = false;
        // Cancels a pending tick; without this a load would still fire after the activity is
        // paused.
        if (refreshTimer != null)
            refreshTimer.cancel();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.log_options, menu);

        // Kept so the start/stop title can be changed later; until this runs the field is null and
        // both label setters do nothing.
        startStopItem = menu.findItem(R.id.logMenuStartStop);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.logMenuShowType:
                Intent intent = new Intent(MonLogScreen.this, TraceScreen.class);
                startActivity(intent);
                return true;
            case R.id.logMenuStartStop:
                toggleLogging();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /* Start/Stop the Logging */
    private void toggleLogging()
    {
        // Both label setters always return true, so ret is always true and autoRefresh always
        // flips. Stopping leaves the pending timer armed; its one remaining load sees autoRefresh
        // false and schedules nothing further. Starting reloads at once to restart the chain.
        boolean ret = false;
        if (autoRefresh)
            ret = setStartLabel();
        else
            ret = setStopLabel();
        if (ret)
            autoRefresh = !autoRefresh;
        if (autoRefresh)
            loadLogTail();
    }

    private boolean setStopLabel()  {
        if (startStopItem != null) {
            startStopItem.setTitle(R.string.logTxtStop);
        }
        return true;
    }

    private boolean setStartLabel()
    {
        if (startStopItem != null) {
            startStopItem.setTitle(R.string.logTxtStart);
        }
        return true;
    }

    private void loadLogTail()
    {
        int maxLines = 100;
        StringBuilder log=new StringBuilder();
        String fileName = VpnUtils.currentLogFileName();
        File logFile = new File(VpnUtils.logDir + "/" + fileName);;
        try (RandomAccessFile reader = new RandomAccessFile(logFile, "r")) {
            // For an empty file pos is -1, and seeking to a negative offset throws IOException, so
            // the view is emptied, as it is for a log file not yet created.
            long pos = logFile.length() - 1;
            reader.seek(pos);
            int nrLines = 0;
            // Walks back one byte at a time, casting each to a char, so the text is built in
            // reverse and counted by newlines. Example: a file "a\nb\n" of length 4 reads '\n',
            // 'b', '\n', 'a', counts 2 newlines, reaches pos -1 and reverses to "a\nb\n". A
            // trailing newline counts toward the 100, and the 100th newline found is kept at the
            // front of the result.
            while (pos >= 0)  {
                reader.seek(pos);
                int c = reader.read();
                char ch = (char)c;
                log.append(ch);
                if (ch == '\n') {
                    nrLines++;
                    if (nrLines == maxLines)
                        break;
                }
                pos--;
            }
            log = log.reverse();
        } catch (IOException e) {
            Log.e("NcpMon MonLogScreen", "Read Log file failed");
            e.printStackTrace();
            // A missing or unreadable file shows an empty view rather than partial text.
            log.setLength(0);
        }

        logView.setText("");
        logView.append(log.toString());
        // Posted so the scroll runs after the new text has been laid out.
        logScroll.post(new Runnable() {
            @Override
            public void run() {
                logScroll.fullScroll(View.FOCUS_DOWN);
            }
        });

        if (autoRefresh)  {
            // A new one-shot timer per load, replacing the one still pending so that only one
            // chain runs. The chain goes on only because each load schedules the next one.
            if (refreshTimer != null)
                refreshTimer.cancel();
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask()
            {
                public void run() {
                    refreshHandler.post(refreshTask);
                }
            }, 1000);
        }
    }
}
