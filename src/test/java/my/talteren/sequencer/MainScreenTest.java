/*
 * Drives MainScreen under Robolectric. The first test checks the full-screen window, the machine
 * buttons and their labels, and counts interstitial ad closes across a pause and resume. The
 * second clicks a machine and checks the Activity it starts and the static selectedId it leaves
 * set.
 */
package my.talteren.sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    // One button per machine, odd ids left and even ids right; an ad is shown on each resume
    @Test
    public void startShowsMachinesAndAnAdOnEachResume() {
        ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class).setup();
        MainScreen screen = controller.get();

        // The window flags are a bit set, so the fullscreen bit is tested on its own.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        LinearLayout left = screen.findViewById(R.id.left_column);
        LinearLayout right = screen.findViewById(R.id.right_column);
        assertEquals(1, left.getChildCount());
        assertEquals(1, right.getChildCount());
        assertEquals(1, left.getChildAt(0).getId());
        // The labels are TextViews at 100 + the machine id.
        assertEquals("Drum kit", ((TextView) screen.findViewById(101)).getText().toString());
        assertEquals("Percussion", ((TextView) screen.findViewById(102)).getText().toString());

        // A one-element array, because the anonymous listener can only capture an effectively
        // final local.
        final int[] closed = {0};
        // The listener is set after setup, so only the ad from the next resume is counted.
        screen.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0]++;
            }
        });
        controller.pause().resume();
        // Exactly one close means one ad for the one resume.
        assertEquals(1, closed[0]);
    }

    // Tapping a machine opens the grid for it
    @Test
    public void tappingAMachineOpensTheSequencerForIt() {
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();

        screen.findViewById(2).performClick();

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Sequencer.class.getName(), started.getComponent().getClassName());
        // selectedId is static and stays set after the test, so tests that depend on it set it
        // themselves.
        assertEquals(2, MainScreen.selectedId);
    }
}
