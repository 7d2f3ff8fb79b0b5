/*
 * A dialog whose only content is a SeekBar that edits one entry of the Sequence's volumes array in
 * place. A change takes effect as soon as the bar moves, with no confirm button.
 */
package my.talteren.sequencer.Buttons;

import android.app.AlertDialog;
import android.widget.SeekBar;

import my.talteren.sequencer.Sequence;
import my.talteren.sequencer.Sequencer;

// Sets an instrument's volume relative to the others, from 0 to 100 percent
public class VolumeDialog extends AlertDialog {

    public VolumeDialog(Sequencer sequencer, final Sequence sequence, final int index, String instrumentName) {
        super(sequencer);
        setTitle(instrumentName);

        SeekBar bar = new SeekBar(sequencer);
        bar.setMax(100);
        // Set before the listener is attached, so opening the dialog writes nothing back; a volume
        // of 0.25 shows as 25.
        bar.setProgress(Math.round(sequence.volumes[index] * 100));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Once the listener is set, every change writes back, whether it comes from the
                // user or from code.
                sequence.volumes[index] = progress / 100f;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        setView(bar);
    }
}
