/*
 * Drives MainActivity in Robolectric against the catalogue server that AppTest starts, and checks
 * the sermon list, its paging, topic filtering from the drawer, the screens that the drawer and
 * the menu open, the cycle of start-up screens kept in default shared preferences, the resume
 * banner, push-token saving and sign-in. The static helpers launch, sermons, row, startedScreen
 * and read are shared with NotesTest and PlayerTest. PlayerTest.play is reused here to produce a
 * saved position. AppTest resets the services so that every test begins signed out with an empty
 * database.
 */
package com.fenvidex.leonardravenhillsermons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import catalogue.CatalogueServer;

public class MainActivityTest extends AppTest {

    /**
     * Runs the activity through setup (create, start, resume) and returns only once the first page
     * of the catalogue is in the list.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The catalogue answer arrives on another thread, so the main looper must be idled
        // repeatedly. 15 is the size of one page: after paging, the count reaches 30.
        idleUntil(() -> sermons(activity).getCount() == 15);
        return activity;
    }

    /**
     * Reads the adapter anew on each call, so callers see whatever rows have loaded by then.
     */
    static ListAdapter sermons(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.sermonList)).getAdapter();
    }

    @SuppressWarnings("unchecked")
    static String row(MainActivity activity, int position, String key) {
        // Each row is a string map keyed by "title", "duration", "prev" and so on, so the cast is
        // unchecked.
        return ((Map<String, String>) sermons(activity).getItem(position)).get(key);
    }

    static String startedScreen(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so successive calls
        // see successive starts. It returns null when nothing was started, and the name is
        // relative to the package, as in ".PromoActivity".
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getShortClassName();
    }

    @Test
    public void launchShowsTheFirstPageWithShortDurationsInAlternatingColours() {
        MainActivity activity = launch();
        ListView sermons = activity.findViewById(R.id.sermonList);

        // The drawer holds 24 entries, and the last two open screens (see the drawer test).
        assertEquals(24, ((ListView) activity.findViewById(R.id.navList)).getAdapter().getCount());
        assertEquals("A Call to Prayer", row(activity, 0, "title"));
        // Durations lose their leading zero hours: "00:46:12" shows as "46:12", while "01:05:09"
        // keeps its hour as "1:05:09".
        assertEquals("46:12", row(activity, 0, "duration"));
        assertEquals("1:05:09", row(activity, 3, "duration"));
        assertEquals("5:09", row(activity, 6, "duration"));
        // The first row's prev is 35, not empty, which is what lets "previous" wrap from the first
        // sermon (see PlayerTest).
        assertEquals("35", row(activity, 0, "prev"));
        // Rows alternate in background: row 0 uses the light primary colour and row 1 is
        // transparent.
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimaryLight),
                ((ColorDrawable) sermons.getAdapter().getView(0, null, sermons).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(activity, R.color.colorTransparent),
                ((ColorDrawable) sermons.getAdapter().getView(1, null, sermons).getBackground()).getColor());
    }

    @Test
    public void scrollingToTheEndOfAPageLoadsTheNextPage() {
        MainActivity activity = launch();

        ((ListView) activity.findViewById(R.id.sermonList)).setSelection(14);
        // The second page is appended, so the count grows to 30 rather than being replaced.
        idleUntil(() -> sermons(activity).getCount() == 30);
        assertEquals("Buried with Him", row(activity, 22, "title"));
    }

    @Test
    public void aTopicInTheDrawerFiltersTheListAndAllSermonsClearsIt() {
        MainActivity activity = launch();
        ListView drawer = activity.findViewById(R.id.navList);

        // Drawer entry 5 is the "Faith" topic.
        shadowOf(drawer).performItemClick(5);
        // Checked before any idling, so the old rows are dropped at once, before the topic's
        // answer arrives.
        assertEquals(0, ((ListView) activity.findViewById(R.id.sermonList)).getCount());
        idleUntil(() -> sermons(activity).getCount() == 2);
        assertEquals("Faith", activity.getSupportActionBar().getTitle());
        assertEquals("The Victory of Faith", row(activity, 1, "title"));

        shadowOf(drawer).performItemClick(18);
        idleUntil(() -> sermons(activity).getCount() == 3);
        assertEquals("Second Coming", activity.getSupportActionBar().getTitle());
        assertEquals("The Coming King", row(activity, 2, "title"));

        // Entry 0 returns to all sermons and reloads only the first page, 15 rows, not the 30
        // loaded before.
        shadowOf(drawer).performItemClick(0);
        idleUntil(() -> sermons(activity).getCount() == 15);
        assertEquals("All Sermons", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aCatalogueAnswerWithoutRowsLeavesTheListEmpty() throws Exception {
        // Swaps the /sermons handler for one that answers {"success":0} with no rows.
        catalogue.removeContext("/sermons");
        catalogue.createContext("/sermons", exchange -> {
            byte[] body = "{\"success\":0}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // No rows will ever arrive to wait for, so the test waits for the loading dialog to
            // close instead.
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, sermons(activity).getCount());
        } finally {
            // The swapped handler would otherwise serve every later test in the class. A fresh
            // server brings back the normal handlers, and since the static field now points at it,
            // AppTest's AfterClass stops it.
            catalogue.stop(0);
            catalogue = CatalogueServer.start();
        }
    }

    @Test
    public void theDrawerAndTheMenuOpenTheirScreens() {
        MainActivity activity = launch();
        // Drops the start-up screen that launch already started, so startedScreen sees only the
        // screens opened by the clicks.
        shadowOf(activity).clearNextStartedActivities();
        ListView drawer = activity.findViewById(R.id.navList);

        shadowOf(drawer).performItemClick(22);
        assertEquals(".PromoActivity", startedScreen(activity));
        shadowOf(drawer).performItemClick(23);
        assertEquals(".AboutUsActivity", startedScreen(activity));
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        assertEquals(".AccountActivity", startedScreen(activity));
        shadowOf(activity).clickMenuItem(R.id.action_apps);
        assertEquals(".PromoActivity", startedScreen(activity));
        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertEquals(".AboutUsActivity", startedScreen(activity));
    }

    @Test
    public void eachLaunchShowsTheNextStartUpScreen() {
        // Each fresh launch starts the next screen of a four-step cycle, and the fifth launch
        // starts AboutActivity again.
        for (String screen : new String[] {".AboutActivity", ".PromoActivity", ".AboutActivity2", ".SupportActivity", ".AboutActivity"}) {
            assertEquals(screen, startedScreen(Robolectric.buildActivity(MainActivity.class).setup().get()));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With PAID_ONE set, the next launch shows ThanksActivity once, and the launch after it
        // shows no start-up screen.
        prefs.edit().putBoolean("PAID_ONE", true).commit();
        assertEquals(".ThanksActivity", startedScreen(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertNull(startedScreen(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // Once VISIT_COUNT is 11 and CLOSED_FOREVER is set, a launch starts no screen.
        prefs.edit().putInt("VISIT_COUNT", 11).putBoolean("CLOSED_FOREVER", true).commit();
        assertNull(startedScreen(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void theBannerContinuesTheLastSavedSermon() {
        TextView banner = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.intro);
        // With no sermon saved yet, the banner names a default passage at 00:00.
        assertEquals("Continue and listen to 1 Thessalonians 4:13-18 at 00:00", banner.getText().toString());

        PlayerTest.play(PlayerTest.firstSermon());
        // idleFor advances the paused looper clock, so the player's periodic work runs as if 66
        // seconds of playback had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView intro = main.findViewById(R.id.intro);
        // The banner shows the saved position as minutes:seconds, here 01:05, and AccountActivity
        // must show the same text.
        assertEquals("Continue and listen to A Call to Prayer at 01:05", intro.getText().toString());
        TextView accountIntro = Robolectric.buildActivity(AccountActivity.class).setup().get().findViewById(R.id.intro);
        assertEquals(intro.getText().toString(), accountIntro.getText().toString());

        intro.performClick();
        Intent continued = shadowOf(main).getNextStartedActivity();
        // The continue intent carries the position as a string of milliseconds. 01:05 corresponds
        // to at least 65,000.
        int position = Integer.parseInt(continued.getStringExtra("location"));
        assertTrue(position >= 65_000);
        PlayerTest.play(continued);
        // Playing that intent must seek to within one second of the saved position.
        assertTrue(Math.abs(AudioActivity.mPlayer.getCurrentPosition() - position) < 1000);
    }

    static Object read(String path) {
        // An array is used because the anonymous listener cannot assign locals. The separate done
        // flag is needed because the value itself is null when the path is empty.
        Object[] value = {null, false};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // If the read is cancelled, the flag never becomes true, and idleUntil fails on timeout.
        idleUntil(() -> (boolean) value[1]);
        return value[0];
    }

    @Test
    public void aNewPushTokenIsSavedUnderTokensOnTheNextStart() {
        // onNewToken only stores the token under SAVED_TOKEN in preferences. Nothing reaches the
        // database until the next launch.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("new-token");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("new-token", prefs.getString("SAVED_TOKEN", ""));

        launch();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> tokens = (Map<?, ?>) read("tokens");
        // Tokens are stored under generated keys, so every entry is checked to hold the signed-in
        // user's id and the new token.
        for (Object token : tokens.values()) {
            assertEquals(uid, ((Map<?, ?>) token).get("userId"));
            assertEquals("new-token", ((Map<?, ?>) token).get("token"));
        }
        // The default is null so that a token blanked to "" can be told apart from a key that was
        // removed.
        assertEquals("", prefs.getString("SAVED_TOKEN", null));
    }

    @Test
    public void startCreatesBothNotificationChannelsAndSignsIn() {
        MainActivity activity = launch();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        assertNotNull(notifications.getNotificationChannel(Constants.CHANNEL_ID));
        assertNotNull(notifications.getNotificationChannel(Constants.PUSH_CHANNEL_ID));
        // Each test starts signed out, so a current user here means the launch itself signed in.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
