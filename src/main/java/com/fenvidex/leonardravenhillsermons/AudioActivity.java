/*
 * Runs the sermon player screen. It takes the chosen audio's id, URL, title, durations and
 * neighbouring row offsets from the launching intent and starts AudioService with them. Playback
 * is mirrored in a seek bar, time labels and a media-style notification, and a one-second loop
 * saves the current position as JSON in shared preferences. Previous and next, whether tapped on
 * screen or broadcast from the notification, run an AsyncTask that fetches one row from the bucket
 * endpoint, overwrites the audio fields, swaps in a fresh MediaPlayer and restarts the service.
 * Notes are written to and listed live from the Firebase Realtime Database under per-user and
 * public paths keyed by audio id, with an anonymous sign-in when no user exists. The static
 * mPlayer and the audio fields are shared by the click handlers, the receiver, the hold-to-scan
 * runnable and the fetch tasks, whose background step writes the fields before onPostExecute reads
 * them.
 */
package com.fenvidex.leonardravenhillsermons;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.fenvidex.leonardravenhillsermons.helper.HttpJsonParser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Implements OnAudioFocusChangeListener so that onAudioFocusChange can be called with focus
 * changes; every focus loss case there tears the player down completely rather than pausing it.
 */
public class AudioActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Actions handled by updateActivity to show and dismiss pDialog while audio is loading; they
     * are private, so a sender has to use the same literal action strings.
     */
    private static final String START_PROGRESSBAR = "startprogress";
    private static final String END_PROGRESSBAR = "endprogress";

    /**
     * Public actions carried by the notification buttons built in setPlayIcon and setPauseIcon;
     * updateActivity maps them to getPrev, getNext and the play/pause toggle.
     */
    public static final String NOTIFICATION_PREV = "prevaudio";
    public static final String NOTIFICATION_NEXT = "nextaudio";
    public static final String NOTIFICATION_PAUSE = "pauseaudio";

    /**
     * Request code passed to requestPermissions in downloadAlert and matched again in
     * onRequestPermissionsResult, which ignores any other code.
     */
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1234;

    /**
     * Created while the activity is constructed on the main thread, so RptUpdater runs on that
     * thread and can touch views and mPlayer directly.
     */
    private Handler repeatUpdateHandler = new Handler();
    /**
     * Set true while the forward (increment) or rewind (decrement) button is held down; RptUpdater
     * reposts itself only while its flag stays set. Increment is tested first, so if both were set
     * only forward scanning would run.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;

    /**
     * Static, so the same player and Wi-Fi lock are reachable from other classes. The fetch tasks
     * replace the player and the focus handler sets it to null, so whoever reads it may find a
     * different instance or null.
     */
    public static MediaPlayer mPlayer;
    public static WifiManager.WifiLock wifiLock;
    /**
     * Total length in whole seconds, parsed by setDuration from audioDurationString; it is the
     * seek bar's maximum and the forward scan limit (duration*1000 ms).
     */
    int duration;

    /**
     * Last intent used to start AudioService; onDestroy hands it to stopService.
     */
    Intent serviceIntent;
    public int mValue;
    /**
     * Runs the one-second ticker started in onCreate; onDestroy removes it.
     */
    private Handler mHandler;

    private TextView titletext;
    private SeekBar seekbar;
    private TextView starttime;
    private TextView endtime;
    private TextView yourNotes;
    private TextView publicNotes;
    private TextView yourListText;
    private TextView publicListText;
    private ProgressBar publicProgressList;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    private ImageButton pauseButton;
    private ImageView download;
    private ImageView donate;
    private ImageView share;
    private ImageView note;
    private ListView yourList;
    private ListView publicList;
    private ScrollView myScrollView;
    private ProgressDialog pDialog;
    /**
     * Live list adapters for the current audio's private and public notes; getNext and getPrev
     * stop them before loadPrivate and loadPublic build replacements for the new audio id.
     */
    private FirebaseListAdapter privAdapter;
    private FirebaseListAdapter pubAdapter;
    /**
     * Bucket name and endpoint URL read from string resources and sent with every fetch request.
     */
    private String bucket;
    private String bucketurl;
    private EditText editNote;
    private Button OKbutton;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * State of the audio now loaded, first filled from intent extras and then overwritten by each
     * fetch task. audioPrev and audioNext hold row offsets as decimal strings, audioDuration the
     * shortened display form, audioDurationString the full HH:MM:SS form.
     */
    private String audioId;
    private String audioTitle;
    private String audioUrl;
    private String audioDuration;
    private String audioDurationString;
    private String audioPrev;
    private String audioNext;
    private String audioLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras every audio field stays null; the parse below needs audioDurationString,
        // so a launching intent has to supply durationstring in fixed-width HH:MM:SS form.
        Bundle bundle = getIntent().getExtras();
        if(bundle!= null) {
            audioId = bundle.getString("id");
            audioUrl = bundle.getString("url");
            audioTitle = bundle.getString("title");
            audioDuration = bundle.getString("duration");
            audioDurationString = bundle.getString("durationstring");
            audioPrev = bundle.getString("prev");
            audioNext = bundle.getString("next");
            audioLocation = bundle.getString("location");
        }

        // getSupportActionBar returns null when the theme has no action bar; catching the
        // NullPointerException lets the screen open without a title in that case.
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().setTitle(audioTitle);
        } catch (NullPointerException npe) {
            // no action bar available
        }

        setContentView(R.layout.activity_audio);

        seekbar = findViewById(R.id.seekBar);
        starttime = findViewById(R.id.starttime);
        endtime = findViewById(R.id.endtime);
        titletext = findViewById(R.id.titletext);

        prevButton = findViewById(R.id.prevButton);
        nextButton = findViewById(R.id.nextButton);
        pauseButton = findViewById(R.id.pauseButton);
        rewindButton = findViewById(R.id.rewindButton);
        forwardButton = findViewById(R.id.forwardButton);

        // endtime shows the display duration from the extras as given; it is not derived from the
        // parsed seconds.
        endtime.setText(audioDuration);
        titletext.setText(audioTitle + " - " + getString(R.string.app_artist));
        bucket = getString(R.string.bucket);
        bucketurl = getString(R.string.bucketurl);

        download = findViewById(R.id.download);
        donate = findViewById(R.id.donate);
        share = findViewById(R.id.share);
        note = findViewById(R.id.note);

        yourNotes = findViewById(R.id.yourNotes);
        yourList = findViewById(R.id.yourList);
        yourListText = findViewById(R.id.yourListText);

        publicNotes = findViewById(R.id.publicNotes);
        publicList = findViewById(R.id.publicList);
        publicProgressList = findViewById(R.id.publicListProgress);
        publicListText = findViewById(R.id.publicListText);

        myScrollView = findViewById(R.id.myScrollView);
        pDialog = new ProgressDialog(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AudioActivity.this);

        setDuration();

        //PLAY THE AUDIO FILE!!!
        initMediaPlayer();

        // Handler bound to the main thread. The runnable runs once right away and then reposts
        // itself every 1000 ms until onDestroy; on ticks where no player exists or nothing is
        // playing it only reschedules.
        mHandler = new Handler();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mPlayer != null && mPlayer.isPlaying()){
                    // Position in whole seconds to match the seek bar; converting back to
                    // milliseconds for the label drops the fraction, so 65,730 ms shows as 01:05.
                    int currentPosition = mPlayer.getCurrentPosition()/1000; //IN SECONDS
                    seekbar.setProgress(currentPosition);
                    String currentPositionFormatted = milliSecondsToTimer(currentPosition*1000);
                    starttime.setText("" + currentPositionFormatted);

                    // Snapshot of the current audio with the position in milliseconds as a string,
                    // serialized by Gson and stored under AUDIO_FILE each second, so the saved
                    // position lags playback by at most about a second.
                    AudioFile audioFile = new AudioFile(audioId, audioTitle, audioUrl, audioDuration, audioPrev, audioNext, audioDurationString, Integer.toString(mPlayer.getCurrentPosition()));
                    Gson gson = new Gson();
                    String json = gson.toJson(audioFile);

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AudioActivity.this);
                    // apply queues the write in the background instead of committing
                    // synchronously, so saving every second does not block the main thread.
                    sharedPreferences.edit().putString("AUDIO_FILE", json).apply();
                }
                mHandler.postDelayed(this, 1000);
            }
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by the ticker and by RptUpdater,
                // so only a drag seeks the player; without it every tick would seek to its own
                // position.
                if (mPlayer != null && fromUser)
                {
                    mPlayer.seekTo(progress*1000);
                    int currentPosition = mPlayer.getCurrentPosition()/1000; //IN SECONDS
                    starttime.setText("" + milliSecondsToTimer(currentPosition*1000));

                    // After a drag the on-screen icon and the notification are rebuilt to match
                    // whether the player is actually playing.
                    if(mPlayer.isPlaying()) {
                        setPauseIcon();
                    } else {
                        setPlayIcon();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("TapPrevious", null);
                getPrev();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is decided by isPlaying, and each branch rebuilds the notification so
                // that its middle action shows the matching image.
                if(mPlayer == null) return; // released on audio focus loss
                if(mPlayer.isPlaying()) {
                    mFirebaseAnalytics.logEvent("TapPause", null);
                    mPlayer.pause();
                    setPlayIcon();
                } else {
                    mFirebaseAnalytics.logEvent("TapPlay", null);
                    mPlayer.start();
                    setPauseIcon();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("TapNext", null);
                getNext();
            }
        });

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("TapDownload", null);
                downloadAlert();
            }
        });

        donate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The donate icon opens AboutUsActivity and is logged as TapAbout.
                mFirebaseAnalytics.logEvent("TapAbout", null);
                Intent intent = new Intent(AudioActivity.this, AboutUsActivity.class);
                startActivity(intent);
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("TapShare", null);
                // Shares plain text only: the subject is the title and artist, the body a fixed
                // install message; the audio file itself is not attached.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, audioTitle + " - " + getString(R.string.app_artist));
                String shareBody = "Install Ad-Free Anton Bosch Sermons (Audio):\n" +
                        "https://sermons-link.example/app";
                shareIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
                startActivity(Intent.createChooser(shareIntent,"Share " + audioTitle + " - " + getString(R.string.app_artist)));
            }
        });

        note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("TapNote", null);
                submitNote();
            }
        });

        // Both loaders list nothing when no Firebase user is signed in at this moment.
        loadPrivate();
        loadPublic();

        // One receiver covers the notification buttons, the loading-dialog broadcasts and
        // ACTION_AUDIO_BECOMING_NOISY, which the system sends when audio output is about to switch
        // to the speaker, such as when headphones are unplugged.
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFICATION_NEXT);
        filter.addAction(NOTIFICATION_PREV);
        filter.addAction(NOTIFICATION_PAUSE);
        filter.addAction(START_PROGRESSBAR);
        filter.addAction(END_PROGRESSBAR);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered here and unregistered first thing in onDestroy; the two calls must stay
        // paired, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        registerReceiver(updateActivity, filter);

        rewindButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN sets the flag and starts one RptUpdater chain; ACTION_UP or
                // ACTION_CANCEL clears the flag and the chain ends on its next run. Returning
                // false leaves the event for the button's default handling, which keeps the
                // pressed state and click behaviour.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    mAutoDecrement = true;
                    repeatUpdateHandler.post( new RptUpdater() );
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    if( event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL )
                        mAutoDecrement = false;
                }
                return false;
            }
        });

        forwardButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same press-and-hold scheme as rewind, driving forward scanning through
                // mAutoIncrement.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    mAutoIncrement = true;
                    repeatUpdateHandler.post( new RptUpdater() );
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    if( event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL )
                        mAutoIncrement = false;
                }
                return false;
            }
        });
    }

    /**
     * Hold-to-scan step: moves the player by 1000 ms and reposts a new instance after 30 ms while
     * the flag stays set, so holding scans about one second of audio every 30 ms, roughly 33 times
     * real speed. The chain stops when the flag clears or a bound is reached.
     */
    private class RptUpdater implements Runnable {
        public void run() {
            if(mPlayer == null) return; // released on audio focus loss
            if( mAutoIncrement ) {
                int currentPosition = mPlayer.getCurrentPosition() + 1000;
                // Forward scanning stops past the end: with duration 3909 s the last allowed
                // target is 3,909,000 ms, and beyond it nothing is reposted.
                if(currentPosition <= duration*1000) {
                    seekbar.setProgress(currentPosition/1000);
                    mPlayer.seekTo(currentPosition);
                    starttime.setText("" + milliSecondsToTimer(mPlayer.getCurrentPosition()));
                    repeatUpdateHandler.postDelayed( new RptUpdater(), 30);
                    // Reaching exactly the end position switches the icon and notification back to
                    // the play image.
                    if(currentPosition == duration*1000) //if song has finished
                        setPlayIcon();
                }
            } else if( mAutoDecrement ) {
                int currentPosition = mPlayer.getCurrentPosition() - 1000;
                // Rewind stops once the target would be 0 ms or below, so scanning halts just
                // short of the start; from 800 ms the target is -200 and nothing happens.
                if(currentPosition > 0) { //no negative value allowed for audio position
                    seekbar.setProgress(currentPosition/1000);
                    mPlayer.seekTo(currentPosition);
                    starttime.setText("" + milliSecondsToTimer(mPlayer.getCurrentPosition()));
                    repeatUpdateHandler.postDelayed( new RptUpdater(), 30);
                }
            }
        }
    }

    /**
     * The action-bar home arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the paused state: the play/pause image on the screen button and as the notification's
     * middle action. It posts notification id 1, replacing any earlier one, and setOngoing keeps
     * it from being swiped away.
     */
    private void setPlayIcon() {
        pauseButton.setImageResource(R.drawable.ic_action_playpause);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ravenhillauac);
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the body of the notification opens MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentNext = new Intent(NOTIFICATION_NEXT);
        // All three broadcasts use request code 0; they remain distinct PendingIntents because
        // their actions differ, and FLAG_UPDATE_CURRENT refreshes an existing match instead of
        // creating a new one.
        PendingIntent pendingIntentNext = PendingIntent.getBroadcast(getApplicationContext(), 0, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentPrev  = new Intent(NOTIFICATION_PREV);
        PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(getApplicationContext(), 0, intentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentPlay  = new Intent(NOTIFICATION_PAUSE);
        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new androidx.core.app.NotificationCompat.Builder(this, Constants.CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_action_play)
                .setLargeIcon(icon) // notification icon
                .setContentTitle(audioTitle)
                .setContentText(audioDuration)
                .setOngoing(true)
                .setContentIntent(resultPendingIntent)
                .addAction(R.drawable.ic_action_prev, "prev", pendingIntentPrev)
                .addAction(R.drawable.ic_action_playpause, "pause", pendingIntentPlay)
                .addAction(R.drawable.ic_action_next, "next", pendingIntentNext)
                .setStyle(new NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2 )).build();
        // MediaStyle's compact view lists actions by index in the order they were added: 0
        // previous, 1 play/pause, 2 next.
        mNotificationManager.notify(1, notification);

    }

    /**
     * Mirror of setPlayIcon for the playing state; only the screen image and the middle action
     * image differ.
     */
    private void setPauseIcon() {
        pauseButton.setImageResource(R.drawable.ic_action_pause);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ravenhillauac);
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentNext = new Intent(NOTIFICATION_NEXT);
        PendingIntent pendingIntentNext = PendingIntent.getBroadcast(getApplicationContext(), 0, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentPrev  = new Intent(NOTIFICATION_PREV);
        PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(getApplicationContext(), 0, intentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentPlay  = new Intent(NOTIFICATION_PAUSE);
        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new androidx.core.app.NotificationCompat.Builder(this, Constants.CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_action_play)
                .setLargeIcon(icon) // notification icon
                .setContentTitle(audioTitle)
                .setContentText(audioDuration)
                .setOngoing(true)
                .setContentIntent(resultPendingIntent)
                .addAction(R.drawable.ic_action_prev, "prev", pendingIntentPrev)
                .addAction(R.drawable.ic_action_pause, "pause", pendingIntentPlay)
                .addAction(R.drawable.ic_action_next, "next", pendingIntentNext)
                .setStyle(new NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2 )).build();
        mNotificationManager.notify(1, notification);
    }

    /**
     * Clears the current audio's notes before switching: stops both adapters so they no longer
     * follow the old audio's paths, hides both lists and shows the public spinner until the new
     * notes load. FetchNextAudioAsyncTask then loads the row at audioNext.
     */
    private void getNext() {
        if(privAdapter != null) {
            privAdapter.stopListening();
        }
        if(pubAdapter != null) {
            pubAdapter.stopListening();
        }
        publicList.setVisibility(View.GONE);
        publicNotes.setVisibility(View.INVISIBLE);
        publicListText.setVisibility(View.INVISIBLE);
        publicProgressList.setVisibility(View.VISIBLE);
        yourList.setVisibility(View.GONE);
        yourNotes.setVisibility(View.INVISIBLE);
        yourListText.setVisibility(View.INVISIBLE);

        new FetchNextAudioAsyncTask().execute();
    }

    /**
     * Same teardown as getNext, then loads the row at audioPrev.
     */
    private void getPrev() {
        if(privAdapter != null) {
            privAdapter.stopListening();
        }
        if(pubAdapter != null) {
            pubAdapter.stopListening();
        }
        publicList.setVisibility(View.GONE);
        publicNotes.setVisibility(View.INVISIBLE);
        publicListText.setVisibility(View.INVISIBLE);
        publicProgressList.setVisibility(View.VISIBLE);
        yourList.setVisibility(View.GONE);
        yourNotes.setVisibility(View.INVISIBLE);
        yourListText.setVisibility(View.INVISIBLE);

        new FetchPrevAudioAsyncTask().execute();
    }

    /**
     * Formats milliseconds as [H:]MM:SS, leaving out the hour part under an hour. For 3,909,000
     * ms: hours 1, minutes 309,000 / 60,000 = 5, seconds 9,000 / 1000 = 9, giving 1:05:09; 309,000
     * ms gives 05:09. Hours are not padded and any fraction of a second is dropped.
     */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";
        String minutesString;

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        // Minutes and seconds come from the remainder after whole hours, so each stays below 60.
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
            secondsString = "" + seconds;
        }

        // Prepending 0 to minutes if it is one digit
        if(minutes < 10){
            minutesString = "0" + minutes;
        }else{
            minutesString = "" + minutes;
        }

        finalTimerString = finalTimerString + minutesString + ":" + secondsString;

        //return timer string
        return finalTimerString;
    }

    /**
     * Confirmation dialog before a download. The positive button checks WRITE_EXTERNAL_STORAGE and
     * either downloads right away or requests the permission, with the outcome arriving in
     * onRequestPermissionsResult; the negative button only closes the dialog.
     */
    private void downloadAlert() {

        new AlertDialog.Builder(this)
                .setTitle("Download " + audioTitle + " - " + getString(R.string.app_artist))
                .setMessage("Are you sure you would like to download this file?\n\n" +
                        "If you live in an area where Christians are persecuted, consider to install and run an app that allows you to use the Internet anonymously before making this download.\n\n" +
                        "Downloading the file will take some space on your device.")
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //WRITE_EXTERNAL_STORAGE
                        mFirebaseAnalytics.logEvent("TapDownloadAlertYes", null);

                        // When the permission is missing a toast appears first and both branches
                        // request it, so the rationale check does not change what happens.
                        if(ContextCompat.checkSelfPermission( AudioActivity.this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getApplicationContext(), "Download impossible without your permission!", Toast.LENGTH_LONG).show();
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(AudioActivity.this, WRITE_EXTERNAL_STORAGE)) {
                                ActivityCompat.requestPermissions(AudioActivity.this, new String[] {WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(AudioActivity.this, new String[] {WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                            }
                        } else {
                            //YOU ARE GRANTED PERMISSION, SO GO AHEAD AND DOWNLOAD
                            downloadFile();
                        }
                    }})
                .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Only the write-storage request code is handled, and the download starts only when the first
     * result is granted; an empty result array, as on a cancelled request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile();
                } else {
                    Toast.makeText(getApplicationContext(), "Download impossible without your permission!", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Hands the current audioUrl to the system DownloadManager, which downloads in the background
     * and keeps a notification shown during and after the transfer; the file lands in the public
     * Downloads folder.
     */
    private void downloadFile() {
        mFirebaseAnalytics.logEvent("TapDownloadPermissionYes", null);

        //Code to download files
        String fileName = audioUrl.substring(audioUrl.lastIndexOf('/') + 1);
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(audioUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(audioTitle + " - " + getString(R.string.app_artist));
        request.setDescription("Downloading...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Hidden from the Downloads app list, though the file is still written to the public
        // directory.
        request.setVisibleInDownloadsUi(false);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        downloadManager.enqueue(request);
        Toast.makeText(getApplicationContext(), "Downloading...", Toast.LENGTH_SHORT).show();
    }

    /**
     * All three loss kinds, including transient and can-duck, stop and release the player and set
     * mPlayer to null, so playback does not come back by itself when focus returns; prev and next
     * then play on a new player.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                mFirebaseAnalytics.logEvent("AudioFocusLoss", null);
                // Lost focus for an unbounded amount of time.  Stop playback and release media player
                if (mPlayer.isPlaying()) mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFirebaseAnalytics.logEvent("AudioFocusLossTransient", null);
                // Lost focus for a short time; stop playback and release media player
                if (mPlayer.isPlaying()) mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFirebaseAnalytics.logEvent("AudioFocusLossTransientCanDuck", null);
                // Lost focus for a short time; stop playback and release media player
                if (mPlayer.isPlaying()) mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                break;
        }//eo switch
    }

    /**
     * Parses audioDurationString into duration and makes it the seek bar's maximum; onCreate and
     * each fetch task's onPostExecute call it for the audio that became current.
     */
    private void setDuration() {
        // LET'S CALCULATE THE DURATION!
        int hours = Integer.parseInt(audioDurationString.substring(0, 2).replaceAll("^0?", ""));
        int mins = Integer.parseInt(audioDurationString.substring(3, 5).replaceAll("^0?", ""));
        int secs = Integer.parseInt(audioDurationString.substring(6).replaceAll("^0?", ""));
        // Fixed-width HH:MM:SS: characters 0 and 1 are hours, 3 and 4 minutes, 6 onward seconds,
        // each with one leading zero removed. For 01:05:09 that gives 1, 5 and 9, so duration =
        // 3600 + 300 + 9 = 3909 seconds.
        duration = ( hours * 60 * 60 ) + ( mins * 60 ) + ( secs ); //SO WE CAN CALCULATE START & END TIMES

        // The seek bar works in whole seconds, so every seek below multiplies progress by 1000 to
        // get the milliseconds MediaPlayer expects.
        seekbar.setMax(duration);
    }

    /**
     * Creates a fresh MediaPlayer and starts AudioService with the URL, title, display duration
     * and location, showing a non-cancellable loading dialog that an END_PROGRESSBAR broadcast
     * later dismisses.
     */
    private void initMediaPlayer() {

        //PLAY THE AUDIO FILE!!!
        mFirebaseAnalytics.logEvent("InitMediaPlayer", null);
        mPlayer = new MediaPlayer();
        serviceIntent = new Intent(AudioActivity.this, AudioService.class);
        serviceIntent.putExtra("url", audioUrl);
        serviceIntent.putExtra("title", audioTitle);
        serviceIntent.putExtra("duration", audioDuration);
        serviceIntent.putExtra("location", audioLocation);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // From Android 8 a service started while the app may be in the background has to go
        // through startForegroundService, which requires the service to call startForeground
        // promptly; older versions use plain startService. The dialog steps are identical in both
        // branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //SHOW PROGRESS DIALOG
            if(pDialog.isShowing()) pDialog.dismiss();
            pDialog.setMessage("Loading. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();

            startForegroundService(serviceIntent);
        } else {

            //SHOW PROGRESS DIALOG
            if(pDialog.isShowing()) pDialog.dismiss();
            pDialog.setMessage("Loading. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();

            startService(serviceIntent);
        }
    }

    /**
     * Note dialog: the text is capped at 500 characters and OK stays disabled at 30% alpha until
     * noteWatcher sees at least 3 characters. OK writes the note to the Realtime Database, signing
     * in anonymously first when nobody is signed in.
     */
    private void submitNote() {
        final Dialog dialog = new Dialog(AudioActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.note_prompt);
        dialog.setTitle("Write note");

        ImageButton closeButton = dialog.findViewById(R.id.btnCancel);

        editNote = dialog.findViewById(R.id.editNote);
        OKbutton = dialog.findViewById(R.id.OKbutton);

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(500);
        editNote.setFilters(filterArray);
        // editNote and OKbutton are fields so that noteWatcher can reach them; they always point
        // to the views of the most recently opened dialog.
        editNote.addTextChangedListener(noteWatcher);
        editNote.setError("Please enter your note!");
        OKbutton.setEnabled(false);
        OKbutton.setAlpha(.3f);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("NoteCancelled", null);
                dialog.dismiss();
            }
        });

        OKbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This local editNote shadows the field; both refer to the same view in this
                // dialog.
                EditText editNote = dialog.findViewById(R.id.editNote);
                String note = editNote.getText().toString();
                RadioButton privButton = dialog.findViewById(R.id.pub);

                boolean privBoolean;

                // privBoolean is true unless the radio button with id pub is checked. True writes
                // only to the user's own paths; false also writes a copy under
                // notes/public/<audioId>.
                if(privButton.isChecked()) {
                    privBoolean = false;
                } else {
                    privBoolean = true;
                }

                // ServerValue.TIMESTAMP is a placeholder the database replaces with its own time
                // in milliseconds on each write, so every copy of the note gets a server time
                // instead of device time.
                Object timeStamp = ServerValue.TIMESTAMP;

                if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                    mFirebaseAnalytics.logEvent("NoteAdded", null);

                    String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

                    // Private case: one Note under notes/<uid>/<audioId>, which loadPrivate lists,
                    // and one YourNote that also carries the audio title under notes/<uid>/all.
                    if(privBoolean) {

                        String refUrl = "notes/" + uid + "/";

                        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                        DatabaseReference ref = firebaseDatabase.getReference(refUrl + audioId);
                        // push().getKey() only generates a unique, time-ordered key on the device;
                        // the actual write happens in setValue on that child.
                        String pushKey = ref.push().getKey();
                        Note userNote = new Note(audioId, note, privBoolean, uid, false, 0, timeStamp);
                        Log.i("ERROR:", "" + userNote);
                        ref.child(pushKey).setValue(userNote);

                        DatabaseReference refAll = firebaseDatabase.getReference("notes/" + uid + "/all/");
                        String pushKeyAll = refAll.push().getKey();
                        YourNote allNote = new YourNote(audioId, note, privBoolean, uid, false, 0, audioTitle, timeStamp);
                        refAll.child(pushKeyAll).setValue(allNote);

                    } else {

                        // Public case writes three records: the user's own copy, a public copy
                        // that loadPublic lists, and the all-notes entry. The writes are
                        // independent, so one can succeed while another fails.
                        String refUrlPrivate = "notes/" + uid + "/";

                        FirebaseDatabase firebaseDatabasePrivate = FirebaseDatabase.getInstance();
                        DatabaseReference refPrivate = firebaseDatabasePrivate.getReference(refUrlPrivate + audioId);
                        String pushKeyPriv = refPrivate.push().getKey();
                        Note userPrivateNote = new Note(audioId, note, privBoolean, uid, false, 0, timeStamp);
                        refPrivate.child(pushKeyPriv).setValue(userPrivateNote);

                        String refUrlPublic = "notes/public/";
                        FirebaseDatabase firebaseDatabasePublic = FirebaseDatabase.getInstance();
                        DatabaseReference refPublic = firebaseDatabasePublic.getReference(refUrlPublic + audioId);
                        String pushKeyPub = refPublic.push().getKey();
                        Note publicNote = new Note(audioId, note, privBoolean, uid, false, 0, timeStamp);
                        refPublic.child(pushKeyPub).setValue(publicNote);

                        DatabaseReference refAll = firebaseDatabasePrivate.getReference("notes/" + uid + "/all/");
                        String pushKeyAll = refAll.push().getKey();
                        YourNote allNote = new YourNote(audioId, note, privBoolean, uid, false, 0, audioTitle, timeStamp);
                        refAll.child(pushKeyAll).setValue(allNote);

                    }

                    // The toast is centred and its text enlarged to 18 by reaching into the first
                    // child of its default view.
                    Toast toast = Toast.makeText(AudioActivity.this, "Your note has been saved!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    ViewGroup group = (ViewGroup) toast.getView();
                    if (group != null) {
                        TextView messageTextView = (TextView) group.getChildAt(0);
                        messageTextView.setTextSize(18);
                    }
                    toast.show();

                    dialog.dismiss();

                } else {
                    // Reached only when there is no current user: signs in anonymously, then
                    // repeats the same writes under the new uid; userNote and privPub are final
                    // copies so the callback can read them.
                    FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    FirebaseUser user = mAuth.getCurrentUser();

                    if(user == null){

                        final String userNote = note;
                        final boolean privPub = privBoolean;

                        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(AudioActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                // The listener is tied to this activity, so it is dropped if the
                                // activity stops before sign-in completes.
                                if (task.isSuccessful()) {
                                    mFirebaseAnalytics.logEvent("FirebaseSignInSuccessNote", null);

                                    mFirebaseAnalytics.logEvent("NoteAdded", null);

                                    String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

                                    if(privPub) {

                                        String refUrl = "notes/" + uid + "/";

                                        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                                        DatabaseReference ref = firebaseDatabase.getReference(refUrl + audioId);
                                        String pushKey = ref.push().getKey();
                                        Note newNote = new Note(audioId, userNote, privPub, uid, false, 0, timeStamp);
                                        Log.i("ERROR:", "" + newNote);
                                        ref.child(pushKey).setValue(newNote);

                                        DatabaseReference refAll = firebaseDatabase.getReference("notes/" + uid + "/all/");
                                        String pushKeyAll = refAll.push().getKey();
                                        YourNote allNote = new YourNote(audioId, userNote, privPub, uid, false, 0, audioTitle, timeStamp);
                                        refAll.child(pushKeyAll).setValue(allNote);

                                    } else {

                                        String refUrlPrivate = "notes/" + uid + "/";

                                        FirebaseDatabase firebaseDatabasePrivate = FirebaseDatabase.getInstance();
                                        DatabaseReference refPrivate = firebaseDatabasePrivate.getReference(refUrlPrivate + audioId);
                                        String pushKeyPriv = refPrivate.push().getKey();
                                        Note userPrivateNote = new Note(audioId, userNote, privPub, uid, false, 0, timeStamp);
                                        refPrivate.child(pushKeyPriv).setValue(userPrivateNote);

                                        String refUrlPublic = "notes/public/";
                                        FirebaseDatabase firebaseDatabasePublic = FirebaseDatabase.getInstance();
                                        DatabaseReference refPublic = firebaseDatabasePublic.getReference(refUrlPublic + audioId);
                                        String pushKeyPub = refPublic.push().getKey();
                                        Note publicNote = new Note(audioId, userNote, privPub, uid, false, 0, timeStamp);
                                        refPublic.child(pushKeyPub).setValue(publicNote);

                                        DatabaseReference refAll = firebaseDatabasePrivate.getReference("notes/" + uid + "/all/");
                                        String pushKeyAll = refAll.push().getKey();
                                        YourNote allNote = new YourNote(audioId, userNote, privPub, uid, false, 0, audioTitle, timeStamp);
                                        refAll.child(pushKeyAll).setValue(allNote);

                                    }
                                    // Now that a user is signed in, list the notes
                                    loadPrivate();
                                    loadPublic();

                                    Toast toast = Toast.makeText(AudioActivity.this, "Your note has been saved!", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    ViewGroup group = (ViewGroup) toast.getView();
                                    if (group != null) {
                                        TextView messageTextView = (TextView) group.getChildAt(0);
                                        messageTextView.setTextSize(18);
                                    }
                                    toast.show();

                                    dialog.dismiss();

                                } else {
                                    // On a failed sign-in nothing is written and the dialog
                                    // closes, so the typed note is discarded.
                                    mFirebaseAnalytics.logEvent("FirebaseSignInFailedNote", null);
                                    Toast toast = Toast.makeText(AudioActivity.this, "Error! Unable to log you in.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    ViewGroup group = (ViewGroup) toast.getView();
                                    if (group != null) {
                                        TextView messageTextView = (TextView) group.getChildAt(0);
                                        messageTextView.setTextSize(18);
                                    }
                                    toast.show();

                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                }
            }
        });

        dialog.show();

    }

    /**
     * Main-thread receiver for the actions registered in onCreate. Each action matches at most one
     * branch: the progress actions show or hide pDialog, next and previous take the same path as
     * the buttons, and pause or becoming-noisy flip playback and rebuild the notification.
     */
    private BroadcastReceiver updateActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(START_PROGRESSBAR)) {
                //SHOW THE PROGRESSBAR
                if(pDialog.isShowing()) pDialog.dismiss();
                // Same reset-then-show sequence as initMediaPlayer, keeping the dialog
                // non-cancellable while loading.
                pDialog.setMessage("Loading. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();

                Log.i("NOTIF:", "start");
            }

            if (action.equals(END_PROGRESSBAR)) {
                //HIDE THE PROGRESSBAR
                pDialog.dismiss();
                Log.i("NOTIF:", "end");
            }

            if(action.equals(NOTIFICATION_NEXT)){

                getNext();
            }

            if(action.equals(NOTIFICATION_PREV)){

                getPrev();
            }

            // Becoming-noisy shares the pause branch, but only a tap on the notification's middle
            // button starts playback again.
            if(action.equals(NOTIFICATION_PAUSE)
                    || action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            ){
                if(mPlayer == null) return; // released on audio focus loss
                if(mPlayer.isPlaying()) {
                    mPlayer.pause();
                    setPlayIcon();
                } else if (action.equals(NOTIFICATION_PAUSE)) {
                    mPlayer.start();
                    setPauseIcon();
                }

            }

        }
    };

    /**
     * OK is enabled at 3 or more characters and disabled, with the error hint set, below that;
     * only onTextChanged does any work.
     */
    private final TextWatcher noteWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(editNote.length() < 3) {
                editNote.setError("Please enter your note!");
                OKbutton.setAlpha(.3f);
                OKbutton.setEnabled(false);
            } else {
                OKbutton.setAlpha(1f);
                OKbutton.setEnabled(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Lists the signed-in user's notes for the current audioId from notes/<uid>/<audioId>, keeping
     * only entries whose hidden child is false. Runs from onCreate and after every track change,
     * each time replacing privAdapter.
     */
    private void loadPrivate() {

        if(FirebaseAuth.getInstance().getCurrentUser() != null) {

            final Query queryPrivate = FirebaseDatabase.getInstance()
                    .getReference("notes/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + audioId)
                    .orderByChild("hidden").equalTo(false);

            FirebaseListOptions<Note> privOptions = new FirebaseListOptions.Builder<Note>()
                    .setQuery(queryPrivate, Note.class)
                    .setLayout(R.layout.note_item)
                    .build();

            // getItem reverses the order, populateView renders the time and text of a row, and
            // onDataChanged resizes the list and toggles the empty text.
            privAdapter = new FirebaseListAdapter<Note>(privOptions) {

                @Override
                public void onError(@NonNull DatabaseError e) {
                    super.onError(e);
                }

                @Override
                public Note getItem(int position) {
                    // Reverses the list: with 5 items position 0 maps to index 4. Entries with
                    // equal hidden values are ordered by key, and push keys sort by creation time,
                    // so the newest notes appear first.
                    return super.getItem(this.getCount() - 1 - position);
                }

                @Override
                protected void populateView(View v, Note model, int position) {

                    // timestamp holds server milliseconds; toString and Long.valueOf turn it into
                    // a Date, and PrettyTime renders it relative to now, such as 5 minutes ago.
                    String timeAgo = new PrettyTime().format(new Date(Long.valueOf(model.timestamp.toString())));
                    ((TextView) v.findViewById(R.id.note_time)).setText(timeAgo);
                    ((TextView) v.findViewById(R.id.note_text)).setText("" + model.note);
                }

                @Override
                public void onDataChanged() {
                    // A one-off read of the same query decides visibility: any data shows the
                    // list, none shows the empty text. The height is set first because the list
                    // sits inside a scroll view and would otherwise not show all rows.
                    queryPrivate.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            getTotalHeightofListView(yourList);

                            if(dataSnapshot.exists()) {
                                yourList.setVisibility(View.VISIBLE);
                                yourNotes.setVisibility(View.VISIBLE);
                                yourListText.setVisibility(View.INVISIBLE);
                            } else {
                                yourList.setVisibility(View.INVISIBLE);
                                yourNotes.setVisibility(View.VISIBLE);
                                yourListText.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }
            };

            // Looked up again before attaching the adapter; startListening begins the live query,
            // and the stopListening calls in getNext and getPrev end it.
            yourList = findViewById(R.id.yourList);
            yourList.setAdapter(privAdapter);
            privAdapter.startListening();
        }
    }

    /**
     * Public counterpart of loadPrivate: reads notes/public/<audioId> filtered the same way. It
     * also needs a signed-in user even though the path is not per user, and it hides the spinner
     * shown by getNext or getPrev once the existence check returns, or at once without a user.
     */
    private void loadPublic() {

        if(FirebaseAuth.getInstance().getCurrentUser() != null){

            final Query queryPublic = FirebaseDatabase.getInstance()
                    .getReference("notes/public/" + audioId)
                    .orderByChild("hidden").equalTo(false);

            FirebaseListOptions<Note> pubOptions = new FirebaseListOptions.Builder<Note>()
                    .setQuery(queryPublic, Note.class)
                    .setLayout(R.layout.note_item)
                    .build();

            pubAdapter = new FirebaseListAdapter<Note>(pubOptions) {

                @Override
                public void onError(@NonNull DatabaseError e) {
                    super.onError(e);
                }

                @Override
                public Note getItem(int position) {
                    return super.getItem(this.getCount() - 1 - position);
                }

                @Override
                protected void populateView(View v, Note model, int position) {

                    String timeAgo = new PrettyTime().format(new Date(Long.valueOf(model.timestamp.toString())));
                    ((TextView) v.findViewById(R.id.note_time)).setText(timeAgo);
                    ((TextView) v.findViewById(R.id.note_text)).setText("" + model.note);

                }

                @Override
                public void onDataChanged() {
                    queryPublic.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            // The spinner is hidden in both branches, so it disappears whether or
                            // not any public notes exist.
                            getTotalHeightofListView(publicList);

                            if (dataSnapshot.exists()) {
                                publicList.setVisibility(View.VISIBLE);
                                publicNotes.setVisibility(View.VISIBLE);
                                publicListText.setVisibility(View.INVISIBLE);
                                publicProgressList.setVisibility(View.INVISIBLE);
                            } else {
                                publicList.setVisibility(View.INVISIBLE);
                                publicNotes.setVisibility(View.VISIBLE);
                                publicListText.setVisibility(View.VISIBLE);
                                publicProgressList.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }
            };

            publicList = findViewById(R.id.publicList);
            publicList.setAdapter(pubAdapter);
            pubAdapter.startListening();
        } else {
            publicProgressList.setVisibility(View.INVISIBLE);
        }
    }

    // Sizes the list view to the full height of its items so it can sit inside a scroll view
    public void getTotalHeightofListView(ListView listView) {

        ListAdapter mAdapter = listView.getAdapter();

        if (mAdapter == null) {
            return;
        }

        // Total = padding + each row measured at most the list's width with unbounded height +
        // dividers between rows + 4 px per row. For 3 rows of 100 px, padding 10 + 10 and divider
        // 2: 20 + 300 + 4 + 12 = 336.
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();

        // AT_MOST with the list's current width lets rows that wrap their text report their full
        // height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

        int i;

        for (i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);

            if (mView != null) {
                // Rows from getView(i, null, ...) are new and not attached, so they get explicit
                // wrap-content params before being measured.
                mView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                mView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                totalHeight += mView.getMeasuredHeight();
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // After the loop i equals the row count, so i*4 adds 4 px per row on top of the dividers.
        params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1)) + i*4;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Loads the row at offset audioId and makes it current, using the same request and hand-over
     * as the previous and next tasks.
     */
    private class FetchThisAudioAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //SHOW THE PROGRESSBAR
            if(pDialog.isShowing()) pDialog.dismiss();
            pDialog.setMessage("Loading. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            HttpJsonParser httpJsonParser = new HttpJsonParser();
            Map<String, String> httpParams = new HashMap<>();
            httpParams.put("bucket", bucket);
            httpParams.put("offset", "" + audioId);
            httpParams.put("limit", "1");
            // GET request to bucketurl with bucket, offset and limit 1. The response is read for
            // success, data (one row with title, id, filename and duration), url (the prefix
            // joined to filename) and rows (the total count used for wrapping).
            JSONObject jsonObject = httpJsonParser.makeHttpRequest(bucketurl, "GET", httpParams);

            try {

                int success = jsonObject.getInt("success");
                if (success == 1) {

                    JSONArray data = jsonObject.getJSONArray("data");
                    String theUrl = jsonObject.getString("url");
                    int rows = jsonObject.getInt("rows");

                    JSONObject item = data.getJSONObject(0);

                    String tempTitle = item.getString("title");
                    String tempId = item.getString("id");
                    String fileName = item.getString("filename");
                    String tempUrl = theUrl + fileName;
                    // Shortens the duration for display: 00:05:09 loses 00:0 and becomes 5:09,
                    // 00:15:09 loses 00: and becomes 15:09, and 01:05:09 loses one 0 and becomes
                    // 1:05:09.
                    String tempDuration = (item.getString("duration")).replaceAll("^0(?:0:0?)?", "");

                    int tempNext;
                    int tempPrev;

                    // Here the neighbours are computed from the index in audioNext, not from the
                    // fetched offset.
                    int tempPrevPre = Integer.parseInt(audioNext) - 1;
                    int tempNextPre = Integer.parseInt(audioNext) + 1;

                    if(tempPrevPre < 0) {
                        tempPrev = rows - 1;
                    } else {
                        tempPrev = tempPrevPre;
                    }

                    if(tempNextPre > rows - 1) {
                        tempNext = 0;
                    } else {
                        tempNext = tempNextPre;
                    }

                    // The fields change only when success is 1; otherwise, and on a JSON error,
                    // onPostExecute keeps the audio that was already set playing.
                    audioId = tempId;
                    audioTitle = tempTitle;
                    audioUrl = tempUrl;
                    audioDuration = tempDuration;
                    audioPrev = "" + tempPrev;
                    audioNext = "" + tempNext;
                    audioDurationString = item.getString("duration");
                    // A fetched track always gets location 0, while the first track takes its
                    // location from the launch extras.
                    audioLocation = "0";
                    return audioUrl;
                }
            } catch (JSONException jsone) {
                jsone.printStackTrace();
                // Toasts have to be shown on the main thread, so the error message is posted there
                // from doInBackground.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Something is wrong. Please check your Internet connection and try again!", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            //LOAD THE NOTES
            loadPrivate();
            // Notes are reloaded for the new audioId, replacing the adapters stopped in getNext or
            // getPrev.
            loadPublic();
            // Nothing was fetched: the current audio plays on
            if (result == null) {
                pDialog.dismiss();
                return;
            }

            //CHANGE THE TITLETEXT, DURATION, THE BUTTONS, & START THE AUDIO

            getSupportActionBar().setTitle(audioTitle);
            endtime.setText(audioDuration);
            setDuration();
            titletext.setText(audioTitle + " - " + getString(R.string.app_artist));
            // The pause image is shown before the service starts, on the assumption that the new
            // audio will play.
            setPauseIcon();

            // The old player is released before a new one replaces the static reference, so the
            // previous instance's native resources are freed and it is not used again.
            if(mPlayer != null) mPlayer.release(); //MUST CALL RELEASE!!!
            mPlayer = new MediaPlayer();

            serviceIntent = new Intent(AudioActivity.this, AudioService.class);
            serviceIntent.putExtra("url", audioUrl);
            serviceIntent.putExtra("title", audioTitle);
            serviceIntent.putExtra("duration", audioDuration);
            serviceIntent.putExtra("location", audioLocation);

            // This hand-over uses startService on every Android version, unlike initMediaPlayer.
            startService(serviceIntent);

        }
    }

    /**
     * Fetches the row at offset audioPrev and makes it current; its neighbours become audioPrev -
     * 1 and audioPrev + 1, wrapped into 0..rows-1.
     */
    private class FetchPrevAudioAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //SHOW THE PROGRESSBAR
            if(pDialog.isShowing()) pDialog.dismiss();
            pDialog.setMessage("Loading. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            HttpJsonParser httpJsonParser = new HttpJsonParser();
            Map<String, String> httpParams = new HashMap<>();
            httpParams.put("bucket", bucket);
            httpParams.put("offset", "" + audioPrev);//AUDIOPREV
            httpParams.put("limit", "1");
            // Same request and response shape as the other fetch tasks, with audioPrev as the
            // offset.
            JSONObject jsonObject = httpJsonParser.makeHttpRequest(bucketurl, "GET", httpParams);

            try {

                int success = jsonObject.getInt("success");
                if (success == 1) {

                    JSONArray data = jsonObject.getJSONArray("data");
                    String theUrl = jsonObject.getString("url");
                    int rows = jsonObject.getInt("rows");

                    JSONObject item = data.getJSONObject(0);

                    String tempTitle = item.getString("title");
                    String tempId = item.getString("id");
                    String fileName = item.getString("filename");
                    String tempUrl = theUrl + fileName;
                    String tempDuration = (item.getString("duration")).replaceAll("^0(?:0:0?)?", "");

                    int tempNext;
                    int tempPrev;

                    // With rows 10 and audioPrev 0, prev would be -1 and wraps to 9 while next is
                    // 1; with audioPrev 9, prev is 8 and next would be 10 > 9 so it wraps to 0.
                    int tempPrevPre = Integer.parseInt(audioPrev) - 1;
                    int tempNextPre = Integer.parseInt(audioPrev) + 1;

                    if(tempPrevPre < 0) {
                        tempPrev = rows - 1;
                    } else {
                        tempPrev = tempPrevPre;
                    }

                    if(tempNextPre > rows - 1) {
                        tempNext = 0;
                    } else {
                        tempNext = tempNextPre;
                    }

                    audioId = tempId;
                    audioTitle = tempTitle;
                    audioUrl = tempUrl;
                    audioDuration = tempDuration;
                    audioPrev = "" + tempPrev;
                    audioNext = "" + tempNext;
                    audioDurationString = item.getString("duration");
                    // The background thread writes these fields; AsyncTask makes them visible to
                    // onPostExecute, which reads them on the main thread.
                    audioLocation = "0";
                    return audioUrl;
                }
            } catch (JSONException jsone) {
                jsone.printStackTrace();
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
         * Same hand-over as the other tasks: reload notes, update the labels and icon, release and
         * replace the player, restart AudioService with the new extras.
         */
        @Override
        protected void onPostExecute(String result) {

            //LOAD THE NOTES
            loadPrivate();
            loadPublic();
            // Nothing was fetched: the current audio plays on
            if (result == null) {
                pDialog.dismiss();
                return;
            }

            //CHANGE THE TITLETEXT, DURATION, THE BUTTONS, & START THE AUDIO
            getSupportActionBar().setTitle(audioTitle);
            endtime.setText(audioDuration);
            setDuration();
            titletext.setText(audioTitle + " - " + getString(R.string.app_artist));
            setPauseIcon();
            if(mPlayer != null) mPlayer.release(); //MUST CALL RELEASE!!!
            mPlayer = new MediaPlayer();

            serviceIntent = new Intent(AudioActivity.this, AudioService.class);
            serviceIntent.putExtra("url", audioUrl);
            serviceIntent.putExtra("title", audioTitle);
            serviceIntent.putExtra("duration", audioDuration);
            serviceIntent.putExtra("location", audioLocation);

            startService(serviceIntent);

        }
    }

    /**
     * Fetches the row at offset audioNext and makes it current; with rows 10 and audioNext 9 the
     * new current row is 9, prev becomes 8 and next wraps to 0.
     */
    private class FetchNextAudioAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //SHOW THE PROGRESSBAR
            if(pDialog.isShowing()) pDialog.dismiss();
            pDialog.setMessage("Loading. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            HttpJsonParser httpJsonParser = new HttpJsonParser();
            Map<String, String> httpParams = new HashMap<>();
            httpParams.put("bucket", bucket);
            httpParams.put("offset", "" + audioNext);//AUDIONEXT
            httpParams.put("limit", "1");
            // Same request and response shape as the other fetch tasks, with audioNext as the
            // offset.
            JSONObject jsonObject = httpJsonParser.makeHttpRequest(bucketurl, "GET", httpParams);

            try {

                int success = jsonObject.getInt("success");
                if (success == 1) {

                    JSONArray data = jsonObject.getJSONArray("data");
                    String theUrl = jsonObject.getString("url");
                    int rows = jsonObject.getInt("rows");

                    JSONObject item = data.getJSONObject(0);

                    String tempTitle = item.getString("title");
                    String tempId = item.getString("id");
                    String fileName = item.getString("filename");
                    String tempUrl = theUrl + fileName;
                    String tempDuration = (item.getString("duration")).replaceAll("^0(?:0:0?)?", "");

                    int tempNext;
                    int tempPrev;

                    int tempPrevPre = Integer.parseInt(audioNext) - 1;
                    // Neighbours are audioNext - 1 and audioNext + 1 before wrapping; below 0
                    // wraps to rows - 1, above rows - 1 wraps to 0.
                    int tempNextPre = Integer.parseInt(audioNext) + 1;

                    if(tempPrevPre < 0) {
                        tempPrev = rows - 1;
                    } else {
                        tempPrev = tempPrevPre;
                    }

                    if(tempNextPre > rows - 1) {
                        tempNext = 0;
                    } else {
                        tempNext = tempNextPre;
                    }

                    audioId = tempId;
                    audioTitle = tempTitle;
                    audioUrl = tempUrl;
                    audioDuration = tempDuration;
                    audioPrev = "" + tempPrev;
                    audioNext = "" + tempNext;
                    audioDurationString = item.getString("duration");
                    audioLocation = "0";
                    return audioUrl;
                }
            } catch (JSONException jsone) {
                jsone.printStackTrace();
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
         * Same hand-over as the previous task, applied to the fields just written in
         * doInBackground.
         */
        @Override
        protected void onPostExecute(String result) {

            //LOAD THE NOTES
            loadPrivate();
            loadPublic();
            // Nothing was fetched: the current audio plays on
            if (result == null) {
                pDialog.dismiss();
                return;
            }

            //CHANGE THE TITLETEXT, DURATION, THE BUTTONS, & START THE AUDIO
            getSupportActionBar().setTitle(audioTitle);
            endtime.setText(audioDuration);
            setDuration();
            titletext.setText(audioTitle + " - " + getString(R.string.app_artist));
            setPauseIcon();
            if(mPlayer != null) mPlayer.release(); //MUST CALL RELEASE!!!
            mPlayer = new MediaPlayer();

            serviceIntent = new Intent(AudioActivity.this, AudioService.class);
            serviceIntent.putExtra("url", audioUrl);
            serviceIntent.putExtra("title", audioTitle);
            serviceIntent.putExtra("duration", audioDuration);
            serviceIntent.putExtra("location", audioLocation);

            startService(serviceIntent);

        }
    }

    /**
     * Teardown order: unregister the receiver, stop the ticker, stop the service started with
     * serviceIntent, then reset and release the player and null the static reference, and finally
     * release the Wi-Fi lock if it is held.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(updateActivity);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

        stopService(serviceIntent);

        if(mPlayer != null) {
            // reset before release returns the player to its idle state; nulling the static field
            // keeps other code from using the released instance.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        if (wifiLock.isHeld()) wifiLock.release();
    }

    /**
     * Each resume gives the scroll view focus ahead of its children, so focus goes to it before
     * the note lists inside it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        myScrollView.setFocusableInTouchMode(true);
        myScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    }
}
