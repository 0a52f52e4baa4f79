/*
 * Posts the notification shown when a push message arrives; its text always comes from the last
 * played audio saved under AUDIO_FILE, never from the title and body passed in. getInstance keeps
 * one instance, bound to the first Context it is given. displayNotification parses the saved entry
 * with Gson and adds a share action backed by a text/plain send Intent. A tap opens MainActivity
 * with the AudioFile as an extra. Every post uses id 1, so each new notification replaces the one
 * before.
 */
package com.fenvidex.leonardravenhillsermons;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

public class MyNotificationManager {

    /**
     * Kept for the singleton's whole lifetime; MyFirebaseMessagingService passes the application
     * context.
     */
    private Context mCtx;
    private static MyNotificationManager mInstance;
    private FirebaseAnalytics mFirebaseAnalytics;

    private MyNotificationManager(Context context) {
        mCtx = context;
    }

    /**
     * synchronized so concurrent first calls create only one instance; Context arguments on later
     * calls are ignored.
     */
    public static synchronized MyNotificationManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MyNotificationManager(context);
        }
        return mInstance;
    }

    public void displayNotification(String title, String body){

        // Display the last listened instead
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Fallback when nothing is saved; its position "0" makes the body read "at 00:00".
        String defaultJson = "{\"audioDuration\":\"46:12\",\"audioDurationString\":\"00:46:12\",\"audioId\":\"1\",\"audioNext\":\"1\",\"audioPosition\":\"0\",\"audioPrev\":\"325\",\"audioTitle\":\"1 Corinthians 13 - Part 1\",\"audioUrl\":\"https://audio-bucket.example/1Cor13-version1-.mp3\"}";
        String audioFileJson = sharedPrefs.getString("AUDIO_FILE", defaultJson);

        // Initialize the json variables
        Gson gson = new Gson();
        final AudioFile audioFile = gson.fromJson(audioFileJson, AudioFile.class);

        String thisTitle = audioFile.getAudioTitle() + " - " + mCtx.getString(R.string.app_artist);
        // The position is in milliseconds, e.g. "125000" shows as "02:05".
        String thisBody = "Listen to " + audioFile.getAudioTitle() + " at " + milliSecondsToTimer(Long.parseLong(audioFile.getAudioPosition())) + " by " + mCtx.getString(R.string.app_artist);

        // Log the event
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCtx);
        mFirebaseAnalytics.logEvent("CreateNotification", null);


        // Share Intent

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, thisTitle);
        // Link to the ad-free version
        String extra = "Listen to " + audioFile.getAudioTitle() + " by " + mCtx.getString(R.string.app_artist) + "\n\n"
                + "Install Ad-Free Leonard Ravenhill Sermons (Audio):" + "\n" + "https://share-link.example/install";
        shareIntent.putExtra(Intent.EXTRA_TEXT, extra);

        // Unique request code for each share PendingIntent
        int random = (int) System.currentTimeMillis();
        // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent before this one is made.
        final PendingIntent pShareIntent = PendingIntent.getActivity(mCtx, random, shareIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mCtx, Constants.PUSH_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle(thisTitle)
                        .setContentText(thisBody)
                        //Dismisses the notification on click
                        .setAutoCancel(true)
                        //Share button
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .addAction(R.drawable.ic_action_share, mCtx.getString(R.string.share), pShareIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        Intent intent = new Intent(mCtx, MainActivity.class);
        // Possible because AudioFile is Serializable.
        intent.putExtra("audiofile", audioFile);
        // NEW_TASK is needed to start an activity from a non-activity Context, and CLEAR_TASK
        // empties the task first so MainActivity starts alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotifyMgr != null) {
            // Id 1 replaces any earlier notification this method posted.
            mNotifyMgr.notify(1, mBuilder.build());

        }

    }

    /**
     * Same formatting as in AccountActivity: [h:]mm:ss with hours shown only when non-zero, e.g.
     * 3,725,000 ms gives "1:02:05".
     */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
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

}
