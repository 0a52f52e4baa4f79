/*
 * Writes notes through the player's note dialog and checks where they land in the database and how
 * the player and the account screen list them. openNote and writeNote drive the dialog.
 * PlayerTest.play opens the player, and MainActivityTest.read inspects the paths
 * notes/<uid>/<audioId>, notes/<uid>/all and notes/public/<audioId>.
 */
package com.fenvidex.leonardravenhillsermons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class NotesTest extends AppTest {

    /**
     * Taps the note button and fills in the newest dialog without confirming, so the caller can
     * still inspect the OK button.
     */
    static Dialog openNote(AudioActivity activity, String text) {
        activity.findViewById(R.id.note).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editNote)).setText(text);
        return dialog;
    }

    /**
     * Checking the pub radio button makes the note public. Idling lets the writes and the
     * confirmation toast run.
     */
    static void writeNote(AudioActivity activity, String text, boolean isPublic) {
        Dialog dialog = openNote(activity, text);
        ((RadioButton) dialog.findViewById(R.id.pub)).setChecked(isPublic);
        dialog.findViewById(R.id.OKbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aNoteNeedsThreeCharactersSignsInWhenNeededAndIsSavedWhereItBelongs() {
        AudioActivity activity = PlayerTest.play(PlayerTest.firstSermon());
        Dialog dialog = openNote(activity, "ab");
        View ok = dialog.findViewById(R.id.OKbutton);
        // Two characters leave OK disabled and a third enables it, so three is the minimum length.
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.editNote)).setText("abc");
        assertTrue(ok.isEnabled());

        // The test began signed out, so saving has to sign in first. A current user exists
        // afterwards.
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Your note has been saved!", ShadowToast.getTextOfLatestToast());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Each note sits under a generated key, so taking the first value picks out the only note.
        Map<?, ?> note = (Map<?, ?>) ((Map<?, ?>) MainActivityTest.read("notes/" + uid + "/1")).values().iterator().next();
        assertEquals("abc", note.get("note"));
        // pub was left unchecked, so the note is stored as private.
        assertEquals(true, note.get("priv"));
        // The timestamp is written as a server value and read back as milliseconds, a Long.
        assertTrue(note.get("timestamp") instanceof Long);
        Map<?, ?> all = (Map<?, ?>) ((Map<?, ?>) MainActivityTest.read("notes/" + uid + "/all")).values().iterator().next();
        // The copy under "all" is the only one that carries the audio title.
        assertEquals("A Call to Prayer", all.get("audioTitle"));
        // A private note writes nothing under notes/public.
        assertNull(MainActivityTest.read("notes/public"));

        writeNote(activity, "for everyone", true);
        // A public note is still stored with the user's own notes, so this sermon now holds two,
        // and a copy goes under notes/public with priv false.
        assertEquals(2, ((Map<?, ?>) MainActivityTest.read("notes/" + uid + "/1")).size());
        Map<?, ?> shared = (Map<?, ?>) ((Map<?, ?>) MainActivityTest.read("notes/public/1")).values().iterator().next();
        assertEquals(false, shared.get("priv"));
    }

    @Test
    public void thePlayerListsTheUsersAndThePublicNotesNewestFirstWithTheirAge() {
        // Signs in first so that writing notes needs no sign-in step.
        FirebaseAuth.getInstance().signInAnonymously();
        AudioActivity activity = PlayerTest.play(PlayerTest.firstSermon());
        writeNote(activity, "first, private", false);
        writeNote(activity, "then public", true);
        // A public note on sermon "2" is written from another player, so the lists must filter by
        // audio id and leave it out.
        writeNote(PlayerTest.play(PlayerTest.sermon("2", "The Fire of God", "fire-of-god.mp3", "00:56:56", "0", "2", "0")), "not on this sermon", true);

        ListView yours = activity.findViewById(R.id.yourList);
        ListView everyones = activity.findViewById(R.id.publicList);
        // The lists fill from database answers, so the test waits for both counts: two notes of
        // the user's own, one public.
        idleUntil(() -> yours.getAdapter().getCount() == 2 && everyones.getAdapter().getCount() == 1);
        View newest = yours.getAdapter().getView(0, null, yours);
        assertEquals("then public", text(newest, R.id.note_text));
        // Newest comes first, and a note saved just now reads "moments ago".
        assertEquals("moments ago", text(newest, R.id.note_time));
        assertEquals("first, private", text(yours.getAdapter().getView(1, null, yours), R.id.note_text));
        assertEquals("then public", text(everyones.getAdapter().getView(0, null, everyones), R.id.note_text));
        assertEquals(View.VISIBLE, yours.getVisibility());
        // The "no notes" text is hidden once the user's list has rows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.yourListText).getVisibility());
    }

    @Test
    public void theAccountListsAllTheUsersNotesAndATapPlaysItsSermon() {
        FirebaseAuth.getInstance().signInAnonymously();
        writeNote(PlayerTest.play(PlayerTest.firstSermon()), "on the first", false);
        // The notes sit on two different sermons, one private and one public, and the account
        // lists both from notes/<uid>/all.
        writeNote(PlayerTest.play(PlayerTest.sermon("4", "The Church That Sleeps", "church-that-sleeps.mp3", "01:05:09", "2", "4", "0")), "on the fourth", true);

        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity account = controller.get();
        ListView notes = account.findViewById(R.id.noteList);
        // The adapter is null until the first answer arrives, hence the null check.
        idleUntil(() -> notes.getAdapter() != null && notes.getAdapter().getCount() == 2);
        ListAdapter adapter = notes.getAdapter();
        View newest = adapter.getView(0, null, notes);
        assertEquals("on the fourth", text(newest, R.id.note_text));
        // The visibility marker comes with a leading space and parentheses, and the title comes
        // from the stored audioTitle.
        assertEquals(" (public)", text(newest, R.id.note_private));
        assertEquals("The Church That Sleeps", text(newest, R.id.note_title));
        assertEquals("moments ago", text(newest, R.id.note_time));
        assertEquals(" (private)", text(adapter.getView(1, null, notes), R.id.note_private));

        newest.performClick();
        // The player starts only after the catalogue answers for the sermon. peek leaves the
        // intent queued so that get can take it.
        idleUntil(() -> shadowOf(account).peekNextStartedActivity() != null);
        Intent player = shadowOf(account).getNextStartedActivity();
        assertEquals("The Church That Sleeps", player.getStringExtra("title"));
        // The extras come from the catalogue row, with the URL built from the server's audio path.
        assertEquals("http://127.0.0.1:8765/audio/church-that-sleeps.mp3", player.getStringExtra("url"));
        assertEquals("2", player.getStringExtra("prev"));
        assertEquals("4", player.getStringExtra("next"));
        assertEquals("01:05:09", player.getStringExtra("durationstring"));

        controller.destroy();
        // Destroying the screen empties the adapter it had filled.
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void aNoteOnASermonTheCatalogueNoLongerHoldsOpensNoPlayer() {
        FirebaseAuth.getInstance().signInAnonymously();
        // Sermon 99 is not in the catalogue, so opening this note finds no row.
        writeNote(PlayerTest.play(PlayerTest.sermon("99", "A Withdrawn Sermon", "withdrawn.mp3", "00:30:00", "97", "0", "0")), "on a withdrawn one", false);

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ListView notes = account.findViewById(R.id.noteList);
        idleUntil(() -> notes.getAdapter() != null && notes.getAdapter().getCount() == 1);
        notes.getAdapter().getView(0, null, notes).performClick();
        // The test waits for the loading dialog to close, after which the error toast shows and no
        // player starts.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Something is wrong. Please check your Internet connection and try again!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(account).getNextStartedActivity());
    }
}
