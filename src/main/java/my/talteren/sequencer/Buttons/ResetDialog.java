/*
 * A confirmation dialog on the Sequencer activity: its positive button calls resetSequence, and
 * its negative button only closes the dialog.
 */
package my.talteren.sequencer.Buttons;

import android.app.AlertDialog;
import android.content.DialogInterface;

import my.talteren.sequencer.R;
import my.talteren.sequencer.Sequencer;

// Asks before the sequence is cleared
public class ResetDialog extends AlertDialog {

    public ResetDialog(final Sequencer sequencer) {
        super(sequencer);
        setMessage(sequencer.getString(R.string.reset_question));
        setButton(BUTTON_POSITIVE, sequencer.getString(R.string.reset), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sequencer.resetSequence();
            }
        });
        // The cast picks setButton's listener overload, since a bare null would also match the
        // overload that takes a Message.
        setButton(BUTTON_NEGATIVE, sequencer.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
