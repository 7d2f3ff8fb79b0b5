/*
 * Holds a sequence as plain public fields that the Sequencer and its tests read and write
 * directly. steps is a flat list of int arrays, one per column, with columnsPerBar entries for
 * each bar in order. Its size stays columnsPerBar * totalBars as long as bars change only through
 * addBar and removeBar. serialize and loadFromString turn the steps into a digit string and back;
 * loadFromString sizes its result from the fields, so they must be set first.
 */
package my.talteren.sequencer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The notes of a sequence: one step a column, bar after bar, each step holding one value an
// instrument (1 = active), plus the tempo, volumes, mute and solo.
public class Sequence {

    public int numInstruments;
    public int tempo = 120;
    public int columnsPerBar = 16;
    public int totalBars = 1;
    public float[] volumes;
    public boolean[] muted;
    /**
     * -1 means no instrument is soloed.
     */
    public int soloIndex = -1;
    public String name;
    public List<int[]> steps;

    public Sequence(int numInstruments) {
        initInstruments(numInstruments);
    }

    // Clear the steps, volumes and mutes for this number of instruments
    public void initInstruments(int n) {
        numInstruments = n;
        volumes = new float[n];
        Arrays.fill(volumes, 1f);
        muted = new boolean[n];
        steps = new ArrayList<int[]>();
        // Uses the current columnsPerBar and totalBars, so with 2 bars of 16 it makes 32 empty
        // steps; tempo and the bar count are kept.
        for (int i = 0; i < columnsPerBar * totalBars; i++) {
            steps.add(new int[n]);
        }
    }

    // Bars count from 1, columns from 0
    public int getStepIndex(int column, int bar) {
        // Example: column 5 of bar 3 is 16 * 2 + 5 = 37.
        return columnsPerBar * (bar - 1) + column;
    }

    public void addBar() {
        for (int i = 0; i < columnsPerBar; i++) {
            // Appended at the end, so the new bar becomes the last one.
            steps.add(new int[numInstruments]);
        }
        totalBars++;
    }

    public void removeBar(int bar) {
        // bar must be 1 to totalBars. Later bars move down one bar, so with 16 columns, step 35
        // (column 3 of bar 3) becomes step 19.
        int start = getStepIndex(0, bar);
        steps.subList(start, start + columnsPerBar).clear();
        totalBars--;
    }

    public void mute(int index) {
        muted[index] = true;
    }

    public void unmute(int index) {
        muted[index] = false;
    }

    // Solo this instrument, or clear the solo when it already has it
    public void toggleSolo(int index) {
        soloIndex = (soloIndex == index) ? -1 : index;
    }

    // The steps as one digit a note, step after step
    public String serialize() {
        StringBuilder s = new StringBuilder();
        for (int[] step : steps) {
            for (int note : step) {
                // Each value appends its decimal digits, so only 0 to 9 read back correctly; with
                // 2 instruments, steps [1,0] and [0,1] give "1001".
                s.append(note);
            }
        }
        return s.toString();
    }

    // Rebuild the steps from serialize()'s text for the current size
    public void loadFromString(String s) {
        steps = new ArrayList<int[]>();
        for (int i = 0; i < columnsPerBar * totalBars; i++) {
            int[] step = new int[numInstruments];
            for (int j = 0; j < numInstruments; j++) {
                // Reads numInstruments characters a step. A string shorter than columnsPerBar *
                // totalBars * numInstruments throws StringIndexOutOfBoundsException, and volumes
                // and muted are left as they are.
                step[j] = s.charAt(i * numInstruments + j) - '0';
            }
            steps.add(step);
        }
    }
}
