/*
 * Runs MainScreen through setup under Robolectric, reads every machine button from both columns
 * and prints its id with the label shown at id 100 + that id. It then draws the whole window into
 * a bitmap and writes a PNG. When the machine property is set, it clicks the button with that id,
 * takes the Activity class from the Intent the click started, builds that Activity with the same
 * Intent and saves its screen as well.
 */
package my.talteren.sequencer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// Starts the app under Robolectric, the host here: `mvn test -Dtest=LaunchApp [-Dmachine=N]`.
// Prints the machines on the opening screen and saves its screenshot under target/; with a
// machine id, taps that machine and saves the screen it opens too.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        MainScreen mainScreen = Robolectric.buildActivity(MainScreen.class).setup().get();
        for (int column : new int[] {R.id.left_column, R.id.right_column}) {
            LinearLayout buttons = mainScreen.findViewById(column);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                int id = buttons.getChildAt(i).getId();
                // Each label is a TextView whose id is its machine's id plus 100, as
                // MainScreenTest also checks.
                System.out.println("Machine " + id + ": " + ((TextView) mainScreen.findViewById(100 + id)).getText());
            }
        }
        screenshot(mainScreen, "target/main_screen.png");

        String machine = System.getProperty("machine");
        if (machine != null) {
            // The property must be a number; the click also sets MainScreen.selectedId, which
            // InstrumentLibrary reads.
            mainScreen.findViewById(Integer.parseInt(machine)).performClick();
            Intent intent = shadowOf(mainScreen).getNextStartedActivity();
            // The class comes from the Intent, so whichever screen a machine opens is the one
            // drawn.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screenshot(Robolectric.buildActivity(screen, intent).setup().get(), "target/machine_" + machine + ".png");
        }
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view was laid out during setup, so its size follows the configured landscape
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory the test runs in.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
