/*
 * Fills the inherited list by reading the machine's asset line by line and resolving each sound
 * name to a raw resource id.
 */
package my.talteren.sequencer.instrument;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import my.talteren.sequencer.MainScreen;

// The instruments of the machine chosen on MainScreen. The machine's asset, named by its id, has
// one line an instrument, in row order: the name of its raw sound, a comma, the name shown.
public class InstrumentLibrary extends InstrumentList {

    public InstrumentLibrary(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(Integer.toString(MainScreen.selectedId))));
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 2 keeps any commas in the shown name; a line with no comma throws
                // ArrayIndexOutOfBoundsException.
                String[] parts = line.split(",", 2);
                // getIdentifier returns 0 when no raw resource has that name.
                int soundResId = context.getResources().getIdentifier(parts[0], "raw", context.getPackageName());
                // The id is the instrument's position in the list, so it equals its row index.
                instruments.add(new Instrument(instruments.size(), parts[1], soundResId));
            }
            reader.close();
        } catch (IOException e) {
            // On a read error the list keeps the instruments read so far, possibly none.
            e.printStackTrace();
        }
    }
}
