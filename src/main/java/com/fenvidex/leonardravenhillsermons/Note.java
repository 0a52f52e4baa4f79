package com.fenvidex.leonardravenhillsermons;

/**
 * A note on one audio, stored under notes/<uid>/<audioId> and, when public, notes/public/<audioId>.
 * YourNote is the same note with the audio title, for the user's list of all notes.
 */
public class Note {
    public String audioId;
    public String note;
    public boolean priv;
    public String userId;
    public boolean hidden;
    public int votes;
    public Object timestamp;

    public Note() {
    }

    public Note(String audioId, String note, boolean priv, String userId, boolean hidden, int votes, Object timestamp) {
        this.audioId = audioId;
        this.note = note;
        this.priv = priv;
        this.userId = userId;
        this.hidden = hidden;
        this.votes = votes;
        this.timestamp = timestamp;
    }
}
