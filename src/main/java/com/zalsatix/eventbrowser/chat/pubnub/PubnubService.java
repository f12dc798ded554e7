/*
 * Runs one shared PubNub client for the app and hands this service to callers through the binder
 * that onBind returns. getPubNub builds the client on first use from string resources, an optional
 * system-property origin, the MD5 of the login id as auth key and the base64 of the profile
 * nickname as uuid. Later calls refresh those two values on the same client. Channel work goes
 * through one PubSubManager per channel, kept in channelWithCallback, which onCreate must create
 * before any subscribe. Outgoing JSON is turned into plain maps and lists first, and presence
 * uuids are base64-decoded back into nicknames for callers.
 */
package com.zalsatix.eventbrowser.chat.pubnub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.chat.ChatMessage;
import com.zalsatix.eventbrowser.chat.PubNubFunctions;
import com.zalsatix.utils.IliHelperMethods;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.presence.PNGetStateResult;
import com.pubnub.api.models.consumer.presence.PNHereNowChannelData;
import com.pubnub.api.models.consumer.presence.PNHereNowOccupantData;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.presence.PNSetStateResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubnubService extends Service {
    /**
     * System property that, when set, overrides the PubNub origin (host:port) of R.string.pubnub_origin,
     * e.g. for a local PubNub stand-in on a free port.
     */
    public static final String ORIGIN_PROPERTY = "ili.pubnub.origin";

    /**
     * Null until the first getPubNub call and again after destroyPubnub; every public method
     * reaches the client through getPubNub, so a destroyed client is rebuilt on next use.
     */
    private PubNub pubNub;
    /**
     * Keyed by channel name, with at most one manager per name; subscribe creates entries and only
     * removeSubscribedCallback drops them.
     */
    private HashMap<String, PubSubManager> channelWithCallback;

    @Override
    public void onCreate() {
        super.onCreate();

        channelWithCallback = new HashMap<>();
    }

    /**
     * Auth key and uuid are read from preferences and the cache tree on every call, so a login or
     * nickname change reaches the live client. A null login id means no auth key is set, and an
     * empty nickname is passed on without base64 encoding.
     */
    private PubNub getPubNub() {

        String authKey = IliApplication.getInstance().getPreferencesManager().getLoginId();
        Tree cacheTree = IliApplication.getInstance().getCacheTree();

        if (authKey != null)
            authKey = PubNubFunctions.md5(authKey);

        String uuid = null;

        if (cacheTree != null && cacheTree.getProfile() != null) {
            uuid = cacheTree.getProfile().getNickname();
            if (uuid != null && !uuid.isEmpty()) {
                uuid = IliHelperMethods.base64Enconding(uuid);
            }
        }

        if (pubNub == null) {

            String subKey = getString(R.string.pubnub_sub_key);
            String pubKey = getString(R.string.pubnub_pub_key);

            PNConfiguration pnConfiguration = new PNConfiguration()
                    .setSubscribeKey(subKey)
                    .setPublishKey(pubKey);

            // The PubNub server is a setting (defaulting to this machine), not PubNub's own host.
            pnConfiguration.setOrigin(System.getProperty(ORIGIN_PROPERTY, getString(R.string.pubnub_origin)));
            pnConfiguration.setSecure(getResources().getBoolean(R.bool.pubnub_secure));

            if (authKey != null)
                pnConfiguration.setAuthKey(authKey);

            if (uuid != null)
                pnConfiguration.setUuid(uuid);

            pubNub = new PubNub(pnConfiguration);
        } else {
            // Only values that are known and have changed are written. A null uuid or auth key,
            // for example after logout, leaves the previous value on the client.
            String configUuid = pubNub.getConfiguration().getUuid();
            String configAuthKey = pubNub.getConfiguration().getAuthKey();
            if (uuid != null && !uuid.equals(configUuid)) {
                pubNub.getConfiguration().setUuid(uuid);
            }
            if (authKey != null && !authKey.equals(configAuthKey)) {
                pubNub.getConfiguration().setAuthKey(authKey);
            }
        }

        return pubNub;
    }

    /**
     * The manager map is kept, so managers survive and receive the new client from the next
     * getPubNub call.
     */
    public void destroyPubnub() {
        if (pubNub != null) {
            pubNub.destroy();
        }
        pubNub = null;
    }

    /**
     * Synchronized with unsubscribe and fetchHistory so two threads cannot both create a manager
     * for one channel. A second subscribe to the same channel hands its callback to the existing
     * manager instead of creating another one.
     */
    public synchronized void subscribe(String channename, IliPubNubListener callback) {
        if (!channelWithCallback.containsKey(channename)) {
            PubSubManager manager = new PubSubManager(channename, this);
            channelWithCallback.put(channename, manager);
            manager.subscribe(getPubNub(), callback);
        } else {
            channelWithCallback.get(channename).subscribe(getPubNub(), callback);
        }
    }

    /**
     * Does nothing for a channel that was never subscribed. The manager stays in the map even
     * after this call.
     */
    public synchronized void unsubscribe(String channelName, IliPubNubListener callback) {

        if (channelWithCallback.containsKey(channelName)) {
            PubSubManager manager = channelWithCallback.get(channelName);
            manager.unsubscribe(getPubNub(), callback);
        }
    }

    /**
     * Once the entry is gone, the next subscribe to this channel builds a fresh manager.
     */
    public void removeSubscribedCallback(String channelName) {
        channelWithCallback.remove(channelName);
    }

    /**
     * The message JSON is converted by toMap before publishing. If toJson or the conversion throws
     * JSONException, the trace is printed and onPublishMessage is never called.
     */
    public void publish(ChatMessage msg, String chanelId, final IliPubNubListener.OnPublishMessage onPublishMessage) {
        try {
            getPubNub().publish().message(toMap(msg.toJson())).channel(chanelId).async(new PNCallback<PNPublishResult>() {
                @Override
                public void onResponse(PNPublishResult result, PNStatus status) {
                    if (status.isError()) {
                        onPublishMessage.onError(status.getStatusCode(), status.getErrorData().toString());
                    } else {
                        onPublishMessage.onMessagePublished();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recursive copy of org.json values into java.util types, for example {"a":[1,{"b":2}]}
     * becomes a map a → [1, {b → 2}]. Scalar values, including JSONObject.NULL, are kept as
     * org.json returns them.
     */
    private Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Counterpart of toMap for arrays, keeping element order and converting nested arrays and
     * objects in the same way.
     */
    private List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Only channels that already have a manager, that is ones subscribed through this service, get
     * a history request; for others the listener is never called.
     */
    public synchronized void fetchHistory(final String channelName, final IliPubNubListener pubNubListener) {
        if (channelWithCallback.containsKey(channelName)) {
            PubSubManager manager = channelWithCallback.get(channelName);
            manager.fetchHistory(getPubNub(), pubNubListener);
        }
    }

    /**
     * Queries a single channel with uuids and state, then reads that channel's entry from the
     * result by channelId. Occupant uuids are base64-decoded back into nicknames; the HashSet
     * drops duplicates, and occupancy is passed on as PubNub reports it, so it may differ from the
     * set size. requestedFromHereNow is passed through unchanged.
     */
    public void hereNow(final String channelId, final boolean requestedFromHereNow, final IliPubNubListener.OnFetchOnlineUsers onFetchOnlineUsers) {
        getPubNub().hereNow().channels(Collections.singletonList(channelId)) // channels to query
                .includeUUIDs(true)                                           // include uuid list
                .includeState(true)
                .async(new PNCallback<PNHereNowResult>() {
                    @Override
                    public void onResponse(PNHereNowResult result, PNStatus status) {
                        if (status.isError()) {
                            Log.e(getClass().getSimpleName(), "Failed to fetch online users", status.getErrorData().getThrowable());
                            onFetchOnlineUsers.onError(status.getStatusCode(), status.getErrorData().toString());
                        } else {
                            PNHereNowChannelData pnHereNowChannelData = result.getChannels().get(channelId);
                            int occupancy = pnHereNowChannelData.getOccupancy();

                            HashSet<String> onlineUsers = new HashSet<>();
                            List<PNHereNowOccupantData> occupants = pnHereNowChannelData.getOccupants();
                            for (PNHereNowOccupantData data : occupants)
                                onlineUsers.add(IliHelperMethods.base64Decode(data.getUuid()));

                            onFetchOnlineUsers.onPubNubOnlineUsersFetched(occupancy, onlineUsers, requestedFromHereNow);

                        }
                    }
                });
    }

    /**
     * Returns silently when the client has an empty uuid or the state cannot be converted. The
     * response is ignored, so callers get no success or error signal.
     */
    public void setUserState(String channelId, JSONObject stateJson) {
        String pubnubUuid = getPubNub().getConfiguration().getUuid();
        if (pubnubUuid.isEmpty()) {
            return;
        }
        Map<String, Object> state;
        try {
            // Plain maps, as for publish: Gson would write a JSONObject's internal fields.
            state = toMap(stateJson);
        } catch (JSONException e) {
            return;
        }
        getPubNub().setPresenceState()
                .channels(Collections.singletonList(channelId)) // channels to set state on
                .state(state)
                .async(new PNCallback<PNSetStateResult>() {
                    @Override
                    public void onResponse(PNSetStateResult result, PNStatus status) {
                    }
                });
    }

    /**
     * Reads the presence state of the user with the given nickname on the channel. For a single
     * channel PubNub's result maps the channel name to the state.
     */
    public void getPresenceState(final String channelId, final String nickname, final IliPubNubListener.OnPresenceState onPresenceState) {
        // The nickname is encoded with the same base64 helper that getPubNub uses for this
        // client's own uuid, so both sides match the same presence entry.
        getPubNub().getPresenceState()
                .channels(Collections.singletonList(channelId)) // channels to read state from
                .uuid(IliHelperMethods.base64Enconding(nickname))
                .async(new PNCallback<PNGetStateResult>() {
                    @Override
                    public void onResponse(PNGetStateResult result, PNStatus status) {
                        if (status.isError()) {
                            onPresenceState.onError(status.getStatusCode(), status.getErrorData().toString());
                        } else {
                            onPresenceState.onPresenceState(nickname, result.getStateByUUID().get(channelId));
                        }
                    }
                });
    }

    /**
     * Asks the PubNub client rather than channelWithCallback, so the answer reflects the client's
     * actual subscriptions.
     */
    public boolean isSubscribedToChannel(String channelName) {
        List<String> subscribedChannels = getPubNub().getSubscribedChannels();
        return subscribedChannels != null && subscribedChannels.contains(channelName);
    }

    public String getUuid() {
        return getPubNub().getConfiguration().getUuid();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Each bind gets a new PubnubClient wrapping this same service instance.
        return new PubnubClient(this);
    }
}
