/*
 * Each public request method builds a URL from getBackendBaseUrl plus encoded path segments and
 * writes any body with BODY_GSON. It wraps both in a requestFields object whose class decides how
 * the answer is parsed, then hands it to enqueue, which returns an id at once. On a worker,
 * execute sends the request with send and parses the answer as an envelope or as raw JSON,
 * depending on whether the fields are AuthRequestFields. One of three post methods then delivers
 * success, server failure or connection failure on the main thread. ACTIVE_REQUESTS is the only
 * cancellation mechanism: removing an id before execute starts skips the network call, and
 * removing it later only suppresses the callback. checkVimeoUpload and uploadVideo run
 * synchronously on the caller's thread and bypass the queue.
 */
package com.zalsatix.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zalsatix.billing.lib.Purchase;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.datastructure.TreeContent;
import com.zalsatix.eventbrowser.authentication.AuthenticationType;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.eventbrowser.authentication.verification.VerificationFields;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.SmsBundle;
import com.zalsatix.eventbrowser.balance.SmsContent;
import com.zalsatix.eventbrowser.notifications.Notification;
import com.zalsatix.eventbrowser.notifications.NotificationEntry;
import com.zalsatix.eventbrowser.notifications.NotificationHistoryItem;
import com.zalsatix.eventbrowser.page.dynamicsquare.Attribute;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;
import com.zalsatix.model.balance.OrderData;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.CreditsResponse;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.dynamicauthentication.LoginPage;
import com.zalsatix.model.dynamicauthentication.SignupPage;
import com.zalsatix.model.jsonobjects.BannedUserInfo;
import com.zalsatix.model.jsonobjects.SocialAuthParams;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.requestFields.AuthRequestFields;
import com.zalsatix.network.requestFields.BaseRequestFields;
import com.zalsatix.network.requestFields.CmsRequestFields;
import com.zalsatix.network.requestFields.CreditsAuthRequestFields;
import com.zalsatix.network.requestFields.SimpleAuthRequestFields;
import com.zalsatix.network.requestFields.SimpleCreditsAuthRequestFields;
import com.zalsatix.utils.vimeo.UploadTicket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The backend client. Each request is described by a requestFields object, sent over HTTP
 * (HttpURLConnection) on a worker thread to the backend base URL, parsed there, and reported to
 * its NetworkResponseHandler on the main thread. Content requests ("cms/...") answer plain JSON;
 * user requests ("api/...") answer the GeneralResponse envelope, whose status false means
 * onServerFailed. Request ids and the queue are shared by all requester instances, so any
 * instance can cancel any request.
 * <p>
 * The base URL is the system property {@value #BACKEND_URL_PROPERTY}, else the preference
 * {@value #BACKEND_URL_PREFERENCE} in the preferences file {@value #PREFERENCES_NAME}, else
 * http://localhost:{@value #DEFAULT_BACKEND_PORT}/.
 */
public class IliWebRequester implements RequestMethods {

    private static final String TAG = "IliWebRequester";

    public static final int DEFAULT_BACKEND_PORT = 8765;
    /**
     * Read on every URL build, because url() calls getBackendBaseUrl each time, so setting the
     * property at runtime redirects later requests.
     */
    public static final String BACKEND_URL_PROPERTY = "ili.backend.url";
    /**
     * This preferences file and key are also read on each URL build, but only when the system
     * property is empty.
     */
    public static final String PREFERENCES_NAME = "ili_network";
    public static final String BACKEND_URL_PREFERENCE = "backend_url";

    /**
     * Applied to every connection this class opens, queued or Vimeo: 15 s to connect and 30 s
     * between reads. A timeout throws an IOException, which ends the request.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Starts at 1 and is shared by all instances, so ids run 1, 2, 3 across the process and do not
     * repeat until the int wraps past Integer.MAX_VALUE.
     */
    private static final AtomicInteger NEXT_REQUEST_ID = new AtomicInteger(1);
    /**
     * Ids of the requests whose handler is still to be called; cancelling removes the id.
     */
    private static final Map<Integer, Boolean> ACTIVE_REQUESTS = new ConcurrentHashMap<>();
    /**
     * A cached pool starts a new thread whenever none is idle, so the number of concurrent
     * requests has no cap; idle threads are reused.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "IliWebRequester-" + count.getAndIncrement());
            // Daemon threads do not keep the JVM alive while a request is in flight.
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Created lazily by the synchronized post method on first use and bound to the main looper.
     */
    private static Handler mainHandler;

    /**
     * Parses responses.
     */
    private static final Gson GSON = new Gson();
    /**
     * Writes request bodies; nulls are kept (a verification secret may be null).
     */
    private static final Gson BODY_GSON = new GsonBuilder().serializeNulls().create();

    /**
     * Builds the requester the dispatcher hands out; a client app may replace it.
     */
    public static class IliWebRequesterFactory {

        public IliWebRequesterFactory() {
        }

        /**
         * Each call builds a new requester. Ids, active requests and the executor are static, so
         * all instances share them.
         */
        public RequestMethods create() {
            return new IliWebRequester();
        }
    }

    /**
     * Returns the backend base URL, ending with "/".
     */
    public static String getBackendBaseUrl() {
        // Lookup order is: the system property, then the preference (only when an application
        // instance exists), then the localhost default.
        String url = System.getProperty(BACKEND_URL_PROPERTY);
        IliApplication application = IliApplication.getInstance();
        // When getInstance returns null, the preference step is skipped and the default is used.
        if (TextUtils.isEmpty(url) && application != null) {
            url = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getString(BACKEND_URL_PREFERENCE, null);
        }
        if (TextUtils.isEmpty(url)) {
            url = "http://localhost:" + DEFAULT_BACKEND_PORT + "/";
        }
        return url.endsWith("/") ? url : url + "/";
    }

    // ---------------------------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------------------------

    @Override
    public void cancelRequest(int requestId) {
        // This only drops the id. A request already sending still finishes on its worker thread,
        // but its handler is not called. An unknown or already finished id is ignored.
        ACTIVE_REQUESTS.remove(requestId);
    }

    @Override
    public int getTree(String languageCode, String locationId, NetworkResponseHandler<Tree> handler) {
        // Query values go through encode, so a null language or location becomes an empty
        // parameter, e.g. "?lang=&location=5".
        String url = url("cms/tree") + "?lang=" + encode(languageCode) + "&location=" + encode(locationId);
        // CmsRequestFields marks a plain-JSON answer: execute checks the HTTP status itself and
        // passes the raw body string to returnFromJson.
        return enqueue(new CmsRequestFields<Tree>(NetworkMethodTypes.GET, url, null, null, TreeContent.class,
                IliRequestTags.GET_TREE) {
            @Override
            public Tree returnFromJson(Gson gson, String rawResponse) {
                TreeContent content = gson.fromJson(rawResponse, TreeContent.class);
                // A body that Gson reads as null, such as an empty body or "null", gives onSuccess
                // a null Tree rather than a failure.
                return content == null ? null : content.buildTree();
            }
        }, handler);
    }

    @Override
    public int getAppConfiguration(String languageCode, NetworkResponseHandler<JsonObject> handler) {
        return enqueue(new CmsRequestFields<JsonObject>(NetworkMethodTypes.GET,
                url("cms/config") + "?lang=" + encode(languageCode), null, null, JsonObject.class,
                IliRequestTags.GET_APP_CONFIGURATION), handler);
    }

    @Override
    public int getLiveStream(final String liveStreamId, NetworkResponseHandler<Node> handler) {
        // The id serves twice: URL-encoded as a path segment, and unencoded to pick the node out
        // of the answer.
        return enqueue(new CmsRequestFields<Node>(NetworkMethodTypes.GET, url("cms/livestreams", liveStreamId),
                null, null, TreeContent.class, IliRequestTags.GET_LIVE_STREAM) {
            @Override
            public Node returnFromJson(Gson gson, String rawResponse) {
                TreeContent content = gson.fromJson(rawResponse, TreeContent.class);
                Node node = content == null ? null : content.buildLiveStreamNode(liveStreamId);
                // Unlike getTree, a missing node counts as a failure. JsonParseException is a
                // RuntimeException, which execute turns into onConnectionFailed.
                if (node == null) {
                    throw new JsonParseException("Live stream " + liveStreamId + " missing from the answer");
                }
                return node;
            }
        }, handler);
    }

    @Override
    public int getEvents(String tilesId, Date lastUpdate, NetworkResponseHandler<Tiles> handler) {
        String url = url("cms/tilelists", tilesId, "events");
        // since is epoch milliseconds from Date.getTime; with no date the parameter is left out.
        if (lastUpdate != null) {
            url += "?since=" + lastUpdate.getTime();
        }
        return enqueue(tilesFields(url, IliRequestTags.GET_EVENTS), handler);
    }

    @Override
    public int getCatList(String tilesId, NetworkResponseHandler<Tiles> handler) {
        return enqueue(tilesFields(url("cms/tilelists", tilesId, "catlist"), IliRequestTags.GET_CAT_LIST), handler);
    }

    @Override
    public int getStaticList(String tilesId, NetworkResponseHandler<Tiles> handler) {
        return enqueue(tilesFields(url("cms/tilelists", tilesId, "static"), IliRequestTags.GET_STATIC_LIST), handler);
    }

    @Override
    public int getLivestreamTotalViews(String linkId, NetworkResponseHandler<Long> handler) {
        // An api request: execute parses the answer as the GeneralResponse envelope, with the data
        // type taken from getGeneralResponseDataClass, before this object's returnFromJson runs.
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url("api/livestreams", linkId, "views"),
                null, null, IliRequestTags.GET_LIVESTREAM_TOTAL_VIEWS, Long.class), handler);
    }

    @Override
    public int getSquaresBatchViewCounts(Set<String> squareIds, NetworkResponseHandler<HashMap<String, Long>> handler) {
        Map<String, Object> body = new HashMap<>();
        // Gson writes the Set as a JSON array, e.g. {"ids":["a","b"]}.
        body.put("ids", squareIds);
        // The TypeToken keeps the HashMap<String, Long> generics, which a Class would lose, so
        // counts parse as Long rather than Gson's default Double.
        return enqueue(new TypedAuthRequestFields<HashMap<String, Long>, HashMap<String, Long>>(NetworkMethodTypes.POST,
                url("api/squares/views"), json(body), IliRequestTags.GET_SQUARES_BATCH_VIEW_COUNTS,
                new TypeToken<HashMap<String, Long>>() {
                }.getType()), handler);
    }

    @Override
    public int sendVideoHit(String streamId, NetworkResponseHandler<JsonNull> handler) {
        // The "{}" body makes send write a JSON body with Content-Type; a null body would send
        // none.
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/videos", streamId, "hits"),
                "{}", null, IliRequestTags.SEND_VIDEO_HIT, JsonNull.class), handler);
    }

    @Override
    public int sendLivestreamViewHit(String streamId, NetworkResponseHandler<JsonNull> handler) {
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/livestreams", streamId, "hits"),
                "{}", null, IliRequestTags.SEND_LIVESTREAM_VIEW_HIT, JsonNull.class), handler);
    }

    @Override
    public int getVideoVoteCount(String mediaId, NetworkResponseHandler<String> handler) {
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url("api/videos", mediaId, "votes"),
                null, null, IliRequestTags.GET_VIDEO_VOTE_COUNT, String.class), handler);
    }

    @Override
    public int voteOnVideo(String videoId, boolean isPaidVote, NetworkResponseHandler<CreditsResponse<Map>> handler) {
        Map<String, Object> body = new HashMap<>();
        // The body is {"paid":true} or {"paid":false}; free and paid votes go to the same URL.
        body.put("paid", isPaidVote);
        return enqueue(new CreditsAuthRequestFields<>(NetworkMethodTypes.POST, url("api/videos", videoId, "votes"),
                json(body), null, IliRequestTags.VOTE_ON_VIDEO, Map.class), handler);
    }

    @Override
    public int getBannedUserInfo(String chatId, String nickname, NetworkResponseHandler<BannedUserInfo> handler) {
        // The nickname goes in the query string, encoded so that spaces become %20.
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.GET,
                url("api/chats", chatId, "bans") + "?nickname=" + encode(nickname), null, null,
                IliRequestTags.GET_BANNED_USER_INFO, BannedUserInfo.class), handler);
    }

    @Override
    public int getLoginPage(NetworkResponseHandler<LoginPage> handler) {
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url("api/auth/pages/login"),
                null, null, IliRequestTags.GET_LOGIN_PAGE, LoginPage.class), handler);
    }

    @Override
    public int getSignupPage(NetworkResponseHandler<SignupPage> handler) {
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url("api/auth/pages/signup"),
                null, null, IliRequestTags.GET_SIGNUP_PAGE, SignupPage.class), handler);
    }

    @Override
    public int authenticate(AuthenticationType type, HashMap<String, Object> fields,
            HashMap<String, String> tokenToSecret, NetworkResponseHandler<Profile> handler) {
        Map<String, Object> body = new HashMap<>();
        // Both maps are written with nulls kept, so a token whose secret is null still appears,
        // with a null value.
        body.put("fields", fields);
        body.put("tokens", tokenToSecret);
        // type.name() is the enum constant's name exactly as declared, used as the last path
        // segment.
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/auth", type.name()),
                json(body), null, IliRequestTags.AUTHENTICATE, Profile.class), handler);
    }

    @Override
    public int socialAuthenticate(SocialAuthParams params, NetworkResponseHandler<Profile> handler) {
        // The params object is written field by field; its field names are the JSON keys.
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/auth/social"),
                json(params), null, IliRequestTags.SOCIAL_AUTHENTICATE, Profile.class), handler);
    }

    @Override
    public int forgotPassword(String email, NetworkResponseHandler<JsonObject> handler) {
        Map<String, Object> body = new HashMap<>();
        // The body is {"email":...}; a null email is sent as null rather than dropped.
        body.put("email", email);
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/auth/forgot-password"),
                json(body), null, IliRequestTags.FORGOT_PASSWORD, JsonObject.class), handler);
    }

    @Override
    public int cancelAccount(HashMap<String, String> tokenToSecret, NetworkResponseHandler<JsonObject> handler) {
        Map<String, Object> body = new HashMap<>();
        body.put("tokens", tokenToSecret);
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/user/cancel"),
                json(body), null, IliRequestTags.CANCEL_ACCOUNT, JsonObject.class), handler);
    }

    @Override
    public int updateProfile(HashMap<String, Object> fieldIdUserInput, HashMap<String, String> tokenToSecret,
            NetworkResponseHandler<JsonObject> handler) {
        Map<String, Object> body = new HashMap<>();
        body.put("fields", fieldIdUserInput);
        body.put("tokens", tokenToSecret);
        // PUT replaces profile values with the given field map; the tokens travel beside it in the
        // same body.
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.PUT, url("api/user/profile"),
                json(body), null, IliRequestTags.UPDATE_PROFILE, JsonObject.class), handler);
    }

    @Override
    public int getFavorites(NetworkResponseHandler<List<String>> handler) {
        return enqueue(new TypedAuthRequestFields<List<String>, List<String>>(NetworkMethodTypes.GET,
                url("api/user/favorites"), null, IliRequestTags.GET_FAVORITES, STRING_LIST), handler);
    }

    @Override
    public int getFollows(NetworkResponseHandler<List<String>> handler) {
        return enqueue(new TypedAuthRequestFields<List<String>, List<String>>(NetworkMethodTypes.GET,
                url("api/user/follows"), null, IliRequestTags.GET_FOLLOWS, STRING_LIST), handler);
    }

    @Override
    public int setFollow(String pageKey, boolean follow, NetworkResponseHandler<List<String>> handler) {
        // Follow and unfollow share one URL and differ only in method, PUT to add and DELETE to
        // remove. Both are typed to receive the list back.
        return enqueue(new TypedAuthRequestFields<List<String>, List<String>>(follow ? NetworkMethodTypes.PUT
                : NetworkMethodTypes.DELETE, url("api/user/follows", pageKey), null, IliRequestTags.SET_FOLLOW,
                STRING_LIST), handler);
    }

    @Override
    public int getDynamicManifest(String manifestUrl, NetworkResponseHandler<List<Attribute>> handler) {
        // The manifest URL is used as given, not joined to the backend base, and the answer is
        // read as plain JSON.
        return enqueue(new CmsRequestFields<List<Attribute>>(NetworkMethodTypes.GET, manifestUrl, null, null,
                new TypeToken<List<Attribute>>() { }.getType(), IliRequestTags.GET_DYNAMIC_MANIFEST), handler);
    }

    @Override
    public int listBadges(NetworkResponseHandler<List<NotificationEntry>> handler) {
        // The two type parameters differ here: the envelope's data parses as List<Notification>,
        // and returnFromJson converts it into the NotificationEntry list the handler receives.
        return enqueue(new TypedAuthRequestFields<List<NotificationEntry>, List<Notification>>(NetworkMethodTypes.GET,
                url("api/user/badges"), null, IliRequestTags.LIST_BADGES,
                new TypeToken<List<Notification>>() {
                }.getType()) {
            @Override
            public List<NotificationEntry> returnFromJson(Gson gson, GeneralResponse<List<Notification>> response) {
                List<Notification> notifications = response.getData();
                // A null data part yields an empty list instead of null.
                if (notifications == null) {
                    return new ArrayList<>();
                }
                // The conversion runs on the worker thread, before the result is posted to the
                // main thread.
                return IliApplication.getInstance().getNotificationTracker().convertToNotificationEntries(notifications);
            }
        }, handler);
    }

    @Override
    public int removePushNotification(String type, String id, NetworkResponseHandler<JsonObject> handler) {
        // Type and id become two encoded path segments: api/user/badges/{type}/{id}.
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.DELETE, url("api/user/badges", type, id),
                null, null, IliRequestTags.REMOVE_PUSH_NOTIFICATION, JsonObject.class), handler);
    }

    @Override
    public int getNotificationHistory(NetworkResponseHandler<List<NotificationHistoryItem>> handler) {
        return enqueue(new TypedAuthRequestFields<List<NotificationHistoryItem>, List<NotificationHistoryItem>>(
                NetworkMethodTypes.GET, url("api/user/notifications"), null, IliRequestTags.GET_NOTIFICATION_HISTORY,
                new TypeToken<List<NotificationHistoryItem>>() {
                }.getType()), handler);
    }

    @Override
    public int clearNotification(String notificationId, NetworkResponseHandler<JsonObject> handler) {
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.PUT,
                url("api/user/notifications", notificationId, "cleared"), "{}", null,
                IliRequestTags.CLEAR_NOTIFICATION, JsonObject.class), handler);
    }

    @Override
    public int tempGetProfileBase(NetworkResponseHandler<Profile> handler) {
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url("api/user/profile/base"),
                null, null, IliRequestTags.TEMP_GET_PROFILE_BASE, Profile.class), handler);
    }

    @Override
    public int getProfile(NetworkResponseHandler<Profile> handler) {
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url("api/user/profile"),
                null, null, IliRequestTags.GET_PROFILE, Profile.class), handler);
    }

    @Override
    public int updateField(String fieldName, String value, NetworkResponseHandler<Profile> handler) {
        Map<String, Object> body = new HashMap<>();
        body.put("field", fieldName);
        // The field is named inside the body, not in the path, so every field uses one URL.
        body.put("value", value);
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.PUT, url("api/user/profile/fields"),
                json(body), null, IliRequestTags.UPDATE_FIELD, Profile.class), handler);
    }

    @Override
    public int removeProfilePicture(NetworkResponseHandler<JsonObject> handler) {
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.DELETE, url("api/user/profile/picture"),
                null, null, IliRequestTags.REMOVE_PROFILE_PICTURE, JsonObject.class), handler);
    }

    @Override
    public int uploadProfilePicture(Bitmap bitmap, NetworkResponseHandler<Boolean> handler) {
        Map<String, Object> body = new HashMap<>();
        // encodeImage gives null for a null bitmap, and BODY_GSON still writes "image":null.
        body.put("image", encodeImage(bitmap));
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/user/profile/picture"),
                json(body), null, IliRequestTags.UPLOAD_PROFILE_PICTURE, Boolean.class), handler);
    }

    @Override
    public int uploadImage(String jsonData, Bitmap bitmap, NetworkResponseHandler<Boolean> handler) {
        Map<String, Object> body = new HashMap<>();
        // jsonData is sent as a JSON string value, so its quotes are escaped rather than nested as
        // an object.
        body.put("data", jsonData);
        body.put("image", encodeImage(bitmap));
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/user/images"),
                json(body), null, IliRequestTags.UPLOAD_IMAGE, Boolean.class), handler);
    }

    @Override
    public int requestVerification(HashMap<String, Object> fieldIdValues, ValidationType type,
            NetworkResponseHandler<VerificationFields> handler) {
        Map<String, Object> body = new HashMap<>();
        // A null type is written as "type":null; otherwise toString() supplies the value.
        body.put("type", type == null ? null : type.toString());
        body.put("fields", fieldIdValues);
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/verification/request"),
                json(body), null, IliRequestTags.REQUEST_VERIFICATION, VerificationFields.class), handler);
    }

    @Override
    public int submitVerification(HashMap<String, String> tokenToSecret, NetworkResponseHandler<JsonNull> handler) {
        // Unlike the other token calls, the map itself is the body, e.g. {"t":"1234"}, without a
        // "tokens" wrapper.
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/verification/submit"),
                json(tokenToSecret), null, IliRequestTags.SUBMIT_VERIFICATION, JsonNull.class), handler);
    }

    @Override
    public int resendVerification(ArrayList<String> tokens, NetworkResponseHandler<JsonNull> handler) {
        Map<String, Object> body = new HashMap<>();
        body.put("tokens", tokens);
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/verification/resend"),
                json(body), null, IliRequestTags.RESEND_VERIFICATION, JsonNull.class), handler);
    }

    @Override
    public int phoneSubscribe(Map<String, String> tokens, Map<String, Object> fields,
            NetworkResponseHandler<JsonObject> handler) {
        Map<String, Object> body = new HashMap<>();
        body.put("tokens", tokens);
        body.put("fields", fields);
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/subscriptions/phone"),
                json(body), null, IliRequestTags.PHONE_SUBSCRIBE, JsonObject.class), handler);
    }

    @Override
    public int getBalanceConfiguration(NetworkResponseHandler<BalanceConfig> handler) {
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url("api/balance/config"),
                null, null, IliRequestTags.GET_BALANCE_CONFIGURATION, BalanceConfig.class), handler);
    }

    @Override
    public int getUserStats(NetworkResponseHandler<CoinsStats> handler) {
        // No data class is passed; the handler's type fixes the result as CoinsStats.
        return enqueue(new SimpleCreditsAuthRequestFields(NetworkMethodTypes.GET, url("api/user/stats"),
                null, null, IliRequestTags.GET_USER_STATS), handler);
    }

    @Override
    public int getPurchaseHistory(NetworkResponseHandler<OrderData[]> handler) {
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url("api/user/purchases"),
                null, null, IliRequestTags.GET_PURCHASE_HISTORY, OrderData[].class), handler);
    }

    @Override
    public int savePurchaseSku(Purchase purchase, NetworkResponseHandler<CoinsStats> handler) {
        Map<String, Object> body = new HashMap<>();
        // The five purchase values go into the body unchanged.
        body.put("sku", purchase.getSku());
        body.put("token", purchase.getToken());
        body.put("orderId", purchase.getOrderId());
        body.put("originalJson", purchase.getOriginalJson());
        body.put("signature", purchase.getSignature());
        return enqueue(new SimpleCreditsAuthRequestFields(NetworkMethodTypes.POST, url("api/purchases/google"),
                json(body), null, IliRequestTags.SAVE_PURCHASE_SKU), handler);
    }

    @Override
    public int getSmsBundles(NetworkResponseHandler<ArrayList<SmsBundle>> handler) {
        return enqueue(new TypedAuthRequestFields<ArrayList<SmsBundle>, ArrayList<SmsBundle>>(NetworkMethodTypes.GET,
                url("api/sms-bundles"), null, IliRequestTags.GET_SMS_BUNDLES,
                new TypeToken<ArrayList<SmsBundle>>() {
                }.getType()), handler);
    }

    @Override
    public int buySmsBundle(String bundleId, NetworkResponseHandler<ArrayList<SmsContent>> handler) {
        return enqueue(new TypedAuthRequestFields<ArrayList<SmsContent>, ArrayList<SmsContent>>(NetworkMethodTypes.POST,
                url("api/sms-bundles", bundleId, "buy"), "{}", IliRequestTags.BUY_SMS_BUNDLE,
                new TypeToken<ArrayList<SmsContent>>() {
                }.getType()), handler);
    }

    @Override
    public int buyReverseSmsBundle(String stepOneId, NetworkResponseHandler<CoinsStats> handler) {
        return enqueue(new SimpleCreditsAuthRequestFields(NetworkMethodTypes.POST,
                url("api/sms-bundles/reverse", stepOneId, "confirm"), "{}", null,
                IliRequestTags.BUY_REVERSE_SMS_BUNDLE), handler);
    }

    @Override
    public int buyEmoticons(String liveStreamId, int count, String emoticonUrl, String emoticonName, String price,
            NetworkResponseHandler<CoinsStats> handler) {
        Map<String, Object> body = new HashMap<>();
        // count serializes as a JSON number, while price stays a string as given.
        body.put("count", count);
        body.put("emoticonUrl", emoticonUrl);
        body.put("emoticonName", emoticonName);
        body.put("price", price);
        return enqueue(new SimpleCreditsAuthRequestFields(NetworkMethodTypes.POST,
                url("api/livestreams", liveStreamId, "emoticons"), json(body), null,
                IliRequestTags.BUY_EMOTICONS), handler);
    }

    @Override
    public int createVimeoUploadTicket(Long fileSize, NetworkResponseHandler<UploadTicket> handler) {
        Map<String, Object> body = new HashMap<>();
        // A boxed Long, so a null size is sent as "size":null.
        body.put("size", fileSize);
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/vimeo/tickets"),
                json(body), null, IliRequestTags.CREATE_VIMEO_UPLOAD_TICKET, UploadTicket.class), handler);
    }

    /**
     * Asks the upload link, with an empty PUT and "Content-Range: bytes * /*", how much has
     * arrived; the answer's "Range: bytes=0-N" header gives N+1 bytes, no header gives 0.
     */
    @Override
    public Long checkVimeoUpload(String uploadLink) throws IOException {
        // This runs on the calling thread and is not queued, so it blocks until the answer or a
        // timeout.
        HttpURLConnection connection = (HttpURLConnection) new URL(uploadLink).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Range", "bytes */*");
            connection.setDoOutput(true);
            // A fixed length of 0 sends an empty body with Content-Length 0; closing the output
            // stream commits it.
            connection.setFixedLengthStreamingMode(0);
            connection.getOutputStream().close();
            // The status code is not checked; only the Range header counts, and a missing header
            // means nothing received.
            connection.getResponseCode();
            String range = connection.getHeaderField("Range");
            if (range == null || range.lastIndexOf('-') < 0) {
                return 0L;
            }
            // Takes the number after the last dash: "bytes=0-1048575" gives 1048575 + 1 = 1048576
            // bytes received. "bytes=0-" leaves an empty number, which fails below.
            return Long.parseLong(range.substring(range.lastIndexOf('-') + 1).trim()) + 1;
        } catch (NumberFormatException e) {
            // A non-numeric end is rethrown as an IOException, so callers handle a single
            // exception type.
            throw new IOException("Unreadable Range header", e);
        } finally {
            // disconnect runs on every path, including the early return of 0 and the failures.
            connection.disconnect();
        }
    }

    /**
     * PUTs the file to the upload link; failures are logged (the caller polls the progress).
     */
    @Override
    public void uploadVideo(String uploadUrl, File file) {
        // Synchronous and outside the queue, so it has no request id and cancelRequest cannot stop
        // it.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "video/mp4");
            connection.setDoOutput(true);
            // Declaring the size up front streams the file without buffering it in memory. The
            // loop must then write exactly file.length() bytes, or the connection throws.
            connection.setFixedLengthStreamingMode(file.length());
            // Closing the output stream at the end of this block finishes the body before
            // getResponseCode reads the answer.
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                // Copies in 64 KiB chunks until read returns -1 at end of file.
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            int code = connection.getResponseCode();
            // A status outside 200 to 299 is only logged; the method returns normally either way.
            if (code < 200 || code >= 300) {
                Log.e(TAG, "Video upload answered " + code);
            }
        } catch (IOException e) {
            // IO errors, timeouts included, are logged and swallowed, so the caller learns nothing
            // from this method's return.
            Log.e(TAG, "Video upload failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public int completeVimeoUpload(String completeUrl, NetworkResponseHandler<String> handler) {
        Map<String, Object> body = new HashMap<>();
        body.put("completeUrl", completeUrl);
        // The complete URL is passed to the backend in the body; this client does not call it
        // itself.
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/vimeo/complete"),
                json(body), null, IliRequestTags.COMPLETE_VIMEO_UPLOAD, String.class), handler);
    }

    @Override
    public int uploadVideoInformationToIliServer(String jsonDataToServer, String videoUrl,
            NetworkResponseHandler<Boolean> handler) {
        Map<String, Object> body = new HashMap<>();
        body.put("data", jsonDataToServer);
        body.put("videoUrl", videoUrl);
        return enqueue(new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url("api/videos"),
                json(body), null, IliRequestTags.UPLOAD_VIDEO_INFORMATION, Boolean.class), handler);
    }

    // ---------------------------------------------------------------------------------------
    // Machinery
    // ---------------------------------------------------------------------------------------

    private static final Type STRING_LIST = new TypeToken<List<String>>() {
    }.getType();

    /**
     * Envelope request whose payload type is a full Type (generic lists and maps), not a Class.
     */
    private static class TypedAuthRequestFields<FinalResponse, Data> extends AuthRequestFields<FinalResponse, Data> {
        /**
         * envelopeType reads this field, after an instanceof check, in place of
         * getGeneralResponseDataClass for this type.
         */
        private final Type dataType;

        TypedAuthRequestFields(NetworkMethodTypes method, String serverUrl, String postContent, IliRequestTags tag,
                Type dataType) {
            super(method, serverUrl, postContent, null, tag, null);
            this.dataType = dataType;
        }

        @Override
        @SuppressWarnings("unchecked")
        public FinalResponse returnFromJson(Gson gson, GeneralResponse<Data> response) {
            // The cast is unchecked. It holds because every use passes the same type twice, and
            // listBadges, whose two types differ, overrides this method.
            return (FinalResponse) response.getData();
        }
    }

    /**
     * Tile-list request; the list's and its tiles' images are scaled once on arrival.
     */
    private static CmsRequestFields<Tiles> tilesFields(String url, IliRequestTags tag) {
        return new CmsRequestFields<Tiles>(NetworkMethodTypes.GET, url, null, null, Tiles.class, tag) {
            @Override
            public Tiles returnFromJson(Gson gson, String rawResponse) {
                // Parsing and scaling both run on the worker thread, so handlers receive tiles
                // whose images are already scaled.
                Tiles tiles = gson.fromJson(rawResponse, Tiles.class);
                if (tiles != null) {
                    tiles.scaleImages();
                    // The list's own images are scaled first, then each tile's.
                    for (Tile tile : tiles.getTilesList()) {
                        tile.scaleImages();
                    }
                }
                return tiles;
            }
        };
    }

    /**
     * Queues a request: calls onRequestAddedToQueue with its id, runs it on a worker thread and
     * posts the outcome to the handler on the main thread unless it was cancelled meanwhile.
     */
    protected <F, R> int enqueue(final BaseRequestFields<F, R> fields, final NetworkResponseHandler<F> handler) {
        // The id is taken first, so the value given to onRequestAddedToQueue and the value
        // returned are the same.
        final int requestId = NEXT_REQUEST_ID.getAndIncrement();
        // Headers are built on the enqueuing thread from the preferences as they stand now.
        // Per-request headers override common ones of the same name.
        final Map<String, String> headers = commonHeaders();
        if (fields.getHeaders() != null) {
            headers.putAll(fields.getHeaders());
        }
        // The id is registered before the task is submitted; otherwise execute could find it
        // missing and drop the request.
        ACTIVE_REQUESTS.put(requestId, Boolean.TRUE);
        // handler may be null: the request still runs, and nothing is reported.
        if (handler != null) {
            // Called synchronously on the enqueuing thread, before the network call starts.
            handler.onRequestAddedToQueue(requestId);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                execute(requestId, fields, headers, handler);
            }
        });
        // Returned at once; this is the value to pass to cancelRequest.
        return requestId;
    }

    /**
     * Sends the request and parses the answer (worker thread).
     */
    @SuppressWarnings("unchecked")
    private <F, R> void execute(int requestId, BaseRequestFields<F, R> fields, Map<String, String> headers,
            NetworkResponseHandler<F> handler) {
        // A request cancelled between enqueue and the worker starting is dropped without any
        // network call or callback.
        if (!ACTIVE_REQUESTS.containsKey(requestId)) {
            return;
        }
        HttpAnswer answer;
        try {
            // A null getPostContent means no body; the HTTP method is the NetworkMethodTypes
            // constant's name.
            answer = send(fields.getMethod().name(), fields.getServerUrl(), fields.getPostContent(), headers);
        } catch (IOException e) {
            Log.w(TAG, fields.getTag() + " failed: " + e);
            // NO_STATUS marks that no HTTP answer arrived at all.
            postConnectionFailed(requestId, handler,
                    new NetworkConnectionResponseError(NetworkConnectionResponseError.NO_STATUS, e.toString(), e));
            return;
        }
        try {
            // Envelope answers are judged by the envelope's status, not the HTTP code. A 4xx or
            // 5xx whose body is a valid envelope still reaches onServerFailed, or onSuccess when
            // its status is true.
            if (fields instanceof AuthRequestFields) {
                GeneralResponse<Object> envelope = null;
                try {
                    // The full generic type from envelopeType makes Gson build data as the
                    // declared payload type.
                    envelope = GSON.fromJson(answer.body, envelopeType((AuthRequestFields<?, ?>) fields));
                } catch (JsonParseException e) {
                    Log.w(TAG, fields.getTag() + ": unreadable answer", e);
                }
                // Null covers both a parse error and an empty body, which Gson reads as null. Both
                // are reported as connection failures that carry the HTTP status.
                if (envelope == null) {
                    postConnectionFailed(requestId, handler, new NetworkConnectionResponseError(answer.code,
                            "Unreadable answer with HTTP status " + answer.code, null));
                } else if (!envelope.getStatus()) {
                    GeneralResponse.Error error = envelope.getError();
                    // A failed envelope without an error object gets one filled with the
                    // envelope's top-level message, so onServerFailed never receives null from
                    // here.
                    if (error == null) {
                        // Error is an inner class of GeneralResponse, so it is created through the
                        // envelope instance.
                        error = envelope.new Error();
                        error.message = envelope.getMessage();
                    }
                    postServerFailed(requestId, handler, error);
                } else {
                    // For AuthRequestFields the second type parameter is the envelope type, so the
                    // cast to R holds; returnFromJson turns the envelope into the handler's type.
                    postSuccess(requestId, handler, fields.returnFromJson(GSON, (R) envelope));
                }
            } else if (answer.code < 200 || answer.code >= 300) {
                postConnectionFailed(requestId, handler, new NetworkConnectionResponseError(answer.code,
                        "HTTP status " + answer.code, null));
            } else {
                postSuccess(requestId, handler, fields.returnFromJson(GSON, (R) answer.body));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, fields.getTag() + ": could not use the answer", e);
            postConnectionFailed(requestId, handler, new NetworkConnectionResponseError(answer.code,
                    "Could not use the answer: " + e, e));
        }
    }

    private static Type envelopeType(AuthRequestFields<?, ?> fields) {
        Type dataType = fields instanceof TypedAuthRequestFields
                ? ((TypedAuthRequestFields<?, ?>) fields).dataType
                : fields.getGeneralResponseDataClass();
        // Example: a data class Profile yields GeneralResponse<Profile>, and a typed request for
        // List<String> yields GeneralResponse<List<String>>.
        return TypeToken.getParameterized(GeneralResponse.class, dataType).getType();
    }

    private static <F> void postSuccess(final int requestId, final NetworkResponseHandler<F> handler, final F result) {
        post(new Runnable() {
            @Override
            public void run() {
                // remove both checks and clears the id, atomically, on the main thread. A request
                // cancelled before this runs stays silent, and the handler is called at most once.
                if (ACTIVE_REQUESTS.remove(requestId) != null && handler != null) {
                    handler.onSuccess(result);
                }
            }
        });
    }

    private static void postServerFailed(final int requestId, final NetworkResponseHandler<?> handler,
            final GeneralResponse.Error error) {
        post(new Runnable() {
            @Override
            public void run() {
                // Same cancellation check as postSuccess, so a cancelled request never reaches
                // onServerFailed.
                if (ACTIVE_REQUESTS.remove(requestId) != null && handler != null) {
                    handler.onServerFailed(error);
                }
            }
        });
    }

    private static void postConnectionFailed(final int requestId, final NetworkResponseHandler<?> handler,
            final NetworkConnectionResponseError error) {
        post(new Runnable() {
            @Override
            public void run() {
                // Same cancellation check as postSuccess, so a cancelled request never reaches
                // onConnectionFailed.
                if (ACTIVE_REQUESTS.remove(requestId) != null && handler != null) {
                    handler.onConnectionFailed(error);
                }
            }
        });
    }

    /**
     * synchronized guards the lazy creation of mainHandler when several workers post at once.
     */
    private static synchronized void post(Runnable runnable) {
        if (mainHandler == null) {
            // Bound to the main looper, so every handler callback runs on the UI thread, whichever
            // thread posts.
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    /**
     * Status and body of an HTTP answer.
     */
    private static class HttpAnswer {
        final int code;
        /**
         * Never null: send stores an empty string when the server sent no body.
         */
        final String body;

        HttpAnswer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Sends one HTTP request with an optional JSON body and reads the answer, error bodies
     * included.
     */
    private static HttpAnswer send(String method, String url, String body, Map<String, String> headers)
            throws IOException {
        // openConnection does not connect yet; all settings below must come before getOutputStream
        // or getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(method);
            // Headers are set before the body; the Content-Type set below overrides any header of
            // that name.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // With a null body no output stream is opened, so the request carries no body and no
            // Content-Type.
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                // The length is the UTF-8 byte count, not the character count: "é" is one char but
                // two bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // For status 400 and above the body is in the error stream. That stream can be null,
            // which becomes an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpAnswer(code, in == null ? "" : read(in));
        } finally {
            // The body has been read in full inside the try before disconnect runs.
            connection.disconnect();
        }
    }

    /**
     * Reads to the end of the stream in 8 KiB steps and decodes everything as UTF-8 at once, so a
     * multi-byte character split across two reads stays intact.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }

    /**
     * Headers sent with every request: JSON accepted, the app language, and the logged-in user's
     * login id and the app id when known.
     */
    private static Map<String, String> commonHeaders() {
        // A new map on each call, so enqueue can add per-request headers without affecting other
        // requests.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        IliApplication application = IliApplication.getInstance();
        // Without an application or a preferences manager, only Accept is sent.
        IliPreferencesManager preferences = application == null ? null : application.getPreferencesManager();
        if (preferences != null) {
            putIfSet(headers, "Accept-Language", preferences.getLanguageCode());
            putIfSet(headers, "X-App-Id", preferences.getAppId());
            // The login id is sent only while the preferences mark the user as logged in.
            if (preferences.getLoggedIn()) {
                putIfSet(headers, "X-Login-Id", preferences.getLoginId());
            }
        }
        return headers;
    }

    private static void putIfSet(Map<String, String> headers, String name, String value) {
        // Null and empty values are both skipped, so no header goes out with an empty value.
        if (!TextUtils.isEmpty(value)) {
            headers.put(name, value);
        }
    }

    /**
     * Joins the base URL, a path and URL-encoded path segments.
     */
    private static String url(String path, String... segments) {
        // Example: url("api/videos", "a b", "votes") gives the base plus "api/videos/a%20b/votes".
        // The path part is not encoded, and a null segment leaves an empty one, as in
        // "api/videos//votes".
        StringBuilder url = new StringBuilder(getBackendBaseUrl()).append(path);
        for (String segment : segments) {
            url.append('/').append(encode(segment));
        }
        return url.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder writes spaces as "+", which is form encoding; replacing them with %20
            // makes the result fit path segments too. An input "+" is already "%2B", so the
            // replace cannot touch it.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
    }

    private static String json(Object body) {
        // BODY_GSON writes null map values and null fields as null rather than dropping them.
        return BODY_GSON.toJson(body);
    }

    /**
     * JPEG-encodes a bitmap as base64.
     */
    private static String encodeImage(Bitmap bitmap) {
        if (bitmap == null) {
            // A null bitmap gives null, which json() writes as a null image value.
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 drops any alpha channel. NO_WRAP keeps the base64 text on one line,
        // without newlines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
