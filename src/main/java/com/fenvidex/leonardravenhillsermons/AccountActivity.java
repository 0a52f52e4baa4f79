/*
 * Shows the signed-in user's notes from the Realtime Database, offers a shortcut back to the last
 * played audio, and turns a tapped note into a playback request. onCreate binds the views and
 * calls loadNotes, which attaches a FirebaseListAdapter over notes/<uid>/all filtered to hidden ==
 * false; onDestroy stops that adapter. Tapping a note stores an offset in the shared audioId field
 * and runs FetchThisAudioAsyncTask. That task fetches one item from the bucket endpoint, fills the
 * audio fields and, on success, starts AudioActivity with them. onResume reads the saved
 * AUDIO_FILE JSON and makes the intro text start AudioActivity at the saved position.
 */
package com.fenvidex.leonardravenhillsermons;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.fenvidex.leonardravenhillsermons.helper.HttpJsonParser;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class AccountActivity extends AppCompatActivity {

    /**
     * Bucket name and endpoint URL come from string resources in onCreate and are sent with every
     * fetch.
     */
    private String bucket, bucketurl;
    /**
     * Shared by the note tap handler and FetchThisAudioAsyncTask: doInBackground writes all of
     * these and onPostExecute reads them to build the AudioActivity Intent.
     */
    private String audioId, audioTitle, audioUrl, audioDuration, audioDurationString, audioPrev, audioNext, audioLocation;
    /**
     * Created in onPreExecute and closed in onPostExecute; it is not cancelable, so the user waits
     * until the fetch ends.
     */
    private ProgressDialog pDialog;
    private ListView yourList;
    private TextView intro, yourListText;
    private ProgressBar yourProgressList;
    /**
     * Set only by loadNotes, where listening starts; onDestroy stops it.
     */
    private FirebaseListAdapter noteAdapter;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getSupportActionBar returns null when the theme has no action bar; catching the
        // exception lets onCreate go on to set the layout.
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().setTitle("Your Account");
        }
        catch (NullPointerException e) {}

        setContentView(R.layout.activity_account);

        intro = findViewById(R.id.intro);
        yourList = findViewById(R.id.noteList);
        yourListText = findViewById(R.id.yourListText);
        yourProgressList = findViewById(R.id.yourListProgress);

        bucket = getString(R.string.bucket);
        bucketurl = getString(R.string.bucketurl);

        // Runs before mFirebaseAnalytics is assigned; the adapter reads that field only inside tap
        // handlers, which run after onCreate has finished.
        loadNotes();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The action-bar up arrow behaves like the back button.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * With no signed-in user it does nothing and leaves the list views untouched.
     */
    private void loadNotes() {

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            final String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            // Only children whose hidden field equals false are listed; notes where it is true or
            // missing are left out.
            final Query myQuery = FirebaseDatabase.getInstance().getReference("notes/"+userId+"/all").orderByChild("hidden").equalTo(false);

            FirebaseListOptions<YourNote> options = new FirebaseListOptions.Builder<YourNote>()
                    .setQuery(myQuery, YourNote.class)
                    .setLayout(R.layout.note_item_user)
                    .build();

            noteAdapter = new FirebaseListAdapter<YourNote>(options) {

                // Fills one row; the timestamp holds epoch milliseconds and PrettyTime turns it
                // into a relative phrase such as "2 hours ago".
                @Override
                protected void populateView(@NonNull View view, @NonNull final YourNote yourNote, int position) {

                    // prep text
                    String timeTaken = new PrettyTime().format(new Date(Long.valueOf(yourNote.timestamp.toString())));
                    // priv true shows " (private)" and false shows " (public)" after the time.
                    String wherePrivate = yourNote.priv ? "private" : "public";

                    TextView noteTime = view.findViewById(R.id.note_time);
                    noteTime.setText(timeTaken);
                    TextView notePrivate = view.findViewById(R.id.note_private);
                    notePrivate.setText(" (" + wherePrivate + ")");
                    TextView noteText = view.findViewById(R.id.note_text);
                    noteText.setText(yourNote.note + "");
                    TextView noteTitle = view.findViewById(R.id.note_title);
                    noteTitle.setText(yourNote.audioTitle);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Log the event
                            mFirebaseAnalytics.logEvent("TapNoteAccount", null);
                            // Turns the note's stored audio id into the zero-based offset the
                            // fetch sends, e.g. audioId "12" becomes offset "11"; a non-numeric id
                            // throws NumberFormatException.
                            audioId = Integer.toString(Integer.parseInt(yourNote.audioId) - 1);
                            // The task runs in the background and starts AudioActivity itself only
                            // when the fetch succeeds.
                            new FetchThisAudioAsyncTask().execute();

                        }
                    });
                }

                @Override
                public YourNote getItem(int position) {
                    // Getting the latest notes first.
                    return super.getItem(getCount() - 1 - position);
                }

                @Override
                public void onDataChanged() {
                    // Show the list if there are notes, otherwise show the empty text.
                    myQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            if (dataSnapshot.exists()){

                                yourList.setVisibility(View.VISIBLE);
                                yourListText.setVisibility(View.INVISIBLE);
                                yourProgressList.setVisibility(View.GONE);

                            } else {

                                yourList.setVisibility(View.INVISIBLE);
                                yourListText.setVisibility(View.VISIBLE);
                                yourProgressList.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });
                }

                @Override
                public void onError(@NonNull DatabaseError e) {
                    super.onError(e);
                }
            };
            yourList.setAdapter(noteAdapter);
            // The adapter loads nothing until startListening and keeps its listener until
            // onDestroy calls stopListening.
            noteAdapter.startListening();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadNotes attaches no adapter when nobody is signed in
        if (noteAdapter != null) {
            noteAdapter.stopListening();
        }
    }

    /**
     * Formats milliseconds as [h:]mm:ss, with hours unpadded and shown only when non-zero, e.g.
     * 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05"; leftover milliseconds are dropped.
     */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        // The cast applies to the remainder, which is below 3,600,000, before the division by
        // 60,000.
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + (minutes < 10 ? "0" + minutes : "" + minutes) + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Runs on every return to the foreground, so the intro shows whatever AUDIO_FILE holds at that
     * moment.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Get Default Shared Preferences
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AccountActivity.this);
        // Fallback used only when no AUDIO_FILE entry is saved; its position "0" makes the intro
        // end with "at 00:00".
        String defaultJson = "{\"audioDuration\":\"46:12\",\"audioDurationString\":\"00:46:12\",\"audioId\":\"1\",\"audioNext\":\"1\",\"audioPosition\":\"0\",\"audioPrev\":\"325\",\"audioTitle\":\"1 Corinthians 13 - Part 1\",\"audioUrl\":\"https://audio-bucket.example/1Cor13-version1-.mp3\"}";
        String audioFileJson = sharedPrefs.getString("AUDIO_FILE", defaultJson);
        Log.i("AUDIO:", audioFileJson + "");

        // Set Gson
        Gson gson = new Gson();
        // Gson maps the JSON keys onto AudioFile fields of the same names.
        final AudioFile audioFile = gson.fromJson(audioFileJson, AudioFile.class);

        // audioPosition is read as milliseconds; a missing or non-numeric value makes
        // Long.parseLong throw.
        intro.setText("Continue and listen to " + audioFile.getAudioTitle() + " at " + milliSecondsToTimer(Long.parseLong(audioFile.getAudioPosition())));
        intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mFirebaseAnalytics.logEvent("TapAudioLatestAccount", null);

                // Play the last played audio
                Intent intent = new Intent(AccountActivity.this, AudioActivity.class);
                // Uses the same extra keys as onPostExecute, filled from the saved entry so
                // playback resumes at audioPosition.
                intent.putExtra("id", audioFile.getAudioId());
                intent.putExtra("url", audioFile.getAudioUrl());
                intent.putExtra("title", audioFile.getAudioTitle());
                intent.putExtra("duration", audioFile.audioDuration);
                intent.putExtra("prev", audioFile.getAudioPrev());
                intent.putExtra("next", audioFile.getAudioNext());
                intent.putExtra("durationstring", audioFile.getAudioDurationString());
                intent.putExtra("location", audioFile.getAudioPosition());
                startActivity(intent);
            }
        });

    }

    /**
     * Fetches one audio item by offset and hands it to AudioActivity; onPreExecute and
     * onPostExecute run on the UI thread before and after doInBackground.
     */
    private class FetchThisAudioAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Default Progress Bar
            pDialog = new ProgressDialog(AccountActivity.this);
            pDialog.setMessage("Loading. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
        /**
         * Runs off the UI thread and reads audioId as an offset, then overwrites it with the
         * server id. It must finish before audioId is read again. Returns the audio's URL, or
         * null when none was fetched.
         */
        protected String doInBackground(String... args) {

            // Initialize Parser
            HttpJsonParser jsonParser = new HttpJsonParser();

            // Add the Parameters to post (limit and offset)
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("bucket", bucket);
            params.put("offset", audioId + "");
            // Asks for exactly one row starting at the offset, so index 0 of data is the item that
            // gets picked.
            params.put("limit", 1 + "");

            // Getting JSON from URL
            JSONObject json = jsonParser.makeHttpRequest(bucketurl, "GET", params);

            try {
                int success = json.getInt("success");
                // A success value other than 1 skips to the final return null without a toast, so
                // onPostExecute only closes the dialog.
                if (success == 1) {
                    // Get Data
                    JSONArray items = json.getJSONArray("data");
                    // The response carries a base url and the total row count besides the items;
                    // the file URL is that base plus the item's filename.
                    String url = json.getString("url");
                    int rows = json.getInt("rows");
                    JSONObject item = items.getJSONObject(0);

                    // Get all of the data
                    String thisTitle = item.getString("title");
                    String thisAudioUrl = url + item.getString("filename");
                    String thisAudioId = item.getString("id");
                    String thisAudioDurationString = item.getString("duration");
                    // Drops leading zero hours: "00:46:12" becomes "46:12", "00:06:12" becomes
                    // "6:12" and "01:02:03" becomes "1:02:03"; the unstripped form stays in
                    // audioDurationString.
                    String thisAudioDuration = thisAudioDurationString.replaceAll("^0(?:0:0?)?", "");

                    // Get the prev to this active audio;
                    String audioIdPrev;
                    // Prev and next wrap around the row count: with rows = 10, offset 0 gives prev
                    // "9" and next "1", and offset 9 gives prev "8" and next "0".
                    if (Integer.parseInt(audioId) - 1 < 0) {
                        audioIdPrev = "" + (rows-1);
                    } else {
                        audioIdPrev = "" + (Integer.parseInt(audioId) - 1);
                    }

                    // Get the next to this active audio;
                    String audioIdNext;
                    if (Integer.parseInt(audioId) + 1 > rows - 1) {
                        audioIdNext = "0";
                    } else {
                        audioIdNext = "" + (Integer.parseInt(audioId) + 1);
                    }


                    // Store the fetched values into the activity fields.
                    audioId = thisAudioId;
                    audioTitle = thisTitle;
                    audioUrl = thisAudioUrl;
                    audioDuration = thisAudioDuration;
                    audioPrev = audioIdPrev;
                    audioNext = audioIdNext;
                    audioDurationString = thisAudioDurationString;
                    // A fetched audio always starts from position 0 milliseconds.
                    audioLocation = "0";
                    return audioUrl;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Toasts must be shown on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Something is wrong. Please check your Internet connection and try again!", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        /**
         * AudioActivity is started only when the audio was fetched, that is when doInBackground
         * returned its URL.
         */
        protected void onPostExecute(String file_url) {

            // Closed before the null check, so the dialog also goes away when the fetch fails.
            pDialog.dismiss();
            if (file_url == null) return;

            // Play this audio
            Intent intent = new Intent(AccountActivity.this, AudioActivity.class);
            intent.putExtra("id", audioId);
            intent.putExtra("url", audioUrl);
            intent.putExtra("title", audioTitle);
            intent.putExtra("duration", audioDuration);
            intent.putExtra("prev", audioPrev);
            intent.putExtra("next", audioNext);
            intent.putExtra("durationstring", audioDurationString);
            intent.putExtra("location", audioLocation);
            startActivity(intent);

        }
    }
}
