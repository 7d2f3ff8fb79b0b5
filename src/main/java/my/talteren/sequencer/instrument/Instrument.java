/*
 * A value holder for one instrument: id and name are fixed at construction, while soundId is
 * package-private so InstrumentList can fill it in after loading.
 */
package my.talteren.sequencer.instrument;

// One instrument of a machine: its row in the grid and its sound
public class Instrument {

    private int id;
    private String name;
    int soundResId;
    int soundId;

    public Instrument(int id, String name, int soundResId) {
        this.id = id;
        this.name = name;
        this.soundResId = soundResId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // The sound's id in the SoundPool, once loadSounds has loaded it
    public int getSoundId() {
        return soundId;
    }
}
