/*
 * Keeps one plain View per bar in the bar_indicator layout, adding and removing them at the end,
 * so cell i stands for bar i + 1. setBarCount brings the cells to a given count. highlightBar
 * repaints every cell, so only one is marked at a time.
 */
package my.talteren.sequencer;

import android.view.View;
import android.widget.LinearLayout;

// The bar indicator on the Sequencer screen: one cell a bar, the current one marked, in another
// colour while playing.
public class SequenceView {

    private Sequencer sequencer;
    private LinearLayout cells;

    public SequenceView(Sequencer sequencer) {
        this.sequencer = sequencer;
        this.cells = (LinearLayout) sequencer.findViewById(R.id.bar_indicator);
    }

    public void addBar() {
        View cell = new View(sequencer);
        // Width 0 with weight 1 gives each cell an equal share of the row; the margins are in
        // pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(2, 0, 2, 0);
        cell.setLayoutParams(params);
        cell.setBackgroundColor(sequencer.getResources().getColor(R.color.bar));
        cells.addView(cell);
    }

    public void removeBar() {
        // Always drops the last cell whichever bar was deleted; the cells look alike until
        // highlightBar repaints them, so only their count matters.
        cells.removeViewAt(cells.getChildCount() - 1);
    }

    public void setBarCount(int count) {
        while (cells.getChildCount() > count) {
            removeBar();
        }
        while (cells.getChildCount() < count) {
            addBar();
        }
    }

    public void highlightBar(int bar, boolean playing) {
        for (int i = 0; i < cells.getChildCount(); i++) {
            int color = R.color.bar;
            // bar counts from 1; a bar outside 1 to the cell count marks no cell.
            if (i == bar - 1) {
                color = playing ? R.color.bar_playing : R.color.bar_current;
            }
            cells.getChildAt(i).setBackgroundColor(sequencer.getResources().getColor(color));
        }
    }
}
