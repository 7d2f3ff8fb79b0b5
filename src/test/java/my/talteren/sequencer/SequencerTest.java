/*
 * Runs the Sequencer screen under Robolectric and checks it through its views, its public fields
 * and the shadowed SoundPool. Each test opens a fresh Sequencer for a machine chosen by setting
 * MainScreen.selectedId first. It then acts as a user would: tapping and swiping grid buttons,
 * clicking buttons found by their text, holding tempo buttons and answering dialogs. Rows in every
 * per-instrument layout run in reverse order, so the helpers count instrument 0 from the last
 * child.
 */
package my.talteren.sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledFuture;

import my.talteren.sequencer.Buttons.SaveLoadDialogActivity;

@RunWith(RobolectricTestRunner.class)
public class SequencerTest {

    @Test
    public void opensStoppedWithARowPerInstrumentOfTheChosenMachine() {
        // Machine 2 has three instruments; the names run backwards, so child 2 is instrument 0 and
        // child 0 is the last instrument.
        Sequencer s = open(2);

        LinearLayout names = s.findViewById(R.id.row_names);
        assertEquals(3, names.getChildCount());
        assertEquals("Tom", ((TextView) names.getChildAt(2)).getText().toString());
        assertEquals("Shaker", ((TextView) names.getChildAt(0)).getText().toString());
        for (int id : new int[] {R.id.loudness, R.id.mute, R.id.solo}) {
            assertEquals(3, ((LinearLayout) s.findViewById(id)).getChildCount());
        }
        LinearLayout grid = s.findViewById(R.id.sequencer);
        // A fresh sequence has one bar of 16 columns, each a column of three buttons.
        assertEquals(16, grid.getChildCount());
        assertEquals(3, ((LinearLayout) grid.getChildAt(15)).getChildCount());
        assertEquals("120", text(s, R.id.tempo));
        assertEquals("1", text(s, R.id.bars));
        assertEquals(1, ((LinearLayout) s.findViewById(R.id.bar_indicator)).getChildCount());
        assertStopped(s);
    }

    @Test
    public void tappingAnInstrumentsNamePlaysItsSound() {
        Sequencer s = open(1);
        LinearLayout names = s.findViewById(R.id.row_names);

        // The last name is instrument 0, whose sound on machine 1 is the kick.
        names.getChildAt(names.getChildCount() - 1).performClick();

        assertTrue(sounds(s).wasResourcePlayed(R.raw.kick));
        assertFalse(sounds(s).wasResourcePlayed(R.raw.snare));
    }

    @Test
    public void tappingGridButtonsTogglesNotesInTheBarShown() {
        Sequencer s = open(1);
        View button = gridButton(s, 3, 1);

        // Down and up at the same x is a tap, so column 3 of bar 1 flips to 1 for instrument 1 and
        // its button shows the active drawable.
        touch(button, 10, 10);
        assertEquals(1, s.sequence.steps.get(3)[1]);
        assertEquals(R.drawable.button_active, resourceOf(button.getBackground()));
        touch(button, 10, 10);
        assertEquals(0, s.sequence.steps.get(3)[1]);
        assertEquals(R.drawable.button_inactive, resourceOf(button.getBackground()));

        // Adding a bar shows the new bar, so the column-0 tap below lands on step 16, the first
        // step of bar 2.
        clickText(s, s.getString(R.string.add_bar));
        touch(gridButton(s, 0, 0), 10, 10);
        assertEquals(1, s.sequence.steps.get(16)[0]);
        assertEquals(0, s.sequence.steps.get(0)[0]);
    }

    @Test
    public void swipingMovesBetweenBarsRoundAndNotWhilePlaying() {
        Sequencer s = open(1);
        clickText(s, s.getString(R.string.add_bar));
        clickText(s, s.getString(R.string.add_bar));
        // Each added bar is shown at once, so after two adds bar 3 is shown.
        assertEquals(3, s.barIndex);

        // Down at 300 and up at 10 is a leftward swipe of 290 pixels, so the next bar comes in,
        // wrapping from 3 to 1.
        touch(gridButton(s, 5, 0), 300, 10);
        assertEquals(1, s.barIndex);
        // A rightward swipe goes back, wrapping from 1 to 3, and then to 2.
        touch(gridButton(s, 5, 0), 10, 300);
        assertEquals(3, s.barIndex);
        touch(gridButton(s, 5, 0), 10, 300);
        assertEquals(2, s.barIndex);
        // Swipes toggle nothing: column 5 is step 5, 21 and 37 in bars 1 to 3.
        assertEquals(0, s.sequence.steps.get(5)[0] + s.sequence.steps.get(21)[0] + s.sequence.steps.get(37)[0]);

        // While playing, both swipes leave barIndex where it is.
        s.playing = true;
        touch(gridButton(s, 5, 0), 300, 10);
        assertEquals(2, s.barIndex);
        touch(gridButton(s, 5, 0), 10, 300);
        assertEquals(2, s.barIndex);
    }

    @Test
    public void addAndRemoveBarsWithinOneToThirtyTwo() {
        Sequencer s = open(1);
        LinearLayout indicator = s.findViewById(R.id.bar_indicator);

        // Forty adds stop at 32 bars, and the indicator keeps one cell per bar.
        for (int i = 0; i < 40; i++) {
            clickText(s, s.getString(R.string.add_bar));
        }
        assertEquals(32, s.sequence.totalBars);
        assertEquals("32", text(s, R.id.bars));
        assertEquals(32, indicator.getChildCount());
        // Only one hint toast is shown across all the adds.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(s.getString(R.string.swipe_between_bars), ShadowToast.getTextOfLatestToast());

        // Forty removals stop at one bar.
        for (int i = 0; i < 40; i++) {
            clickText(s, s.getString(R.string.remove_bar));
        }
        assertEquals(1, s.sequence.totalBars);
        assertEquals("1", text(s, R.id.bars));
        assertEquals(1, indicator.getChildCount());
    }

    @Test
    public void playSoundsActiveStepsOverAllBarsUntilStopped() throws Exception {
        Sequencer s = open(1);
        clickText(s, s.getString(R.string.add_bar));
        // 300 is the highest tempo allowed, so the loop comes round quickly.
        s.sequence.tempo = 300;
        s.sequence.steps.get(s.sequence.getStepIndex(0, 1))[0] = 1;
        // A kick at the start of bar 1 and a snare in the middle of bar 2.
        s.sequence.steps.get(s.sequence.getStepIndex(8, 2))[1] = 1;

        s.findViewById(R.id.play).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.bar_controls).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.current_bar_beat).getVisibility());
        // Playback runs on a scheduled task, so the test waits in real time, up to 10 seconds,
        // until the kick has played twice, meaning the loop has wrapped round.
        long end = SystemClock.uptimeMillis() + 10000;
        while (sounds(s).getResourcePlaybacks(R.raw.kick).size() < 2 && SystemClock.uptimeMillis() < end) {
            Thread.sleep(20);
        }
        // Runs what is queued on the main looper so the views show the playback state.
        shadowOf(Looper.getMainLooper()).idle();
        // The position shows as bar.beat, bar 1 or 2 and beat 1 to 4.
        assertTrue(text(s, R.id.current_bar_beat).matches("[12]\\.[1-4]"));
        // The playing column is marked with the cyan border background.
        assertTrue(hasColumn(s, R.drawable.cyanbuttonborder));
        s.findViewById(R.id.play).performClick();

        // Stopping right after the second kick leaves exactly one snare between the two kicks.
        assertEquals(2, sounds(s).getResourcePlaybacks(R.raw.kick).size());
        assertEquals(1, sounds(s).getResourcePlaybacks(R.raw.snare).size());
        // An instrument at volume 1 plays at the Sequencer's volume, unscaled.
        assertEquals(s.volume, sounds(s).getResourcePlaybacks(R.raw.kick).get(0).leftVolume, 0.001f);
        assertStopped(s);
        assertFalse(hasColumn(s, R.drawable.cyanbuttonborder));
    }

    @Test
    public void holdingTempoButtonsChangesTempoWithinLimits() throws Exception {
        Sequencer s = open(1);
        View up = s.findViewById(R.id.tempo_up);

        // Holding raises the tempo, and the label follows it.
        hold(up);
        assertTrue(s.sequence.tempo > 120);
        assertEquals(Integer.toString(s.sequence.tempo), text(s, R.id.tempo));

        // 300 is the upper limit and 1 the lower; holding past either changes nothing.
        s.sequence.tempo = 300;
        hold(up);
        assertEquals(300, s.sequence.tempo);
        s.sequence.tempo = 1;
        hold(s.findViewById(R.id.tempo_down));
        assertEquals(1, s.sequence.tempo);

        s.sequence.tempo = 120;
        // Changing the tempo while playing must replace the scheduled task with a new one whose
        // period is under 125 ms once the tempo is above 120.
        s.findViewById(R.id.play).performClick();
        ScheduledFuture before = s.playTask;
        hold(up);
        assertNotSame(before, s.playTask);
        assertTrue(s.beatPeriodMs < 125);
        s.findViewById(R.id.play).performClick();
    }

    @Test
    public void muteAndSoloSwitchIconsAndWhatPlays() {
        Sequencer s = open(1);
        // Both instruments have a note in step 0.
        s.sequence.steps.get(0)[0] = 1;
        s.sequence.steps.get(0)[1] = 1;
        ImageButton mute = rowButton(s, R.id.mute, 0);
        ImageButton solo = rowButton(s, R.id.solo, 0);

        mute.performClick();
        assertEquals(R.drawable.ic_m_button_pressed, resourceOf(mute.getDrawable()));
        // playCurrentColumn sounds the column at the current beat, here step 0, leaving out the
        // muted kick.
        s.playCurrentColumn();
        assertFalse(sounds(s).wasResourcePlayed(R.raw.kick));
        assertTrue(sounds(s).wasResourcePlayed(R.raw.snare));

        // Solo wins over mute: the muted but soloed kick plays and the snare does not.
        solo.performClick();
        assertEquals(R.drawable.ic_s_button_pressed, resourceOf(solo.getDrawable()));
        // clearPlayed empties the shadow's record, so each check sees only the next call.
        sounds(s).clearPlayed();
        s.playCurrentColumn();
        assertTrue(sounds(s).wasResourcePlayed(R.raw.kick));
        assertFalse(sounds(s).wasResourcePlayed(R.raw.snare));

        // Clearing solo and mute brings back both sounds and the plain icons.
        solo.performClick();
        mute.performClick();
        assertEquals(R.drawable.ic_s_button, resourceOf(solo.getDrawable()));
        assertEquals(R.drawable.ic_m_button, resourceOf(mute.getDrawable()));
        sounds(s).clearPlayed();
        s.playCurrentColumn();
        assertTrue(sounds(s).wasResourcePlayed(R.raw.kick));
        assertTrue(sounds(s).wasResourcePlayed(R.raw.snare));
    }

    @Test
    public void volumeSetInTheDialogScalesTheInstrument() {
        Sequencer s = open(1);
        s.sequence.steps.get(0)[0] = 1;

        // 25 percent on instrument 0, the kick.
        setVolume(s, 0, 25);
        assertEquals("Kick", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        s.playCurrentColumn();

        // The played volume is the Sequencer's volume times the instrument's volume.
        assertEquals(s.volume * 0.25f, sounds(s).getResourcePlaybacks(R.raw.kick).get(0).leftVolume, 0.001f);
    }

    @Test
    public void resetClearsTheSequenceOnlyWhenConfirmed() {
        Sequencer s = open(1);
        // Sets step 2 for instrument 1 in bar 1.
        touch(gridButton(s, 2, 1), 10, 10);
        clickText(s, s.getString(R.string.add_bar));
        rowButton(s, R.id.mute, 0).performClick();
        rowButton(s, R.id.solo, 1).performClick();
        s.sequence.tempo = 150;

        clickText(s, s.getString(R.string.reset));
        // Cancelling keeps the bars and the note.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, s.sequence.totalBars);
        assertEquals(1, s.sequence.steps.get(2)[1]);

        clickText(s, s.getString(R.string.reset));
        // Confirming returns tempo, bar count, notes, mute, solo, icons and indicator to those of
        // a fresh sequence.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, s.sequence.totalBars);
        assertEquals(0, s.sequence.steps.get(2)[1]);
        assertEquals(R.drawable.button_inactive, resourceOf(gridButton(s, 2, 1).getBackground()));
        assertEquals("120", text(s, R.id.tempo));
        assertEquals("1", text(s, R.id.bars));
        assertFalse(s.sequence.muted[0]);
        assertEquals(-1, s.sequence.soloIndex);
        assertEquals(R.drawable.ic_m_button, resourceOf(rowButton(s, R.id.mute, 0).getDrawable()));
        assertEquals(R.drawable.ic_s_button, resourceOf(rowButton(s, R.id.solo, 1).getDrawable()));
        assertEquals(1, ((LinearLayout) s.findViewById(R.id.bar_indicator)).getChildCount());
    }

    @Test
    public void saveStoresUnderANameAndRefusesAnEmptyOne() {
        Sequencer s = open(1);

        // A blank name shows the name_needed toast, and the screen stays open with nothing stored.
        SaveLoadDialogActivity empty = openStorage(s);
        clickText(empty, empty.getString(R.string.save));
        assertEquals(empty.getString(R.string.name_needed), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        assertTrue(saved(s, 1).getAll().isEmpty());

        SaveLoadDialogActivity dialog = openStorage(s);
        ((EditText) dialog.findViewById(R.id.name)).setText("Groove");
        clickText(dialog, dialog.getString(R.string.save));
        // Result code 2 with the name marks the save.
        assertEquals(2, shadowOf(dialog).getResultCode());
        assertEquals("Groove", shadowOf(dialog).getResultIntent().getStringExtra("name"));
        assertTrue(saved(s, 1).contains("Groove"));
        // Stored only in machine 1's file.
        assertTrue(saved(s, 2).getAll().isEmpty());
    }

    @Test
    public void loadBringsBackASavedSequenceStoppedAtBarOne() {
        Sequencer s = open(1);
        clickText(s, s.getString(R.string.add_bar));
        // After add_bar, bar 2 is shown, so this sets column 4 of bar 2 for instrument 2.
        touch(gridButton(s, 4, 2), 10, 10);
        s.sequence.tempo = 140;
        setVolume(s, 1, 30);
        // The extras come from the Sequencer's Intent, so this saves tempo 140, volume 0.3 for
        // instrument 1 and both bars.
        SaveLoadDialogActivity save = openStorage(s);
        ((EditText) save.findViewById(R.id.name)).setText("Groove");
        clickText(save, save.getString(R.string.save));

        // A new Sequencer on the same machine starts blank.
        Sequencer fresh = open(1);
        SaveLoadDialogActivity load = openStorage(fresh);
        ListView list = load.findViewById(R.id.saved);
        // The ListView has no item views until populateItems; item 0 is the only saved name.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(1, shadowOf(load).getResultCode());
        // The result goes back to the Sequencer by hand, paired with the Intent it started for a
        // result.
        shadowOf(fresh).receiveResult(shadowOf(fresh).getNextStartedActivityForResult().intent,
                1, shadowOf(load).getResultIntent());

        assertEquals(2, fresh.sequence.totalBars);
        assertEquals(1, fresh.sequence.steps.get(fresh.sequence.getStepIndex(4, 2))[2]);
        assertEquals(0.3f, fresh.sequence.volumes[1], 0.001f);
        assertEquals("140", text(fresh, R.id.tempo));
        assertEquals("2", text(fresh, R.id.bars));
        assertEquals("Groove", fresh.sequence.name);
        // A loaded sequence opens stopped, on bar 1.
        assertEquals(1, fresh.barIndex);
        assertEquals(2, ((LinearLayout) fresh.findViewById(R.id.bar_indicator)).getChildCount());
        assertStopped(fresh);
    }

    /**
     * selectedId is set before the Sequencer is built; it is static and carries over between
     * tests.
     */
    private static Sequencer open(int machine) {
        MainScreen.selectedId = machine;
        return Robolectric.buildActivity(Sequencer.class).setup().get();
    }

    /**
     * The stopped state: not playing, beat 0, bar controls shown, beat display hidden and the play
     * icon on the button.
     */
    private static void assertStopped(Sequencer s) {
        assertFalse(s.playing);
        assertEquals(0, s.beatIndex);
        assertEquals(View.VISIBLE, s.findViewById(R.id.bar_controls).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.current_bar_beat).getVisibility());
        assertEquals(R.drawable.ic_action_play, resourceOf(((ImageButton) s.findViewById(R.id.play)).getDrawable()));
    }

    /**
     * soundPool is private, so reflection reaches it; the shadow records each play with its
     * resource and volume.
     */
    private static ShadowSoundPool sounds(Sequencer s) {
        try {
            Field pool = Sequencer.class.getDeclaredField("soundPool");
            pool.setAccessible(true);
            return shadowOf((SoundPool) pool.get(s));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The shadow records which resource a drawable was made from, so backgrounds and icons compare
     * as resource ids.
     */
    private static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // The grid button of a column and instrument row
    private static View gridButton(Sequencer s, int column, int row) {
        // Same reverse order as NoteTouchListener: row 0 is the last child.
        LinearLayout c = (LinearLayout) ((LinearLayout) s.findViewById(R.id.sequencer)).getChildAt(column);
        return c.getChildAt(c.getChildCount() - 1 - row);
    }

    // The volume, mute or solo button of an instrument
    private static ImageButton rowButton(Sequencer s, int layout, int instrument) {
        LinearLayout buttons = s.findViewById(layout);
        return (ImageButton) buttons.getChildAt(buttons.getChildCount() - 1 - instrument);
    }

    /**
     * True when any grid column has this background, which is how the playing column is spotted.
     */
    private static boolean hasColumn(Sequencer s, int background) {
        LinearLayout grid = s.findViewById(R.id.sequencer);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (resourceOf(grid.getChildAt(i).getBackground()) == background) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both events sit at y 10, so dy is 0 and only the x distance decides between tap and swipe;
     * dispatchTouchEvent delivers them to the button's touch listener.
     */
    private static void touch(View v, float downX, float upX) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, upX, 10, 0));
    }

    // Press a tempo button for about three repeats, release it and let its repeats end
    private static void hold(View button) throws InterruptedException {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(350);
        // Runs the repeats queued on the main looper while the button was held.
        shadowOf(Looper.getMainLooper()).idle();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Thread.sleep(200);
        // Runs the looper again after the release, so a repeat already queued is done before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setVolume(Sequencer s, int instrument, int percent) {
        // Opens the volume dialog; setProgress fires its listener, which writes percent / 100 into
        // the volumes.
        rowButton(s, R.id.loudness, instrument).performClick();
        ((SeekBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setProgress(percent);
    }

    private static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // idle runs anything the click queued before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SaveLoadDialogActivity openStorage(Sequencer s) {
        clickText(s, s.getString(R.string.save_load));
        // peek leaves the Intent in place, so the load test can still take it with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(s).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SaveLoadDialogActivity.class, intent).setup().get();
    }

    private static android.content.SharedPreferences saved(Context c, int machine) {
        // The same file name SaveLoadDialogActivity uses: "sequences" plus the machine id.
        return c.getSharedPreferences("sequences" + machine, Context.MODE_PRIVATE);
    }

    // Click the view that shows this text, as a user would
    private static void clickText(android.app.Activity a, String label) {
        // The label is the failure message when no view with that text is found and clicked.
        assertTrue(label, clickText(a.getWindow().getDecorView(), label));
    }

    private static boolean clickText(View v, String label) {
        // EditTexts are skipped so typed text never matches a label; Buttons are TextViews, so
        // they match.
        if (v instanceof TextView && !(v instanceof EditText) && label.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth first, stopping at the first match whose performClick ran a listener; a
                // match without one returns false and the search goes on.
                if (clickText(((ViewGroup) v).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
