/*
 * Plain JUnit tests of Sequence with no Android runtime, covering step indexing, bar removal, the
 * serialize and loadFromString round trip, and solo toggling.
 */
package my.talteren.sequencer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SequenceTest {

    @Test
    public void stepIndexCountsColumnsBarAfterBar() {
        Sequence sequence = new Sequence(4);
        assertEquals(0, sequence.getStepIndex(0, 1));
        // 16 columns a bar: 16 * (3 - 1) + 5 = 37.
        assertEquals(37, sequence.getStepIndex(5, 3));
    }

    @Test
    public void removingABarKeepsTheBarsAroundIt() {
        Sequence sequence = new Sequence(2);
        sequence.addBar();
        sequence.addBar();
        // Three bars of 16 steps.
        assertEquals(48, sequence.steps.size());
        sequence.steps.get(sequence.getStepIndex(0, 1))[0] = 1;
        // Column 3 of bar 3 is step 35; after bar 2 goes, it must be step 19, column 3 of bar 2.
        sequence.steps.get(sequence.getStepIndex(3, 3))[1] = 1;

        sequence.removeBar(2);

        assertEquals(2, sequence.totalBars);
        assertEquals(32, sequence.steps.size());
        assertEquals(1, sequence.steps.get(sequence.getStepIndex(0, 1))[0]);
        assertEquals(1, sequence.steps.get(sequence.getStepIndex(3, 2))[1]);
    }

    @Test
    public void loadFromStringRestoresWhatSerializeWrote() {
        Sequence saved = new Sequence(3);
        saved.addBar();
        saved.steps.get(saved.getStepIndex(15, 1))[2] = 1;
        saved.steps.get(saved.getStepIndex(4, 2))[0] = 1;

        // onActivityResult sets the size before it loads the steps
        Sequence loaded = new Sequence(3);
        // loadFromString sizes the steps from totalBars, so without this only the first 16 steps
        // would be read.
        loaded.totalBars = 2;
        // The string holds 32 steps * 3 instruments = 96 digits.
        loaded.loadFromString(saved.serialize());

        assertEquals(32, loaded.steps.size());
        for (int i = 0; i < 32; i++) {
            assertArrayEquals(saved.steps.get(i), loaded.steps.get(i));
        }
    }

    @Test
    public void soloTheSameInstrumentAgainClearsIt() {
        Sequence sequence = new Sequence(3);
        sequence.toggleSolo(2);
        // A new solo replaces the old one, as soloIndex holds a single instrument.
        sequence.toggleSolo(1);
        assertEquals(1, sequence.soloIndex);
        sequence.toggleSolo(1);
        assertEquals(-1, sequence.soloIndex);
    }
}
