/*
 * Holds the instruments and, once a SoundPool exists, loads every sound into it and stores the
 * returned ids on the instruments.
 */
package my.talteren.sequencer.instrument;

import android.content.Context;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.List;

// The instruments of a machine, in row order
public class InstrumentList {

    protected List<Instrument> instruments = new ArrayList<Instrument>();

    public List<Instrument> getInstruments() {
        return instruments;
    }

    // Load each instrument's sound and keep its id in the pool
    public void loadSounds(SoundPool soundPool, Context context) {
        for (Instrument instrument : instruments) {
            // SoundPool.load returns at once and loads in the background, so a sound may not play
            // until its load has finished; priority 1 is passed.
            instrument.soundId = soundPool.load(context, instrument.soundResId, 1);
        }
    }
}
