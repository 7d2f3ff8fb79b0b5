/*
 * Runs a step sequencer: a grid of columnsPerBar columns with one button per instrument shows the
 * current bar, and a scheduled task plays the active steps one column per beat. The Sequence
 * object holds steps, tempo, bar count, volumes, mute and solo state; barIndex and beatIndex track
 * the play position. These indexes and the playing flag are shared by the UI thread and the
 * scheduler thread. The tick task updates views only through runOnUiThread. onCreate must create
 * the sequence before computing the beat period and building the grid. The mute and solo rows must
 * exist before their listeners are attached. Mute, solo and volume rows are added last instrument
 * first, and grid buttons are inserted at the top of their column. Code that maps a view back to
 * an instrument therefore reverses its child position.
 */
package my.talteren.sequencer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import my.talteren.sequencer.Buttons.NoteTouchListener;
import my.talteren.sequencer.Buttons.ResetDialog;
import my.talteren.sequencer.Buttons.SaveLoadDialogActivity;
import my.talteren.sequencer.Buttons.VolumeDialog;
import my.talteren.sequencer.instrument.Instrument;
import my.talteren.sequencer.instrument.InstrumentLibrary;
import my.talteren.sequencer.instrument.InstrumentList;

public class Sequencer extends Activity {

    /**
     * Number of threads in each scheduler created by onCreate and restartPlayback.
     */
    private static int threadPoolSize = 4;

    Context context;

    /**
     * Delay before the first tick; 0 until restartPlayback sets it to one beat period, after which
     * later starts keep that delay.
     */
    public int initialDelayMs = 0;
    /**
     * Zero-based column within the current bar, advanced by the tick task.
     */
    public int beatIndex = 0;
    /**
     * One-based bar number, kept between 1 and sequence.totalBars.
     */
    public int barIndex = 1;
    /**
     * System music volume as a ratio from 0 to 1, refreshed by loadSystemVolume.
     */
    public float volume;
    /**
     * Checked by the tick task at the start of every run; ticks do nothing while it is false.
     */
    public boolean playing = false;
    /**
     * Written on the UI thread and polled by the tempo repeat thread to decide when to stop.
     */
    public boolean tempoRepeating = false;
    public ScheduledExecutorService scheduler;
    public int beatPeriodMs;
    public ScheduledFuture playTask;
    public SequenceView sequenceView;


    public InstrumentList instruments;
    /**
     * Created in onCreate and released in onDestroy.
     */
    private SoundPool soundPool;

    /**
     * Request code that ties results from the save/load screen back to onActivityResult.
     */
    private static int storageRequestCode = 1;

    /**
     * Static and set from the instrument library size in onCreate; resetSequence builds its new
     * sequence with it.
     */
    public static int numInstruments = 1;

    public void setTempoRepeating(boolean repeating)
    {
        tempoRepeating = repeating;
    }

    private boolean isTempoRepeating()
    {
        return tempoRepeating;
    }

    /**
     * Makes the swipe hint toast in addBar appear once per activity instance.
     */
    public boolean barHintShown = false;

    public Sequence sequence;

    /**
     * Hands the whole sequence to the save/load screen as intent extras, including its serialized
     * steps, and waits for a result.
     */
    public void storageDialog(View v) {
        // Build a SaveLoadDialog

        Intent mIntent = new Intent(this, SaveLoadDialogActivity.class);

        mIntent.putExtra("num_instruments", sequence.numInstruments);
        mIntent.putExtra("tempo", sequence.tempo);
        mIntent.putExtra("col_per_bar", sequence.columnsPerBar);
        mIntent.putExtra("total_bars", sequence.totalBars);
        mIntent.putExtra("volumes", sequence.volumes);
        mIntent.putExtra("sequence", sequence.serialize());

        // A name is sent only once the sequence has one, that is after a load or save has returned
        // it.
        if (sequence.name != null) {
            mIntent.putExtra("name", sequence.name);
        }

        startActivityForResult(mIntent, storageRequestCode);

    }


    /**
     * Result code 1 means a sequence was loaded and replaces the current one; code 2 means it was
     * saved under a new name, so only the name changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == storageRequestCode)
        {
        /* User pushed load */
            if (resultCode == 1) {
                sequence.name = data.getStringExtra("name");

                // Each integer field keeps its current value when the result lacks that extra.
                sequence.numInstruments = data.getIntExtra("num_instruments", sequence.numInstruments);
                sequence.tempo = data.getIntExtra("tempo", sequence.tempo);
                sequence.columnsPerBar = data.getIntExtra("col_per_bar", sequence.columnsPerBar);
                sequence.totalBars = data.getIntExtra("total_bars", sequence.totalBars);
                sequence.volumes = data.getFloatArrayExtra("volumes");

                Log.i("LOADING", data.getStringExtra("sequencer_string"));

                // Steps are loaded after the size fields above, so they are read with the loaded
                // instrument count, column count and bar count.
                sequence.loadFromString(data.getStringExtra("sequencer_string"));

                // Returns to the first bar so the view never points at a bar the loaded sequence
                // lacks.
                barIndex = 1;

                resetColumnBorders();
                refreshBar(barIndex);

                TextView bt = (TextView) findViewById(R.id.bars);
                bt.setText(Integer.toString(sequence.totalBars));

                sequenceView.setBarCount(sequence.totalBars);

                // Stops at the end so any running playback does not continue with stale positions.
                stopPlayback();
            }
            /* User pushed save */
            else if (resultCode == 2)
            {
                sequence.name = data.getStringExtra("name");
            }

        }

    }


    /**
     * Builds one volume button per instrument, starting from the last one; each button's id is its
     * instrument index, which volumeDialog uses directly.
     */
    public void buildVolumeButtons()
    {
        // Build the volume buttons
        LinearLayout volume_wrapper = (LinearLayout) findViewById(R.id.loudness);

        // reverse order
        for (int index =  instruments.getInstruments().size() - 1; index >= 0; index--) {
            ImageButton imageView = new ImageButton(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0.1f
            ));
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(0, 0, 0, 0);

            imageView.setId(index);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    volumeDialog(v);
                }
            });


            volume_wrapper.addView(imageView);
        }
    }


    /**
     * The four helpers below only swap the button image; mute and solo state lives in the
     * sequence.
     */
    private void setMutePressed(ImageButton b)
    {
       b.setImageDrawable(getResources().getDrawable(R.drawable.ic_m_button_pressed));
    }

    private void setMuteNormal(ImageButton b)
    {
        b.setImageDrawable(getResources().getDrawable(R.drawable.ic_m_button));
    }

    private void setSoloPressed(ImageButton b)
    {
        b.setImageDrawable(getResources().getDrawable(R.drawable.ic_s_button_pressed));
    }

    private void setSoloNormal(ImageButton b)
    {
        b.setImageDrawable(getResources().getDrawable(R.drawable.ic_s_button));
    }

    /**
     * Child position p holds instrument count minus 1 minus p; mute() reverses that to find the
     * instrument.
     */
    public void buildMuteButtons()
    {
        // get the top-level mute layout
        LinearLayout mute_wrapper = (LinearLayout) findViewById(R.id.mute);

        for (int index =  instruments.getInstruments().size() - 1; index >= 0; index--) {
            ImageButton imageView = new ImageButton(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0.1f
            ));
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_m_button));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(0, 0, 0, 0);

            // The 100 offset separates mute ids from the volume ids 0 to n-1; the click handler
            // does not rely on this id.
            imageView.setId(100 + index);

            mute_wrapper.addView(imageView);
        }
    }


    /**
     * Built in the same reversed order as the mute row, so solo() can use the same position
     * arithmetic.
     */
    public void buildSoloButtons()
    {
        // get the top-level solo layout
        LinearLayout solo_wrapper = (LinearLayout) findViewById(R.id.solo);

        for (int index =  instruments.getInstruments().size() - 1; index >= 0; index--) {
            ImageButton imageView = new ImageButton(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0.1f
            ));
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_s_button));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(0, 0, 0, 0);

            // The 200 offset keeps solo ids apart from volume and mute ids.
            imageView.setId(200 + index);

            solo_wrapper.addView(imageView);
        }
    }


    /**
     * Adds a label per instrument in reversed order; tapping it plays that instrument's sound once
     * at the plain system volume, without its relative volume.
     */
    public void buildRowNames()
    {
        // get the top-level row names layout
        LinearLayout rows = (LinearLayout) findViewById(R.id.row_names);

        for (int index =  instruments.getInstruments().size() - 1; index >= 0; index--) {
            Instrument instrument = instruments.getInstruments().get(index);

            TextView textView = new TextView(context);
            textView.setText(instrument.getName());
            textView.setId(instrument.getId());
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0.1f
            );
            plp.setMargins(0, 0, 5, 0);
            textView.setLayoutParams(plp);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    // The view id is the instrument's own id, and it is used here as a position in
                    // the instrument list.
                    int soundId = instruments.getInstruments().get(id).getSoundId();
                    try {
                        soundPool.play(soundId, volume, volume, 1, 0, 1f);
                    } catch (Throwable e) {
                        Log.e("FAK", e.toString());
                    }
                }
            });

            rows.addView(textView);
        }
    }

    /**
     * Plays one hit of the given instrument through the SoundPool, logging instead of failing if
     * playback throws.
     */
    private void playSound(int instrument_index) {
        int sound_id = instruments.getInstruments().get(instrument_index).getSoundId();

        // Scale the system volume by the instrument's relative volume
        float to_play_volume = volume * sequence.volumes[instrument_index];

        try {
            // For a system volume of 0.4 and a relative volume of 0.5 both channels play at 0.2.
            soundPool.play(sound_id, to_play_volume, to_play_volume, 1, 0, 1f);
        } catch (Throwable e) {
            Log.e("FAK", e.toString());
        }
    }

    /**
     * Recomputes volume from the current music stream level; at level 6 of a maximum 15 it becomes
     * 0.4.
     */
    public void loadSystemVolume()
    {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        float volumeRatio = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.volume = volumeRatio;

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


    /**
     * The column index is its child position in the sequencer layout, which buildGrid set to equal
     * the column number.
     */
    public void highlightColumn(int index) {
        LinearLayout sequencer = (LinearLayout) findViewById(R.id.sequencer);
        LinearLayout column = (LinearLayout) sequencer.getChildAt(index);
        column.setBackground(getResources().getDrawable(R.drawable.cyanbuttonborder));
    }


    public void resetDialog(View v)
    {
        ResetDialog dialog = new ResetDialog(this);
        dialog.show();
    }

    /**
     * The tapped view's id is the instrument index, as set by buildVolumeButtons.
     */
    public void volumeDialog(View v) {
        // Get name
        String instrName = instruments.getInstruments().get(v.getId()).getName();
        VolumeDialog dialog = new VolumeDialog(this, sequence, v.getId(), instrName);
        dialog.show();
    }


    /**
     * Converts tempo into milliseconds per column; columnsPerBar/4 is columns per beat.
     */
    public int computeBeatPeriod()
    {
        // With 16 columns per bar and tempo 120 this is 60000 / 4 / 120 = 125 ms.
        return 60000/(sequence.columnsPerBar/4)/sequence.tempo;
    }

    /**
     * Rewrites the "bar.beat" label only on every fourth column; between those it keeps its parts
     * unchanged. The text must already contain a dot.
     */
    public void updateBarBeatLabel(int beatIndex) {
        TextView t = (TextView) findViewById(R.id.current_bar_beat);
        String current = t.getText().toString();

        String[] splits = current.split("\\.");

        // Column 4 gives beat 4/4+1 = 2, and column 12 gives beat 4.
        if (beatIndex % 4 == 0) {
            splits[0] = Integer.toString(barIndex);
            splits[1] = Integer.toString((beatIndex / 4) + 1);
        }

        t.setText(splits[0] + "." + splits[1]);

    }

    /**
     * Runs on the scheduler thread each tick and plays every instrument whose step is set in the
     * current column.
     */
    public void playCurrentColumn() {
        // Steps of all bars sit in one list, bar after bar: with 16 columns, bar 2, column 3 reads
        // step 16 + 3 = 19.
        int current_step_number = this.sequence.columnsPerBar * (barIndex - 1);
        int[] pattern = sequence.steps.get(this.beatIndex+current_step_number);

        // Play each instrument as needed
        for (int i = 0; i < sequence.numInstruments; ++i) {
            // Play the current step on the current column
            if (sequence.soloIndex < 0 && !sequence.muted[i] && pattern[i] == 1 || sequence.soloIndex == i && pattern[i] == 1) {
                // With no solo (soloIndex below 0) every unmuted active instrument plays; with a
                // solo only that instrument plays, even if it is muted.
                playSound(i);
            }
        }
    }

    /**
     * Called when the tempo changes during playback so the new period takes effect.
     */
    public void restartPlayback()
    {

        // Compute beat period and restart
        this.scheduler.shutdown();
        // Shutting down the old scheduler also stops its periodic task, because a
        // ScheduledThreadPoolExecutor drops periodic tasks on shutdown by default; a new pool is
        // needed because a shut-down one takes no new tasks.
        this.beatPeriodMs = computeBeatPeriod();
        // A one-beat initial delay spaces the first tick after the restart like any other beat.
        this.initialDelayMs = computeBeatPeriod();
        this.scheduler = Executors.newScheduledThreadPool(Sequencer.threadPoolSize);
        schedulePlayback();
    }


    /**
     * Moves the view to another bar, wrapping at both ends; ignored while playing because the tick
     * task owns barIndex then.
     */
    public void setCurrentBar(int index) {

        if (this.playing) {
            // Don't change bars while playing
            return;
        }
        else {
            this.barIndex = index;

            // don't let bar index be out of range
            if (this.barIndex > sequence.totalBars) {
                // With 4 bars, moving next from bar 4 asks for 5 and lands on 1.
                this.barIndex = 1;
            }

            // Moving back from bar 1 asks for 0 and lands on the last bar.
            if (this.barIndex < 1) {
                this.barIndex = sequence.totalBars;
            }

            refreshBar(this.barIndex);
        }
    }

    /**
     * Removes the last bar, never going below one bar, then shows the new last bar.
     */
    public void removeBar(View v)
    {
        if (playing) {
            // Don't remove a bar while playing
            return;
        }
        else {
            if (sequence.totalBars < 2) {
                return;
            }
            else {
                // The sequence and its bar indicator are updated together so both count the same
                // number of bars.
                sequence.removeBar(sequence.totalBars);
                sequenceView.removeBar();
                TextView bt = (TextView) findViewById(R.id.bars);
                bt.setText(Integer.toString(sequence.totalBars));
                setCurrentBar(sequence.totalBars);
            }


        }

    }

    /**
     * Appends a bar, up to 32, and jumps to it; nothing changes while playing.
     */
    public void addBar(View v)
    {
        if (playing) {
            // Don't update bars while playing
            return;
        }
        else if (sequence.totalBars >= 32){
            // Don't create so many bars
            return;
        }
        else {
            if (!barHintShown) {
                Toast.makeText(this, getString(R.string.swipe_between_bars), Toast.LENGTH_SHORT).show();
                barHintShown = true;
            }
            // As in removeBar, the sequence and the bar indicator change together, and
            // setCurrentBar then shows the new bar.
            sequence.addBar();
            sequenceView.addBar();
            TextView bt = (TextView) findViewById(R.id.bars);
            bt.setText(Integer.toString(sequence.totalBars));
            setCurrentBar(sequence.totalBars);

        }

    }


    /**
     * Swipe helpers; setCurrentBar does the wrapping and ignores calls during playback.
     */
    public void nextBar()
    {
        setCurrentBar(this.barIndex + 1);
    }

    public void previousBar()
    {
        setCurrentBar(this.barIndex - 1);
    }


    /**
     * Replaces the sequence with a fresh one for numInstruments instruments and returns every view
     * to a single empty first bar.
     */
    public void resetSequence()
    {
        sequence = new Sequence(numInstruments);
        barIndex = 1;
        TextView bt = (TextView) findViewById(R.id.bars);
        bt.setText(Integer.toString(sequence.totalBars));
        resetButtonBorders();
        resetColumnBorders();
        resetMuteSoloButtons();
        refreshBar(barIndex);
        // The new sequence is taken to have one bar, matching the indicator reset here.
        sequenceView.setBarCount(1);
        stopPlayback();
    }


    /**
     * Redraws each grid button from the steps of the given bar and moves the bar indicator there;
     * bars outside 1 to totalBars are ignored.
     */
    public void refreshBar(int new_bar)
    {
        // Refresh the current bar so the drawings on screen match the states
        // in the "active" array

        // Don't try touching bars that don't exist
        if (new_bar > sequence.totalBars) {
            return;
        }
        else if (new_bar < 1) {
            return;
        }
        else {
            // Get the top level layout
            LinearLayout master = (LinearLayout) findViewById(R.id.sequencer);

            // Set each button border
            for (int column = 0; column < sequence.columnsPerBar; ++column) {
                // get the column linear layout
                LinearLayout column_ref = (LinearLayout) master.getChildAt(column);

                for (int row = 0; row < sequence.numInstruments; ++row) {
                    // Buttons were inserted at the top of each column, so instrument row r is
                    // child numInstruments - 1 - r.
                    Button column_button = (Button) column_ref.getChildAt(sequence.numInstruments - 1 - row);

                    int sequence_index = sequence.getStepIndex(column, new_bar);

                    // A step value of 1 marks an active note; any other value draws the button as
                    // inactive.
                    if (sequence.steps.get(sequence_index)[row] == 1) {
                        column_button.setBackground(getResources().getDrawable(R.drawable.button_active));
                    }
                    else {
                        column_button.setBackground(getResources().getDrawable(R.drawable.button_inactive));
                    }
                }
            }

            // Update the bar indicator
            this.sequenceView.highlightBar(new_bar, this.playing);
        }
    }

    /**
     * Starts a background thread that keeps stepping the tempo every 100 ms while the button is
     * held.
     */
    private void startTempoRepeat(View v) {
        // Start the tempo repeating job
        final View tempo_button = v;

        setTempoRepeating(true);
        // Only the flag stops this thread; stopTempoRepeat clears it and the thread exits after
        // its current sleep.
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (isTempoRepeating()) {
                    // The tempo and its label are changed on the UI thread, one step per loop.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The button's id tells up from down.
                            int id = tempo_button.getId();

                            TextView t = (TextView) findViewById(R.id.tempo);
                            // The tempo stays within 1 to 300: it rises only below 300 and falls
                            // only above 1.
                            if (id == R.id.tempo_up && sequence.tempo < 300) {
                                sequence.tempo++;
                            }
                            else if (id == R.id.tempo_down && sequence.tempo > 1) {
                                sequence.tempo--;
                            }
                            t.setText(Integer.toString(sequence.tempo));
                        }
                    });
                    try {
                        Thread.sleep(100);
                    } catch (Throwable e) {
                        Log.e("TEMPO_ERROR", e.toString());
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Runs on release; the new beat period is computed here, and playback restarts only if it was
     * running.
     */
    private void stopTempoRepeat()
    {
        setTempoRepeating(false);
        TextView t = (TextView) findViewById(R.id.tempo);

        t.setText(Integer.toString(sequence.tempo));

        // Compute beat period and restart if playing
        this.beatPeriodMs = computeBeatPeriod();

        if (playing) {
            restartPlayback();
        }


    }


    /**
     * Cancels the tick task and returns the screen to editing mode: bar controls visible, position
     * label hidden, play icon shown. It is also called at the end of onCreate to set that initial
     * state.
     */
    public void stopPlayback() {

        if (playTask != null && !playTask.isDone())
        {
            // cancel(true) also interrupts the tick if it is running at that moment.
            playTask.cancel(true);

        }

        LinearLayout bar_controls = (LinearLayout) findViewById(R.id.bar_controls);
        TextView pos_info = (TextView) findViewById(R.id.current_bar_beat);
        bar_controls.setVisibility(View.VISIBLE);
        pos_info.setVisibility(View.GONE);
        playing = false;
        ImageButton button = (ImageButton) findViewById(R.id.play);
        button.setImageResource(R.drawable.ic_action_play);

        TextView t = (TextView) findViewById(R.id.tempo);

        // No tempo repeat anymore
        t.setText(Integer.toString(sequence.tempo));

        // Update current highlight
        sequenceView.highlightBar(barIndex, playing);

        // Reinitialize the beat period
        this.beatPeriodMs = computeBeatPeriod();

        // Under all circumstances, reset the beat index
        beatIndex = 0;
    }

    /**
     * Stops the tick task, shuts down the scheduler and frees the loaded sounds when the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playTask != null && !playTask.isDone())
        {
            playTask.cancel(true);
        }
        this.scheduler.shutdown();

        soundPool.release();
    }

    /**
     * Must run after buildMuteButtons, since it walks the children that method added.
     */
    public void attachMuteListeners()
    {
        // get the top-level mute layout
        LinearLayout mute_wrapper = (LinearLayout) findViewById(R.id.mute);

        final int child_count = mute_wrapper.getChildCount();

        for (int index = 0; index < child_count; index++) {
            ImageButton imageView = (ImageButton) mute_wrapper.getChildAt(index);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mute(v);
                }
            });
        }
    }


    /**
     * Must run after buildSoloButtons, for the same reason as the mute listeners.
     */
    public void attachSoloListeners()
    {
        // get the top-level solo layout
        LinearLayout solo_wrapper = (LinearLayout) findViewById(R.id.solo);

        final int child_count = solo_wrapper.getChildCount();

        for (int index =  0; index < child_count; index++) {
            ImageButton imageView = (ImageButton) solo_wrapper.getChildAt(index);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    solo(v);
                }
            });
        }
    }



    /**
     * Switches the screen to playback mode and starts a fixed-rate task that plays one column per
     * beatPeriodMs after initialDelayMs.
     */
    public void schedulePlayback() {
        LinearLayout bar_controls = (LinearLayout) findViewById(R.id.bar_controls);
        TextView pos_info = (TextView) findViewById(R.id.current_bar_beat);
        bar_controls.setVisibility(View.GONE);
        pos_info.setVisibility(View.VISIBLE);
        // Reads the volume once here so it is set even before the first tick.
        loadSystemVolume();


        this.playTask = this.scheduler.scheduleAtFixedRate(new Runnable() {
                                                               @Override
                                                               public void run() {

                                                                   // Return immediately if not playing
                                                                   if (!playing) {
                                                                       // Ticks after playing turns false do nothing, which
                                                                       // covers a stop that races with a running tick.
                                                                       return;
                                                                   } else {

                                                                       // Set the volume
                                                                       loadSystemVolume();

                                                                       // The volume is reloaded above on every tick, so
                                                                       // volume key changes take effect at the next column.
                                                                       playCurrentColumn();

                                                                       // Capture the current position for the UI update
                                                                       final int beat = beatIndex;
                                                                       // beat and bar are copied before the indexes advance
                                                                       // below, because the UI runnable runs later and must
                                                                       // show the column that just played.
                                                                       final int bar = barIndex;

                                                                       runOnUiThread(new Runnable() {
                                                                           @Override
                                                                           public void run() {
                                                                               // Need to update the bar when we've just switched to a new bar
                                                                               if (beat == 0 || bar != barIndex) {
                                                                                   // The bar is redrawn at the first column of a bar,
                                                                                   // or when the live barIndex no longer matches the
                                                                                   // captured bar.
                                                                                   refreshBar(bar);
                                                                               }

                                                                               // Clears every column highlight before marking the
                                                                               // playing column.
                                                                               resetColumnBorders();
                                                                               highlightColumn(beat);
                                                                               updateBarBeatLabel(beat);
                                                                           }
                                                                       });

                                                                       // Update beat index
                                                                       beatIndex++;

                                                                       // With 16 columns and 2 bars, bar 2 column 15
                                                                       // advances to 16, which resets to column 0 and wraps
                                                                       // to bar 1.
                                                                       if (beatIndex == sequence.columnsPerBar) {
                                                                           beatIndex = 0;

                                                                           if (barIndex < sequence.totalBars) {
                                                                               barIndex++;
                                                                           } else {
                                                                               barIndex = 1;
                                                                           }
                                                                       }
                                                                   }
                                                               }
                                                           }
                , initialDelayMs, beatPeriodMs, TimeUnit.MILLISECONDS);

    }



    /**
     * Toggles mute for the instrument behind the tapped button and swaps its image.
     */
    public void mute(View v)
    {
        LinearLayout master = (LinearLayout) findViewById(R.id.mute);

        // Get the index, going backwards
        int index = master.getChildCount() - master.indexOfChild(v) - 1;
        // Mute the instrument

        ImageButton b = (ImageButton) v;

        // The instrument is count minus 1 minus child position, matching the reversed build order;
        // with 4 buttons, child 0 is instrument 3.
        if (!sequence.muted[index]) {
            setMutePressed(b);
            sequence.mute(index);
        }
        else {
            setMuteNormal(b);
            sequence.unmute(index);
        }


    }

    /**
     * Starts playback from the first bar when stopped, otherwise stops it and clears the column
     * highlight.
     */
    public void onClickPlaySequence(View source) {

        // The lookup starts at the source view itself, so it yields the tapped play button.
        ImageButton imageView = (ImageButton) source.findViewById(source.getId());

        // If the sequence is not playing, start it
        if (!playing) {
            playing = true;
            // playing is set before scheduling because ticks return at once while it is false.
            // Playback always starts at bar 1 and column 0; a tick still running when playback
            // stopped may have moved the column after stopPlayback reset it.
            barIndex = 1;
            beatIndex = 0;

            // Shows bar 1 before the first tick plays.
            refreshBar(barIndex);

            // make the button say "stop"
            imageView.setImageResource(R.drawable.ic_action_stop);

            // Start the thread
            schedulePlayback();
        } else {
            // stop the play loop and change the button img back
            stopPlayback();
            // Removes the last playing-column highlight, which stopPlayback leaves in place.
            resetColumnBorders();
        }
    }



    /**
     * Toggles solo for the tapped instrument, then redraws the whole row so at most the current
     * solo button looks pressed.
     */
    public void solo(View v) {
        // Check solo
        LinearLayout master = (LinearLayout) findViewById(R.id.solo);

        int index = master.getChildCount() - master.indexOfChild(v) - 1;

        // The choice of instrument is left to the sequence; soloIndex then reflects it.
        sequence.toggleSolo(index);

        // Set the graphic fo the solo buttons
        for (int current_index = 0; current_index < master.getChildCount(); current_index++)
        {
            ImageButton b = (ImageButton) master.getChildAt(current_index);
            // Same reversal as in mute: the button's child position maps to instrument count minus
            // 1 minus position.
            int instrument_index = master.getChildCount() - master.indexOfChild(b) - 1;
            if (sequence.soloIndex == instrument_index) {
                setSoloPressed(b);
            }
            else {
                setSoloNormal(b);
            }
        }
    }


    /**
     * Fills the sequencer layout with columnsPerBar columns, each holding one button per
     * instrument, all inactive at first.
     */
    public void buildGrid()
    {

        Drawable button_inactive = getResources().getDrawable(R.drawable.button_inactive);

        // The drawables are created once and shared by all the views that use them.
        Drawable start_column = getResources().getDrawable(R.drawable.start_column);

        // Build up programmatically,
        // add each element
        for (int c_col = 0; c_col < sequence.columnsPerBar; ++c_col) {
            LinearLayout master = (LinearLayout) findViewById(R.id.sequencer);


            // Setup column
            LinearLayout column = new LinearLayout(this);
            column.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1f
            ));
            column.setId(c_col);
            column.setTag("column");
            column.setOrientation(LinearLayout.VERTICAL);

            // Every fourth column, 0, 4, 8 and so on, gets the start-of-beat background;
            // resetColumnBorders repeats this rule.
            if (c_col % 4 == 0) {
                column.setBackground(start_column);
            }


            for (int c_row = 0; c_row < sequence.numInstruments; ++c_row) {

                // setup button
                Button button = new Button(this);
                button.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1f
                ));
                // Button ids repeat in every column, so the id gives only the row.
                button.setId(c_row);
                button.setTag("button");
                button.setBackground(button_inactive);

                button.setOnTouchListener(new NoteTouchListener(this));

                // Inserting at position 0 puts the last built row at the top of the column, which
                // is why refreshBar reverses the row index.
                column.addView(button, 0);
            }
            // The column lands at child position c_col, which highlightColumn and refreshBar use
            // as the column number.
            master.addView(column, c_col);
        }
    }


    /**
     * Clears every column background, restoring the start-of-beat mark on every fourth column.
     */
    public void resetColumnBorders() {

        LinearLayout master = (LinearLayout) findViewById(R.id.sequencer);

        // Set each column button border
        for (int column = 0; column < sequence.columnsPerBar; column++) {
            // get the column linear layout
            LinearLayout column_ref = (LinearLayout) master.getChildAt(column);
                // reset the column border
            column_ref.setBackground(getResources().getDrawable(R.drawable.no_border));
            if (column % 4 == 0) {
                column_ref.setBackground(getResources().getDrawable(R.drawable.start_column));
            }
        }
    }


    /**
     * Puts every mute and solo button image back to normal; the order does not matter since each
     * gets the same image.
     */
    public void resetMuteSoloButtons() {
        LinearLayout mute_layout = (LinearLayout) findViewById(R.id.mute);
        LinearLayout solo_layout = (LinearLayout) findViewById(R.id.solo);


        for(int i = 0; i < sequence.numInstruments; i ++) {
            ImageButton mute_button = (ImageButton) mute_layout.getChildAt(i);
            ImageButton solo_button = (ImageButton) solo_layout.getChildAt(i);

            setMuteNormal(mute_button);
            setSoloNormal(solo_button);
        }
    }


    /**
     * Sets every grid button to the same border drawable, so reading children in forward order is
     * enough here.
     */
    public void resetButtonBorders()
    {
        LinearLayout master = (LinearLayout) findViewById(R.id.sequencer);
        Drawable button_inactive = getResources().getDrawable(R.drawable.buttonborder);

        // Set each column button border
        for (int column = 0; column < sequence.columnsPerBar; column++) {
            // get the column linear layout
            LinearLayout column_ref = (LinearLayout) master.getChildAt(column);

            for (int row = 0; row < sequence.numInstruments; row ++) {
                Button column_button = (Button) column_ref.getChildAt(row);
                column_button.setBackground(button_inactive);

            }
        }
    }


    /**
     * Order matters: instruments and sounds come first, then the sequence, then the beat period
     * that reads it, then the views built from the instrument count, then listeners on those
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sequencer);

        this.context = this;

        instruments = new InstrumentLibrary(this);

        // Assigns the static field, so resetSequence later uses this count.
        this.numInstruments = instruments.getInstruments().size();

        // Initialize the sound bank
        soundPool = new SoundPool(instruments.getInstruments().size(), AudioManager.STREAM_MUSIC, 0);

        // The pool was sized to allow one stream per instrument.
        instruments.loadSounds(soundPool, this);


        // Create the sequence
        sequence = new Sequence(numInstruments);
        sequence.initInstruments(instruments.getInstruments().size());

        // The bar indicator begins with one bar and highlights bar 1, matching the new sequence.
        this.sequenceView = new SequenceView(this);

        // Load the volume
        loadSystemVolume();

        // Compute the beat period
        this.beatPeriodMs = computeBeatPeriod();

        // Setup sequence view
        this.sequenceView.addBar();
        this.sequenceView.highlightBar(barIndex, false);

        // Initialize tempo task scheduler
        this.scheduler = Executors.newScheduledThreadPool(Sequencer.threadPoolSize);

        // Pressing a tempo arrow starts the repeat thread and lifting the finger stops it;
        // returning true consumes both events.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Start the repeater
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                    startTempoRepeat(v);
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    stopTempoRepeat();
                    return true;
                }
                else {
                    return false;
                }
            }
        };

        ImageButton up = (ImageButton) findViewById(R.id.tempo_up);
        ImageButton down = (ImageButton) findViewById(R.id.tempo_down);

        up.setOnTouchListener(touchListener);
        down.setOnTouchListener(touchListener);

        // The rows are built before attachSoloListeners and attachMuteListeners walk them.
        this.buildRowNames();
        this.buildVolumeButtons();
        this.buildMuteButtons();
        this.buildSoloButtons();
        this.buildGrid();

        this.attachSoloListeners();
        this.attachMuteListeners();


        // Sets the screen to editing mode and computes the beat period once more before any
        // playback.
        stopPlayback();
    }
}
