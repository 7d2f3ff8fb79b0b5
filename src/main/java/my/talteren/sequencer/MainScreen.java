/*
 * Shows a fullscreen launcher that turns each short asset name into a clickable machine tile and
 * opens the sequencer screen when a tile is tapped. onCreate first gathers the ids from the asset
 * root, then builds one tile per id, looking up that machine's title string and picture by name.
 * Tiles alternate between two columns by the parity of their id. A tap records the tile's id in
 * the static selectedId before the Sequencer activity starts. An interstitial ad is requested on
 * create, shown on each resume if it has loaded, and requested again after every close.
 */
package my.talteren.sequencer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// The welcoming and opening screen to the app
public class MainScreen extends Activity {

    /**
     * Filled by loadMachineIds and read by buildMachineButtons, so it must be loaded before the
     * buttons are built.
     */
    List<String> machineIds;
    Context context;
    /**
     * Static, so it keeps its value across activity instances; it holds the id of the last tapped
     * machine tile and starts at 1.
     */
    public static int selectedId = 1;

    /**
     * Created in onCreate; showInterstitial dereferences it, so onResume depends on onCreate
     * having run first.
     */
    InterstitialAd interstitialAd;

    /**
     * When the ad is not ready nothing is shown and the screen simply continues.
     */
    private void showInterstitial()
    {
        // Show the ad if it's ready, otherwise just log it.
        if (interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
        else
        {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    /**
     * Scans the top level of the app's assets and keeps names shorter than three characters; if
     * listing fails the IOException is swallowed and the list stays empty, so no tiles are built.
     */
    private void loadMachineIds() {
        machineIds = new ArrayList<String>();
        machineIds.clear();
        String[] raw_ids;
        try {
            raw_ids = context.getAssets().list("");
            if (raw_ids.length > 0) {
                for (String f_id : raw_ids) {
                    // Only load ID's
                    // Only asset names of one or two characters count as machine ids, such as "3"
                    // or "12". They must be numeric because buildMachineButtons parses them with
                    // Integer.parseInt.
                    if (f_id.length() < 3) { // Asset names shorter than three characters are machine ids
                        machineIds.add(f_id);
                    }
                }
            }
        } catch (IOException e) /* catch list() errors */{
        }
    }

    /**
     * Resolves a resource by name, type and package through Resources.getIdentifier, which yields
     * 0 when no such resource exists; -1 is returned only if the lookup throws.
     */
    public int getResourceId(String pVariableName, String pResourcename, String pPackageName)
    {
        try {
            return context.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }




    /**
     * Needs machineIds filled and the content view set, since both columns come from the inflated
     * layout.
     */
    public void buildMachineButtons()
    {
        LinearLayout leftColumn = (LinearLayout) findViewById(R.id.left_column);
        LinearLayout rightColumn = (LinearLayout) findViewById(R.id.right_column);
        for (String f_id : machineIds) {

            // The asset name becomes the machine number used as the tile's view id, the header's
            // id offset and the column choice.
            final int mId = Integer.parseInt(f_id);


            // Create a LinearLayout element
            LinearLayout machineButton = new LinearLayout(context);
            // Weight 1 with MATCH_PARENT makes tiles in one column share its height equally.
            machineButton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1f
            ));

            machineButton.setOrientation(LinearLayout.VERTICAL);
            machineButton.setId(mId);


            // Create the textview for the header
            TextView textView = new TextView(context);
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(20);
            // Offsetting by 100 keeps the header's id apart from the tile's own id for machine
            // numbers below 100.
            textView.setId(100 + mId);
            // For asset "3" this looks up the string resource named "machine3".
            textView.setText(context.getString(getResourceId("machine" + f_id, "string", getPackageName())));


            // Add the text view to the machine button
            machineButton.addView(textView);

            // Create the imageview for the machine
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            // Uses the same "machine" plus id name, this time as a drawable.
            imageView.setImageDrawable(getResources().getDrawable(getResourceId("machine" + f_id, "drawable", getPackageName())));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(0, 0, 0, 0);

            // Add the ImageView to the machine button
            machineButton.addView(imageView);





            machineButton.setBackground(getResources().getDrawable(R.drawable.dialog_button));
            // v is the tile itself, so v.getId() returns the machine number set with setId above.
            machineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedId = v.getId();
                    Intent mIntent = new Intent(context, Sequencer.class);
                    startActivity(mIntent);
                }
            });


            // Odd ids go to the left column and even ids to the right, so ids 1, 2, 3, 4 fill
            // left, right, left, right.
            switch(mId % 2)
            {
                case 1:
                    leftColumn.addView(machineButton);
                    break;
                case 0:
                    rightColumn.addView(machineButton);
                    break;
            }


        }
    }

    /**
     * The window feature and fullscreen flags are set before setContentView, and the context field
     * is assigned before loadMachineIds uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_screen);

        context = this;

        loadMachineIds();
        buildMachineButtons();



        // The SDK is initialized before the interstitial is created and its first load is
        // requested.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000"); // App id
        // Add an interstitial advert for breaks

        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000"); // Interstitial id

        // This first request starts loading in the background; the listener set next asks for a
        // new ad each time one is closed, so a later resume has a fresh one to show.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // Request a new interstitial after the callback
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });


    }


    /**
     * onResume also runs right after onCreate, when the first ad request has only just been sent,
     * so that call can end in the log branch instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showInterstitial();
    }


}
