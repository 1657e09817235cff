/*
 * Builds the configuration screen without a TestHost, lets pending main-thread work run, then
 * clicks its list entry at position 1 and checks which activity was started.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The configuration screen's second entry opens the profile list. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationPrefScreenTest {

    @Test
    public void opensProfileList() {
        ConfigurationPrefScreen screen = Robolectric.buildActivity(ConfigurationPrefScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        // performItemClick needs the row's view, position and id; the view is made by the adapter
        // rather than taken from the laid-out list.
        list.performItemClick(adapter.getView(1, null, list), 1, adapter.getItemId(1));

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileListPrefScreen.class.getName(), started.getComponent().getClassName());
    }
}
