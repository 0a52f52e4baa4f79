/*
 * Holds one note about an audio item: its audio id and title, the note text, the writer's user id,
 * private and hidden flags, a vote count and a timestamp, exposed both as public fields and
 * through matching getters and setters.
 */
package com.fenvidex.leonardravenhillsermons;

public class YourNote {
    public String audioId;
    public String audioTitle;
    public String note;
    public boolean priv;
    public String userId;
    public boolean hidden;
    public int votes;
    /**
     * Typed Object, so it takes any value and getTimestamp returns it uncast; callers must know
     * what was stored.
     */
    public Object timestamp;

    /**
     * Leaves strings and timestamp null, both flags false and votes 0 until set.
     */
    public YourNote() {
    }

    /**
     * Arguments come in a different order from the fields: audioTitle is seventh, after votes, so
     * callers must pass them in this order.
     */
    public YourNote(String audioId, String note, boolean priv, String userId, boolean hidden, int votes, String audioTitle, Object timestamp) {
        this.audioId = audioId;
        this.note = note;
        this.priv = priv;
        this.userId = userId;
        this.hidden=hidden;
        this.votes=votes;
        this.audioTitle=audioTitle;
        this.timestamp = timestamp;

    }

    public String getAudioTitle() {
        return audioTitle;
    }

    public void setAudioTitle(String audioTitle) {
        this.audioTitle = audioTitle;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Object timestamp) {
        this.timestamp = timestamp;
    }

    public String getAudioId() {
        return audioId;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isPriv() {
        return priv;
    }

    public void setPriv(boolean priv) {
        this.priv = priv;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
