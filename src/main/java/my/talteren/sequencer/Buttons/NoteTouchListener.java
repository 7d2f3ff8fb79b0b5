/*
 * Turns touches on a grid button into either a note toggle or a bar change. ACTION_DOWN records
 * where the finger landed, and ACTION_UP compares the end point with it. A long, mostly sideways
 * move calls the Sequencer's bar navigation. Anything else finds the button's column and row from
 * its place in the layout, flips that step of the shown bar and asks the Sequencer to redraw the
 * bar.
 */
package my.talteren.sequencer.Buttons;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import my.talteren.sequencer.Sequencer;

// Set on every grid button: a tap toggles the button's note in the bar shown and redraws the bar,
// and a horizontal swipe goes to the next or previous bar.
public class NoteTouchListener implements View.OnTouchListener {

    // How far a touch must move sideways to count as a swipe
    private static final float SWIPE_DP = 40;

    private Sequencer sequencer;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared with the ACTION_UP position.
     */
    private float downX;
    private float downY;

    public NoteTouchListener(Sequencer sequencer) {
        this.sequencer = sequencer;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            // The distance is in dp, scaled to pixels by the screen density, and dx must beat dy,
            // so a steep diagonal drag still counts as a tap.
            if (Math.abs(dx) > SWIPE_DP * v.getResources().getDisplayMetrics().density && Math.abs(dx) > Math.abs(dy)) {
                // Swiping to the left brings the next bar in
                if (dx < 0) {
                    sequencer.nextBar();
                } else {
                    sequencer.previousBar();
                }
            } else {
                toggleNote(v);
            }
        }
        // Returning true consumes every event, so only this listener reacts to the button.
        return true;
    }

    private void toggleNote(View button) {
        LinearLayout column = (LinearLayout) button.getParent();
        LinearLayout grid = (LinearLayout) column.getParent();

        // buildGrid inserts rows at the front, so instrument 0 is the last child
        int row = sequencer.sequence.numInstruments - 1 - column.indexOfChild(button);
        // The column's position in the grid is the column within the bar; barIndex counts from 1,
        // as getStepIndex expects.
        int index = sequencer.sequence.getStepIndex(grid.indexOfChild(column), sequencer.barIndex);
        int[] step = sequencer.sequence.steps.get(index);

        // Steps hold 0 or 1, so 1 - x swaps one for the other.
        step[row] = 1 - step[row];
        sequencer.refreshBar(sequencer.barIndex);
    }
}
