/*
 * Shares one PubNub channel among many listeners. The synchronized subscribe and unsubscribe treat
 * the listener set as a reference count: the first listener subscribes the channel with presence,
 * and the last one to leave removes the callback and unsubscribes. A single ChannelCallback,
 * registered on the PubNub client, receives events on PubNub's threads, drops those for other
 * channels, and hands status, message and presence events to the current listeners. History
 * requests bypass the set and answer only the listener that asked.
 */
package com.zalsatix.eventbrowser.chat.pubnub;

import android.util.Log;

import com.google.gson.JsonElement;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;
import com.zalsatix.utils.IliHelperMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listeners of one PubNub channel. The first listener subscribes the channel (with presence)
 * and the last one to leave unsubscribes it; PubNub's events for the channel are handed to every
 * listener.
 */
public class PubSubManager {

    private static final String TAG = "PubSubManager";
    /**
     * How many stored messages a history request asks for.
     */
    private static final int HISTORY_COUNT = 100;

    private final String channel;
    private final PubnubService service;
    /**
     * CopyOnWriteArraySet lets callback threads iterate without the lock while subscribe and
     * unsubscribe change the set; each loop sees the listeners present when it started, and a
     * listener added twice is held once.
     */
    private final Set<IliPubNubListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Non-null exactly while this manager holds a subscription; it is also the handle that
     * removeListener needs.
     */
    private SubscribeCallback subscribeCallback;
    /**
     * Written on PubNub's thread in status() and read under the lock in subscribe(), hence
     * volatile; it tells a late listener whether the connect event has already passed.
     */
    private volatile boolean connected;

    public PubSubManager(String channel, PubnubService service) {
        this.channel = channel;
        this.service = service;
    }

    /**
     * Adds the listener. If the channel is not subscribed yet it is subscribed now; if it is
     * already connected, the listener is told so at once.
     */
    public synchronized void subscribe(PubNub pubNub, IliPubNubListener listener) {
        // add returns false for a listener already present, so subscribing the same listener again
        // on a connected channel does not repeat its connected call.
        boolean added = listeners.add(listener);
        if (subscribeCallback == null) {
            // Reset before the new subscription so that the coming PNConnectedCategory status
            // notifies the listeners.
            connected = false;
            subscribeCallback = new ChannelCallback();
            pubNub.addListener(subscribeCallback);
            // Presence is included so that join, leave and timeout events reach presence().
            pubNub.subscribe().channels(Collections.singletonList(channel)).withPresence().execute();
        } else if (added && connected) {
            // Without this, a listener joining after the connect event would never hear it, since
            // status() notifies only once per subscription.
            listener.onPubNubConnectedAndSubscribed();
        }
    }

    /**
     * Removes the listener; when none is left the channel is unsubscribed.
     */
    public synchronized void unsubscribe(PubNub pubNub, IliPubNubListener listener) {
        // Removing an absent listener is harmless; the channel is left only when the set is empty
        // and a subscription exists, so a repeated unsubscribe does nothing.
        listeners.remove(listener);
        if (listeners.isEmpty() && subscribeCallback != null) {
            pubNub.removeListener(subscribeCallback);
            pubNub.unsubscribe().channels(Collections.singletonList(channel)).execute();
            // Clearing the callback makes the next subscribe start a new subscription.
            subscribeCallback = null;
            connected = false;
        }
    }

    /**
     * Fetches the channel's latest stored messages (oldest first) for the listener.
     */
    public void fetchHistory(PubNub pubNub, final IliPubNubListener listener) {
        // Not synchronized and independent of the listener set; only the given listener gets the
        // entries or the error.
        pubNub.history().channel(channel).count(HISTORY_COUNT).async(new PNCallback<PNHistoryResult>() {
            @Override
            public void onResponse(PNHistoryResult result, PNStatus status) {
                // A failed status or a missing result is reported as PubNub's status code plus its
                // error data as text.
                if (status.isError() || result == null) {
                    listener.onPubNubError(status.getStatusCode(), String.valueOf(status.getErrorData()));
                    return;
                }
                List<JsonElement> entries = new ArrayList<>();
                for (PNHistoryItemResult item : result.getMessages()) {
                    entries.add(item.getEntry());
                }
                listener.onPubNubHistoryFetched(entries);
            }
        });
    }

    /**
     * An event without a channel is treated as this channel's.
     */
    private boolean isOurs(String eventChannel) {
        return eventChannel == null || channel.equals(eventChannel);
    }

    /**
     * PubNub's events, filtered to this manager's channel.
     */
    private class ChannelCallback extends SubscribeCallback {

        @Override
        public void status(PubNub pubnub, PNStatus status) {
            List<String> affected = status.getAffectedChannels();
            // A status that names channels but not this one is skipped; one with no channel list
            // is handled as this channel's.
            if (affected != null && !affected.contains(channel)) {
                return;
            }
            if (status.isError()) {
                Log.e(TAG, "PubNub error on " + channel + ": " + status.getCategory());
                for (IliPubNubListener listener : listeners) {
                    listener.onPubNubError(status.getStatusCode(), String.valueOf(status.getErrorData()));
                }
            } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory && !connected) {
                connected = true;
                for (IliPubNubListener listener : listeners) {
                    listener.onPubNubConnectedAndSubscribed();
                }
            }
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            if (!isOurs(message.getChannel())) {
                return;
            }
            for (IliPubNubListener listener : listeners) {
                listener.onPubNubMessageReceived(message.getMessage());
            }
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            if (!isOurs(presence.getChannel())) {
                return;
            }
            // A missing occupancy is reported as 0.
            int occupancy = presence.getOccupancy() == null ? 0 : presence.getOccupancy();
            // A per-user event carries one uuid together with its own action name.
            if (presence.getUuid() != null) {
                notifyPresence(occupancy, presence.getUuid(), presence.getEvent());
            }
            // Interval events list the changes instead of naming one uuid.
            notifyPresence(occupancy, presence.getJoin(), "join");
            notifyPresence(occupancy, presence.getLeave(), "leave");
            notifyPresence(occupancy, presence.getTimeout(), "timeout");
        }

        private void notifyPresence(int occupancy, List<String> uuids, String action) {
            // A list that is absent from the event is skipped.
            if (uuids == null) {
                return;
            }
            for (String uuid : uuids) {
                notifyPresence(occupancy, uuid, action);
            }
        }

        private void notifyPresence(int occupancy, String uuid, String action) {
            // Each uuid is decoded with IliHelperMethods.base64Decode before it reaches the
            // listeners, so they receive nicknames.
            String nickname = IliHelperMethods.base64Decode(uuid);
            for (IliPubNubListener listener : listeners) {
                listener.onPubNubPresence(occupancy, nickname, action);
            }
        }

        /**
         * Signal, user, space, membership and message action events are not used by the chat and
         * are dropped.
         */
        @Override
        public void signal(PubNub pubnub, PNSignalResult signal) {
        }

        @Override
        public void user(PubNub pubnub, PNUserResult user) {
        }

        @Override
        public void space(PubNub pubnub, PNSpaceResult space) {
        }

        @Override
        public void membership(PubNub pubnub, PNMembershipResult membership) {
        }

        @Override
        public void messageAction(PubNub pubnub, PNMessageActionResult messageAction) {
        }
    }
}
