package com.fenvidex.leonardravenhillsermons;

/**
 * A note on one audio, stored under notes/<uid>/<audioId> and, when public, notes/public/<audioId>:
 * a YourNote without the audio title, which only the user's list of all notes keeps.
 */
public class Note extends YourNote {

    public Note() {
    }

    public Note(String audioId, String note, boolean priv, String userId, boolean hidden, int votes, Object timestamp) {
        super(audioId, note, priv, userId, hidden, votes, null, timestamp);
    }
}
