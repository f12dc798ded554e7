/*
 * A second chat client for tests, built on the same PubNub library as the app. The constructor
 * points it at a given origin with demo keys and records every incoming message and presence
 * event. It subscribes to one channel with presence and blocks until a non-error status arrives.
 * send and say publish synchronously in the app's message envelope, texts sums up what was
 * received, and close or stop end the client. The listener fills received and presence from the
 * library's callback threads while tests read them, which is why they are copy-on-write lists.
 */
package com.zalsatix.eventbrowser.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;
import com.zalsatix.AppRun;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The other chat user in a test: a second PubNub client (the same library as the app) on the PubNub stand-in,
 * with the app's identity rules (uuid = base64url of the nickname).
 */
class ChatPeer {

    final PubNub pubNub;
    final String nickname;
    final List<JsonObject> received = new CopyOnWriteArrayList<>();
    final List<String> presence = new CopyOnWriteArrayList<>();
    /**
     * Written from the listener's thread and read by the wait in the constructor, hence volatile.
     */
    private volatile boolean connected;

    ChatPeer(String origin, String nickname, String channel) {
        this.nickname = nickname;
        PNConfiguration config = new PNConfiguration().setSubscribeKey("demo").setPublishKey("demo");
        config.setOrigin(origin);
        config.setSecure(false);
        config.setUuid(uuid(nickname));
        pubNub = new PubNub(config);
        pubNub.addListener(new SubscribeCallback() {
            @Override
            public void status(PubNub p, PNStatus status) {
                // Any non-error status marks the client connected, and the OR keeps it true after
                // later errors.
                connected |= !status.isError();
            }

            @Override
            public void message(PubNub p, PNMessageResult message) {
                received.add(message.getMessage().getAsJsonObject());
            }

            @Override
            public void presence(PubNub p, PNPresenceEventResult event) {
                // Kept as event:nickname, with the uuid decoded back from base64url.
                presence.add(event.getEvent() + ":" + new String(Base64.getUrlDecoder().decode(event.getUuid()),
                        StandardCharsets.UTF_8));
            }

            @Override
            public void signal(PubNub p, PNSignalResult signal) {
            }

            @Override
            public void user(PubNub p, PNUserResult user) {
            }

            @Override
            public void space(PubNub p, PNSpaceResult space) {
            }

            @Override
            public void membership(PubNub p, PNMembershipResult membership) {
            }

            @Override
            public void messageAction(PubNub p, PNMessageActionResult action) {
            }
        });
        // Subscribing with presence makes the join and leave events of other clients arrive.
        pubNub.subscribe().channels(Collections.singletonList(channel)).withPresence().execute();
        // Blocks until connected, so a returned peer is ready to send and receive.
        AppRun.waitUntil(nickname + " connected", () -> connected);
    }

    static String uuid(String nickname) {
        // Unpadded base64url of the UTF-8 bytes; the presence listener decodes it back.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(nickname.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Publishes a chat message {"type", "id", "data": {"username", "date", key: value...}} on the channel.
     */
    void send(String channel, String type, String id, String... keysAndValues) throws PubNubException {
        Map<String, Object> data = new HashMap<>();
        // Read in pairs; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // username and date are put after the pairs, so they replace any given by the caller; the
        // date is a double, like the dates the chat parser reads.
        data.put("username", nickname);
        data.put("date", (double) System.currentTimeMillis());
        Map<String, Object> message = new HashMap<>();
        message.put("type", type);
        message.put("id", id);
        message.put("data", data);
        // sync() blocks until the publish returns and throws PubNubException on failure.
        pubNub.publish().message(message).channel(channel).sync();
    }

    void say(String channel, String text) throws PubNubException {
        // A random id for each text, so no two of them compare equal.
        send(channel, "groupMessage", UUID.randomUUID().toString(), "message", text);
    }

    /**
     * The "data.message" texts received so far.
     */
    String texts() {
        StringBuilder texts = new StringBuilder();
        for (JsonObject message : received) {
            JsonElement text = message.getAsJsonObject("data").get("message");
            // A message without a message field adds an empty entry, so each received message adds
            // exactly one |-terminated entry.
            texts.append(text == null ? "" : text.getAsString()).append('|');
        }
        return texts.toString();
    }

    /**
     * Leaves the channels (waiting until the leave is through) and stops the client.
     */
    void close() {
        // Read before unsubscribing, so the wait below can still ask who is in the first channel.
        List<String> channels = pubNub.getSubscribedChannels();
        pubNub.unsubscribeAll();
        // Polls hereNow on the first channel until this client's uuid is no longer an occupant;
        // with no channels it passes at once.
        AppRun.waitUntil(nickname + " left", () -> channels.isEmpty() || !pubNub.hereNow().channels(channels)
                .sync().getChannels().get(channels.get(0)).getOccupants().stream()
                .anyMatch(o -> o.getUuid().equals(pubNub.getConfiguration().getUuid())));
        pubNub.destroy();
    }

    /**
     * Stops the client at the end of a test, when its relay stops too.
     */
    void stop() {
        // Skips the leave wait that close performs.
        pubNub.destroy();
    }
}
