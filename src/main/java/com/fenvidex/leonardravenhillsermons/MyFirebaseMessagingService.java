package com.fenvidex.leonardravenhillsermons;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Logs incoming pushes and turns each one into a "continue listening" notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // [START track_message_received_custom_event]
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("NotificationReceived", null);
        // [END track_message_received_custom_event]

        // GET THE CONTENTS
        String title = "";
        String message = "";

        // Title and message stay "" when the data is empty, and either may be null when its key is
        // missing.
        if (remoteMessage.getData().size() > 0) {
            // The name is from the JSON format from Firebase
            title = remoteMessage.getData().get("title");
            message = remoteMessage.getData().get("message");
        }

        // The display code ignores the title and message and builds its text from the last saved
        // audio.
        MyNotificationManager.getInstance(getApplicationContext()).displayNotification(title, message);
    }

    // [START on_new_token]
    // Called if InstanceID token is updated. This may occur if the security of
    // the previous token had been compromised. Note that this is called when the InstanceID token
    // is initially generated so this is where you would retrieve the token.
    @Override
    public void onNewToken(String token) {
        // [START track_fcm_token_generated_custom_event]
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("TokenGenerated", null);
        // [END track_fcm_token_generated_custom_event]

        // Save the new token
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // apply() writes in the background, so a read right after this may not yet see the new
        // token.
        defaultSharedPreferences.edit().putString("SAVED_TOKEN", token).apply();

    }
}
