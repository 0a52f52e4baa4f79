/*
 * Holds one audio entry as strings: the id, title, URL, two duration forms, the prev and next
 * neighbours, and the playback position. Gson builds it from the saved AUDIO_FILE JSON by matching
 * keys to these field names. Because it is Serializable, MyNotificationManager can put it into an
 * Intent as an extra. The getters and setters only read and write the public fields.
 */
package com.fenvidex.leonardravenhillsermons;

import java.io.Serializable;

public class AudioFile implements Serializable {
    /**
     * The server id, as sent in the "id" extra.
     */
    public String audioId;
    public  String audioTitle;
    public  String audioUrl;
    /**
     * audioDuration is the short form without leading zero hours and audioDurationString the full
     * form, e.g. "46:12" and "00:46:12".
     */
    public  String audioDuration;
    public  String audioPrev;
    public  String audioNext;
    public  String audioDurationString;
    /**
     * Playback position in milliseconds, as decimal text; callers parse it with Long.parseLong, so
     * it must be numeric.
     */
    public  String audioPosition;

    /**
     * Left empty so Gson can create the object before filling its fields.
     */
    public AudioFile() {
    }

    // Constructor with all fields
    public AudioFile(String audioId,
                     String audioTitle,
                     String audioUrl,
                     String audioDuration,
                     String audioPrev,
                     String audioNext,
                     String audioDurationString,
                     String audioPosition) {

        this.audioId = audioId;
        this.audioTitle = audioTitle;
        this.audioUrl = audioUrl;
        this.audioDuration = audioDuration;
        this.audioPrev = audioPrev;
        this.audioNext = audioNext;
        this.audioDurationString = audioDurationString;
        this.audioPosition = audioPosition;
    }

    public String getAudioId() {
        return audioId;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public String getAudioTitle() {
        return audioTitle;
    }

    public void setAudioTitle(String audioTitle) {
        this.audioTitle = audioTitle;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(String audioDuration) {
        this.audioDuration = audioDuration;
    }

    public String getAudioPrev() {
        return audioPrev;
    }

    public void setAudioPrev(String audioPrev) {
        this.audioPrev = audioPrev;
    }

    public String getAudioNext() {
        return audioNext;
    }

    public void setAudioNext(String audioNext) {
        this.audioNext = audioNext;
    }

    public String getAudioDurationString() {
        return audioDurationString;
    }

    public void setAudioDurationString(String audioDurationString) {
        this.audioDurationString = audioDurationString;
    }

    public String getAudioPosition() {
        return audioPosition;
    }

    public void setAudioPosition(String audioPosition) {
        this.audioPosition = audioPosition;
    }
}
