/*
 * Drives AnimationRenderer directly through its stateIndex, aboveText and belowText fields and
 * compares whole bitmaps from nextFrame: staying in one state must repeat the same frame, while
 * changing the state or adding either error text must change it.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The status picture tells connected from connected and shows the error texts. */
@RunWith(RobolectricTestRunner.class)
public class AnimationRendererTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void statesAndErrorTexts() {
        AnimationRenderer renderer = new AnimationRenderer(ctx);
        // Two consecutive frames at state index 2 must match pixel for pixel; the first one is
        // kept as the reference for the later comparisons.
        renderer.stateIndex = 2;
        Bitmap connected = renderer.nextFrame();
        assertTrue(connected.sameAs(renderer.nextFrame()));
        renderer.stateIndex = 0;
        assertFalse(connected.sameAs(renderer.nextFrame()));

        renderer.stateIndex = 2;
        renderer.aboveText = NetErrorMessages.getAboveErrorText(ctx, 4001);
        Bitmap withAbove = renderer.nextFrame();
        assertFalse(connected.sameAs(withAbove));
        renderer.belowText = NetErrorMessages.getBelowErrorText(ctx, 4001);
        assertFalse(withAbove.sameAs(renderer.nextFrame()));
    }
}
