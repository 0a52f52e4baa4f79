/*
 * Checks the push path under Robolectric. A last sermon is stored with Gson in default shared
 * preferences, and a push message must turn it into a notification that offers that sermon and a
 * share action. The notification's content intent, replayed into MainActivity, must start the
 * audio player at the stored place.
 */
package com.fenvidex.leonardravenhillsermons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class PushTest extends AppTest {

    @Test
    public void aPushMessageOffersTheLastSermonAndOpensThePlayerThere() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        AudioFile last = new AudioFile("2", "The Fire of God", "http://127.0.0.1:8765/audio/fire-of-god.mp3", "56:56", "0", "2", "00:56:56", "754000");
        // commit() writes at once, so the service can already read this sermon when the message
        // arrives below.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("AUDIO_FILE", new Gson().toJson(last)).commit();

        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("title", "Daily sermon")));
        // If no notification was posted under id 1, this is null and the next line throws.
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1);
        // 12:34 matches the stored 754000 read as milliseconds: 754 seconds are 12 minutes 34
        // seconds.
        assertEquals("Listen to The Fire of God at 12:34 by Leonard Ravenhill", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Share", notification.actions[0].title);
        assertEquals(Intent.ACTION_SEND, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // This is the intent MainActivity passed to startActivity while it started up; it is null
        // if it started none.
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("The Fire of God", player.getStringExtra("title"));
        assertEquals("754000", player.getStringExtra("location"));
    }
}
