package com.zalsatix.eventbrowser.chat.pubnub;

import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.List;

/**
 * Receives what happens on one subscribed PubNub chat channel. The calls come on PubNub's own
 * threads, not on the UI thread.
 */
public interface IliPubNubListener {

    /**
     * The channel's stored messages, oldest first.
     */
    void onPubNubHistoryFetched(List<JsonElement> messageList);

    /**
     * A subscribe error on the channel, with PubNub's status code (the HTTP code) and a message.
     */
    void onPubNubError(int statusCode, String statusMessage);

    /**
     * A message published on the channel (including this client's own).
     */
    void onPubNubMessageReceived(JsonElement message);

    /**
     * The subscription to the channel is connected.
     */
    void onPubNubConnectedAndSubscribed();

    /**
     * A presence event: the channel's occupancy, the decoded nickname and the action ("join",
     * "leave", "timeout" or "state-change").
     */
    void onPubNubPresence(int occupancy, String nickname, String action);

    /**
     * Error part shared by the one-shot request callbacks.
     */
    interface OnPubNubError {
        void onError(int statusCode, String statusMessage);
    }

    /**
     * Result of a publish.
     */
    interface OnPublishMessage extends OnPubNubError {
        void onMessagePublished();
    }

    /**
     * Result of a here-now request: occupancy and the decoded nicknames of the users online.
     */
    interface OnFetchOnlineUsers extends OnPubNubError {
        void onPubNubOnlineUsersFetched(int occupancy, HashSet<String> nicknames, boolean displayDialog);
    }

    /**
     * Result of a presence state request.
     */
    interface OnPresenceState extends OnPubNubError {
        void onPresenceState(String uuid, JsonElement state);
    }
}
