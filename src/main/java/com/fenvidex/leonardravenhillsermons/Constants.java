/*
 * Holds the ids, user-visible names and descriptions of two notification channels: the push
 * channel that MyNotificationManager posts to and the player channel AudioService uses for its
 * notification.
 */
package com.fenvidex.leonardravenhillsermons;

public interface Constants {

    String PUSH_CHANNEL_ID = "leonard_ravenhill_sermons";
    String PUSH_CHANNEL_NAME = "Leonard Ravenhill Sermons Daily Push Notification";
    String PUSH_CHANNEL_DESCRIPTION = "For more information, please open this link: http://www.app-maker.example";

    String CHANNEL_ID = "leonard_ravenhill_sermons_no_sound";
    String CHANNEL_NAME = "Leonard Ravenhill Sermons - Player Notification"; // The user-visible name of the channel.
    String CHANNEL_DESCRIPTION = "For more information, please open this link: http://www.app-maker.example"; // The user-visible description of the channel.
}
