/*
 * Plays sermons through AudioActivity and AudioService in Robolectric. play builds the player and
 * then does what the system would do: it takes the service intent the activity asked for,
 * registers the URL's media with ShadowMediaPlayer, and runs the service's start command. Tests
 * read the shared static AudioActivity.mPlayer and cover the saved position in preferences,
 * pausing from the button, from notification broadcasts and from unplugged headphones, wrapping
 * previous and next, scanning and seeking, focus loss, download, share and donate.
 */
package com.fenvidex.leonardravenhillsermons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class PlayerTest extends AppTest {

    /** The extras MainActivity gives the player for a catalogue row. */
    static Intent sermon(String id, String title, String file, String durationString, String prev, String next, String location) {
        // The regex drops a leading "0", "00:" or "00:0": "00:46:12" becomes "46:12", "01:05:09"
        // becomes "1:05:09" and "00:05:09" becomes "5:09". The location extra is a string of
        // milliseconds.
        return new Intent().putExtra("id", id).putExtra("url", "http://127.0.0.1:8765/audio/" + file)
                .putExtra("title", title).putExtra("duration", durationString.replaceAll("^0(?:0:0?)?", ""))
                .putExtra("durationstring", durationString).putExtra("prev", prev).putExtra("next", next)
                .putExtra("location", location);
    }

    static Intent firstSermon() {
        // Matches the catalogue's first row, whose prev of 35 makes "previous" wrap.
        return sermon("1", "A Call to Prayer", "call-to-prayer.mp3", "00:46:12", "35", "1", "0");
    }

    /** Opens the player, then does what the phone does: starts AudioService as asked. */
    static AudioActivity play(Intent intent) {
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
        // Robolectric only records requested services, so the test must start the service itself.
        startService(activity);
        return activity;
    }

    static void startService(AudioActivity activity) {
        // Removes the requested intent from the shadow's queue.
        Intent service = shadowOf(activity).getNextStartedService();
        // Registers a 7,200,000 ms media length with no preparation delay for the requested URL,
        // so the shadow player can prepare it. The length exceeds every sermon used here, so seeks
        // near a sermon's end still fit.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getStringExtra("url")),
                new ShadowMediaPlayer.MediaInfo(7_200_000, 0));
        // startCommand passes flags 0 and start id 1, and idling runs the posted callbacks that
        // begin playback.
        Robolectric.buildService(AudioService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingARowPlaysTheSermonAndSavesItsPosition() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sermons = main.findViewById(R.id.sermonList);
        idleUntil(() -> sermons.getAdapter().getCount() == 15);
        // Row 3 is "The Church That Sleeps", 01:05:09 long.
        shadowOf(sermons).performItemClick(3);
        AudioActivity activity = play(shadowOf(main).getNextStartedActivity());

        assertEquals("The Church That Sleeps - Leonard Ravenhill", ((TextView) activity.findViewById(R.id.titletext)).getText().toString());
        assertEquals("1:05:09", ((TextView) activity.findViewById(R.id.endtime)).getText().toString());
        // The seek bar counts seconds: 3600 + 5×60 + 9 = 3909.
        assertEquals(3909, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        assertTrue(AudioActivity.mPlayer.isPlaying());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/audio/church-that-sleeps.mp3"), shadowOf(AudioActivity.mPlayer).getDataSource());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        // The notification has id 1 and three actions, and the middle one is play/pause.
        assertEquals(3, notification.actions.length);
        assertEquals("pause", notification.actions[1].title);

        // After three seconds of clock, the saved position under AUDIO_FILE must have reached at
        // least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AudioFile saved = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(activity).getString("AUDIO_FILE", ""), AudioFile.class);
        assertEquals("The Church That Sleeps", saved.audioTitle);
        // The position string is passed as the message so that a failure shows its value.
        assertTrue(saved.audioPosition, Integer.parseInt(saved.audioPosition) >= 3000);
    }

    @Test
    public void aClosedPlayerNoLongerSavesItsSermonAsTheLastOne() {
        ActivityController<AudioActivity> first = Robolectric.buildActivity(AudioActivity.class, firstSermon()).setup();
        startService(first.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The first player is destroyed after half a second of playback.
        first.destroy();

        AudioActivity second = play(sermon("2", "The Fire of God", "fire-of-god.mp3", "00:56:56", "0", "2", "0"));
        // 2600 ms pass with only the second player open, and the saved title must be its own, so
        // the destroyed player no longer writes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        AudioFile saved = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(second).getString("AUDIO_FILE", ""), AudioFile.class);
        assertEquals("The Fire of God", saved.audioTitle);
    }

    private static int playIcon(AudioActivity activity) {
        // Reads the resource id that the button's current drawable was created from.
        return shadowOf(((ImageButton) activity.findViewById(R.id.pauseButton)).getDrawable()).getCreatedFromResId();
    }

    private static int notificationPlayIcon(AudioActivity activity) {
        // Reads the icon of the middle action of notification 1.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1).actions[1].icon;
    }

    @Test
    public void pauseAndResumeFromTheButtonTheNotificationAndUnpluggedHeadphones() {
        AudioActivity activity = play(firstSermon());

        // The button pauses, and both icons switch to the play/pause drawable.
        activity.findViewById(R.id.pauseButton).performClick();
        assertFalse(AudioActivity.mPlayer.isPlaying());
        assertEquals(R.drawable.ic_action_playpause, playIcon(activity));
        assertEquals(R.drawable.ic_action_playpause, notificationPlayIcon(activity));

        // The NOTIFICATION_PAUSE broadcast toggles, so here it resumes playback.
        activity.sendBroadcast(new Intent(AudioActivity.NOTIFICATION_PAUSE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AudioActivity.mPlayer.isPlaying());
        assertEquals(R.drawable.ic_action_pause, playIcon(activity));
        assertEquals(R.drawable.ic_action_pause, notificationPlayIcon(activity));

        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AudioActivity.mPlayer.isPlaying());
        // A second noisy broadcast leaves the player paused, so this event only pauses and never
        // toggles.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AudioActivity.mPlayer.isPlaying());
    }

    private static void expectSermon(AudioActivity activity, String title, String duration, int seconds, String file) {
        // The neighbouring sermon is fetched from the catalogue, so the test waits for the action
        // bar title to change before checking the rest.
        idleUntil(() -> activity.getSupportActionBar().getTitle().equals(title));
        assertEquals(title + " - Leonard Ravenhill", ((TextView) activity.findViewById(R.id.titletext)).getText().toString());
        assertEquals(duration, ((TextView) activity.findViewById(R.id.endtime)).getText().toString());
        assertEquals(seconds, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        // Each switch requests the service again with the new URL. Reading it consumes that
        // request.
        assertEquals("http://127.0.0.1:8765/audio/" + file, shadowOf(activity).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void previousAndNextPlayTheNeighbouringRowsWrappingAtBothEnds() {
        AudioActivity activity = play(firstSermon());

        activity.findViewById(R.id.prevButton).performClick();
        // Previous from the first sermon wraps to the last, 44:02, which is 2642 seconds.
        expectSermon(activity, "The Coming King", "44:02", 2642, "the-coming-king.mp3");
        activity.sendBroadcast(new Intent(AudioActivity.NOTIFICATION_NEXT));
        // Next from the last wraps back to the first, 46:12, which is 2772 seconds.
        expectSermon(activity, "A Call to Prayer", "46:12", 2772, "call-to-prayer.mp3");
        activity.findViewById(R.id.nextButton).performClick();
        // Next from the first gives 56:56, which is 3416 seconds.
        expectSermon(activity, "The Fire of God", "56:56", 3416, "fire-of-god.mp3");
        activity.sendBroadcast(new Intent(AudioActivity.NOTIFICATION_PREV));
        expectSermon(activity, "A Call to Prayer", "46:12", 2772, "call-to-prayer.mp3");
    }

    private static void hold(AudioActivity activity, int button, long millis, int end) {
        View view = activity.findViewById(button);
        // Presses, lets the clock run for millis, then ends the press with end, either ACTION_UP
        // or ACTION_CANCEL.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, end, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void hold(AudioActivity activity, int button, long millis) {
        hold(activity, button, millis, MotionEvent.ACTION_UP);
    }

    @Test
    public void holdingForwardAndRewindScansWithinTheSermonAndTheSeekBarSeeks() {
        AudioActivity activity = play(firstSermon());
        // The test pauses first, so the position changes only by scanning.
        activity.findViewById(R.id.pauseButton).performClick();
        TextView position = activity.findViewById(R.id.starttime);

        hold(activity, R.id.forwardButton, 300);
        int scanned = AudioActivity.mPlayer.getCurrentPosition();
        // Holding forward for 300 ms already moves past 5000 ms.
        assertTrue(scanned > 5_000);
        assertNotEquals("00:00", position.getText().toString());
        hold(activity, R.id.rewindButton, 1000);
        // Rewinding for a second stops short of zero and keeps only the sub-second remainder: for
        // example, 6200 ends at 200.
        assertEquals(scanned % 1000, AudioActivity.mPlayer.getCurrentPosition());
        hold(activity, R.id.forwardButton, 0, MotionEvent.ACTION_CANCEL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A press cancelled at once still moves forward by exactly 1000 ms once a second of clock
        // passes.
        assertEquals(scanned % 1000 + 1000, AudioActivity.mPlayer.getCurrentPosition());

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Progress is in seconds, so 2770 seeks to 2,770,000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2770, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2_770_000, AudioActivity.mPlayer.getCurrentPosition());
        hold(activity, R.id.forwardButton, 1000);
        // Forward stops at the sermon's length of 2,772,000 ms, not at the 7,200,000 ms registered
        // for the media.
        assertEquals(2_772_000, AudioActivity.mPlayer.getCurrentPosition());
    }

    @Test
    public void losingAudioFocusStopsAndReleasesThePlayer() {
        AudioActivity activity = play(firstSermon());
        MediaPlayer player = AudioActivity.mPlayer;

        shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(AudioActivity.mPlayer);

        // Pausing with no player must not fail, and "next" must create a new player through the
        // service.
        activity.findViewById(R.id.pauseButton).performClick();
        activity.findViewById(R.id.nextButton).performClick();
        expectSermon(activity, "The Fire of God", "56:56", 3416, "fire-of-god.mp3");
        assertNotNull(AudioActivity.mPlayer);
    }

    @Test
    public void downloadAsksForThePermissionThenHandsTheUrlToDownloadManager() {
        AudioActivity activity = play(firstSermon());

        activity.findViewById(R.id.download).performClick();
        // Confirming the dialog requests the storage permission. The toast reports that download
        // is impossible until the permission is granted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download impossible without your permission!", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Granting the permission queues exactly one DownloadManager request, carrying the sermon
        // URL.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse("http://127.0.0.1:8765/audio/call-to-prayer.mp3"), shadowOf(downloads.getRequest(0)).getUri());
    }

    @Test
    public void shareOffersTheSermonAndDonateOpensAboutUs() {
        AudioActivity activity = play(firstSermon());

        activity.findViewById(R.id.share).performClick();
        // Share starts a chooser wrapping the send intent, whose subject is the title plus the
        // speaker suffix.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A Call to Prayer - Leonard Ravenhill", share.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.donate).performClick();
        assertEquals(AboutUsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
