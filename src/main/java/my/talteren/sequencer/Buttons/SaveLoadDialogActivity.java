/*
 * A screen the Sequencer starts for a result, with the sequence's fields as extras. onCreate opens
 * the preferences file for the machine in MainScreen.selectedId and lists the names saved there.
 * save packs the extras into one JSON object under the typed name and finishes with result code 2.
 * Tapping a listed name parses its JSON back into extras and finishes with result code 1.
 */
package my.talteren.sequencer.Buttons;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import my.talteren.sequencer.MainScreen;
import my.talteren.sequencer.R;

// Saves the sequence handed in under a name, or loads one saved for this machine. Each machine
// keeps its sequences in its own preferences, one JSON string a name.
public class SaveLoadDialogActivity extends Activity {

    private SharedPreferences saved;
    private EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_load);

        // One file a machine, so the sequences of one machine are not listed for another.
        saved = getSharedPreferences("sequences" + MainScreen.selectedId, MODE_PRIVATE);

        nameField = (EditText) findViewById(R.id.name);
        // If the extra is absent, the field starts empty.
        nameField.setText(getIntent().getStringExtra("name"));

        // Every key in the file is a saved name; sorting fixes the order, and the click handler
        // indexes this same list by position.
        final List<String> names = new ArrayList<String>(saved.getAll().keySet());
        Collections.sort(names);
        ListView list = (ListView) findViewById(R.id.saved);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                load(names.get(position));
            }
        });
    }

    /**
     * The View argument is not read.
     */
    public void save(View v) {
        // Trimmed, so a name of only spaces counts as empty and "Groove " is stored as "Groove".
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, getString(R.string.name_needed), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent in = getIntent();
        try {
            JSONArray volumes = new JSONArray();
            // Volumes go in as doubles; 0.3f widens to about 0.30000001, and load narrows it back
            // to exactly 0.3f.
            for (float volume : in.getFloatArrayExtra("volumes")) {
                volumes.put((double) volume);
            }
            JSONObject sequence = new JSONObject();
            // A missing int extra is stored as 0.
            sequence.put("num_instruments", in.getIntExtra("num_instruments", 0));
            sequence.put("tempo", in.getIntExtra("tempo", 0));
            sequence.put("col_per_bar", in.getIntExtra("col_per_bar", 0));
            sequence.put("total_bars", in.getIntExtra("total_bars", 0));
            sequence.put("volumes", volumes);
            sequence.put("sequence", in.getStringExtra("sequence"));
            // An entry with the same name is replaced; apply updates the in-memory preferences at
            // once and writes the file in the background.
            saved.edit().putString(name, sequence.toString()).apply();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Code 2 marks a save and carries back the trimmed name.
        setResult(2, new Intent().putExtra("name", name));
        finish();
    }

    private void load(String name) {
        try {
            JSONObject sequence = new JSONObject(saved.getString(name, null));
            JSONArray volumes = sequence.getJSONArray("volumes");
            float[] volumeArray = new float[volumes.length()];
            for (int i = 0; i < volumeArray.length; i++) {
                volumeArray[i] = (float) volumes.getDouble(i);
            }

            Intent out = new Intent();
            out.putExtra("name", name);
            out.putExtra("num_instruments", sequence.getInt("num_instruments"));
            out.putExtra("tempo", sequence.getInt("tempo"));
            out.putExtra("col_per_bar", sequence.getInt("col_per_bar"));
            out.putExtra("total_bars", sequence.getInt("total_bars"));
            out.putExtra("volumes", volumeArray);
            // Stored under "sequence" but handed back under the key "sequencer_string".
            out.putExtra("sequencer_string", sequence.getString("sequence"));
            // Code 1 marks a load.
            setResult(1, out);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        finish();
    }
}
