/*
 * Gives bound fragments access to the PubnubService that created it. Each method passes its
 * arguments unchanged to one service method and returns that method's result. Two calls go by
 * other names on the service: fetchOnlineUsers runs hereNow, and getUserState runs
 * getPresenceState.
 */
package com.zalsatix.eventbrowser.chat.pubnub;

import android.os.Binder;

import com.zalsatix.eventbrowser.chat.ChatMessage;

import org.json.JSONObject;

/**
 * The binder PubnubService hands to bound fragments: a thin delegate to the service.
 */
public class PubnubClient extends Binder {

    /**
     * Set once in the constructor; every call goes to this one service.
     */
    private final PubnubService service;

    public PubnubClient(PubnubService service) {
        this.service = service;
    }

    /**
     * The client's uuid (the base64url-encoded nickname).
     */
    public String getUuid() {
        return service.getUuid();
    }

    public void subscribe(String channel, IliPubNubListener listener) {
        service.subscribe(channel, listener);
    }

    public void unsubscribe(String channel, IliPubNubListener listener) {
        service.unsubscribe(channel, listener);
    }

    public boolean isSubscribedToChannel(String channel) {
        return service.isSubscribedToChannel(channel);
    }

    /**
     * Asks who is online on the channel (PubNub here-now).
     */
    public void fetchOnlineUsers(String channel, boolean displayDialog, IliPubNubListener.OnFetchOnlineUsers callback) {
        service.hereNow(channel, displayDialog, callback);
    }

    public void fetchHistory(String channel, IliPubNubListener listener) {
        service.fetchHistory(channel, listener);
    }

    public void setUserState(String channel, JSONObject state) {
        service.setUserState(channel, state);
    }

    public void getUserState(String channel, String uuid, IliPubNubListener.OnPresenceState callback) {
        service.getPresenceState(channel, uuid, callback);
    }

    public void publish(ChatMessage message, String channel, IliPubNubListener.OnPublishMessage callback) {
        service.publish(message, channel, callback);
    }
}
