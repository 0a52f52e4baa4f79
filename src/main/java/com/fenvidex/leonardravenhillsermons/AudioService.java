/*
 * Streams one audio URL in the foreground through the MediaPlayer and Wi-Fi lock held in
 * AudioActivity's static fields, so AudioActivity.mPlayer must already exist before each start.
 * onStartCommand copies the url, title, duration and start position from the Intent, sets up the
 * player, starts asynchronous preparation and posts an ongoing notification with prev, pause and
 * next actions. When preparation ends, onPrepared broadcasts END_PROGRESSBAR, seeks to the saved
 * position and starts playback. onDestroy releases the player, clears the shared field and lets go
 * of the Wi-Fi lock.
 */
package com.fenvidex.leonardravenhillsermons;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.media.app.NotificationCompat;

import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Set from the latest start Intent; onPrepared reads audioLocation and audioTitle later, once
     * preparation ends.
     */
    String audioUrl, audioTitle, audioDuration, audioLocation;

    /**
     * Action names for the broadcasts that mark loading progress.
     */
    private static final String START_PROGRESSBAR = "startprogress";
    private static final String END_PROGRESSBAR = "endprogress";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Start position in milliseconds; it stays at the beginning if no Intent arrives.
        audioLocation = "0";

        if (intent != null){
            audioUrl = intent.getStringExtra("url");
            audioTitle = intent.getStringExtra("title");
            // Strips leading zero hours for the notification text, e.g. "00:46:12" becomes
            // "46:12".
            audioDuration = intent.getStringExtra("duration").replaceAll("^0(?:0:0?)?", "");
            audioLocation = intent.getStringExtra("location");
        }

        // Marks the stream as speech content.
        AudioActivity.mPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());

        AudioActivity.mPlayer.setOnPreparedListener(this);

        // Each exception below is only logged, and the method still goes on to post the foreground
        // notification.
        try {

            AudioActivity.mPlayer.setDataSource(audioUrl);
            // Keeps the CPU awake during playback, while the Wi-Fi lock keeps the radio on for
            // streaming.
            AudioActivity.mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            AudioActivity.wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "sermonlock");
            AudioActivity.wifiLock.acquire();

            //START PREPARING
            AudioActivity.mPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        } catch(SecurityException e) {
            e.printStackTrace();
        } catch(IllegalStateException e) {
            e.printStackTrace();
        }

        // The ongoing audio playing notification.
        Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.ravenhillauac);

        // Opens the AudioActivity when the notification is tapped, bringing back the one that
        // plays rather than a new one without its extras
        Intent resultIntent = new Intent(getApplicationContext(), AudioActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This intent captures the "next audio" intent that happened at the notification
        Intent nextIntent = new Intent("nextaudio");
        // The three broadcasts share request code 0 but have different actions, so they stay
        // separate PendingIntents.
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This intent captures the "prev audio" intent that happened at the notification
        Intent prevIntent = new Intent("prevaudio");
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This intent captures the "pause audio" intent that happened at the notification
        Intent pauseIntent = new Intent("pauseaudio");
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Posted on CHANNEL_ID; setShowActionsInCompactView(0,1,2) keeps prev, pause and next, in
        // the order they are added, in the collapsed view.
        Notification notification = new androidx.core.app.NotificationCompat.Builder(this, Constants.CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_action_play)
                .setLargeIcon(icon)
                .setContentTitle(audioTitle)
                .setContentText(audioDuration)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                // Intent that will fire when notification as a whole is clicked.
                .setContentIntent(resultPendingIntent)
                .addAction(R.drawable.ic_action_prev, "prev", prevPendingIntent)
                .addAction(R.drawable.ic_action_pause, "pause", pausePendingIntent)
                .addAction(R.drawable.ic_action_next, "next", nextPendingIntent)
                .setStyle(new NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0,1,2))
                .build();

        // ID of notification cannot be 0.
        startForeground(1, notification);

        // If the system kills the service, it is not recreated until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // Signal that loading has ended
        Intent intent = new Intent();
        intent.setAction(END_PROGRESSBAR);
        sendBroadcast(intent);

        // audioLocation must parse as an int of milliseconds, e.g. "90000" seeks to 1:30.
        mediaPlayer.seekTo(Integer.parseInt(audioLocation));
        mediaPlayer.start();

        // Display something
        Toast.makeText(this, "Now playing " + audioTitle, Toast.LENGTH_SHORT).show();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // reset and release free the player, and the null tells other code that reads the static
        // field that it is gone.
        if (AudioActivity.mPlayer != null) {
            AudioActivity.mPlayer.reset();
            AudioActivity.mPlayer.release();
            AudioActivity.mPlayer = null;
        }
        // Releasing a lock that is not held would throw, so it is checked first.
        if (AudioActivity.wifiLock.isHeld()) {
            AudioActivity.wifiLock.release();
        }
    }
}
