package com.zalsatix.network;

import android.graphics.Bitmap;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.zalsatix.billing.lib.Purchase;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.authentication.AuthenticationType;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.eventbrowser.authentication.verification.VerificationFields;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.SmsBundle;
import com.zalsatix.eventbrowser.balance.SmsContent;
import com.zalsatix.eventbrowser.notifications.NotificationEntry;
import com.zalsatix.eventbrowser.notifications.NotificationHistoryItem;
import com.zalsatix.eventbrowser.page.dynamicsquare.Attribute;
import com.zalsatix.model.Tiles;
import com.zalsatix.model.balance.OrderData;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.CreditsResponse;
import com.zalsatix.model.dynamicauthentication.LoginPage;
import com.zalsatix.model.dynamicauthentication.SignupPage;
import com.zalsatix.model.jsonobjects.BannedUserInfo;
import com.zalsatix.model.jsonobjects.SocialAuthParams;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.utils.vimeo.UploadTicket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every request the app makes to its backend. Asynchronous methods return the request id (also
 * given to handler.onRequestAddedToQueue) and report to the handler on the main thread.
 */
public interface RequestMethods {

    /**
     * Drops a queued or running request: its handler is not called any more.
     */
    void cancelRequest(int requestId);

    // ----- content -----

    /**
     * Loads the content tree for a language and a location (either may be null).
     */
    int getTree(String languageCode, String locationId, NetworkResponseHandler<Tree> handler);

    /**
     * Loads the app configuration for a language.
     */
    int getAppConfiguration(String languageCode, NetworkResponseHandler<JsonObject> handler);

    /**
     * Loads one live stream as a node with its child nodes (chat, tile lists, tiles...).
     */
    int getLiveStream(String liveStreamId, NetworkResponseHandler<Node> handler);

    /**
     * Loads the events of a tile list changed since lastUpdate (all of them when null).
     */
    int getEvents(String tilesId, Date lastUpdate, NetworkResponseHandler<Tiles> handler);

    int getCatList(String tilesId, NetworkResponseHandler<Tiles> handler);

    int getStaticList(String tilesId, NetworkResponseHandler<Tiles> handler);

    int getLivestreamTotalViews(String linkId, NetworkResponseHandler<Long> handler);

    int getSquaresBatchViewCounts(Set<String> squareIds, NetworkResponseHandler<HashMap<String, Long>> handler);

    int sendVideoHit(String streamId, NetworkResponseHandler<JsonNull> handler);

    int sendLivestreamViewHit(String streamId, NetworkResponseHandler<JsonNull> handler);

    int getVideoVoteCount(String mediaId, NetworkResponseHandler<String> handler);

    int voteOnVideo(String videoId, boolean isPaidVote, NetworkResponseHandler<CreditsResponse<Map>> handler);

    int getBannedUserInfo(String chatId, String nickname, NetworkResponseHandler<BannedUserInfo> handler);

    // ----- authentication -----

    int getLoginPage(NetworkResponseHandler<LoginPage> handler);

    int getSignupPage(NetworkResponseHandler<SignupPage> handler);

    /**
     * Logs in, signs up or enters as guest (fields and tokenToSecret may be null).
     */
    int authenticate(AuthenticationType type, HashMap<String, Object> fields, HashMap<String, String> tokenToSecret,
            NetworkResponseHandler<Profile> handler);

    int socialAuthenticate(SocialAuthParams params, NetworkResponseHandler<Profile> handler);

    int forgotPassword(String email, NetworkResponseHandler<JsonObject> handler);

    int cancelAccount(HashMap<String, String> tokenToSecret, NetworkResponseHandler<JsonObject> handler);

    // ----- user -----

    int getFavorites(NetworkResponseHandler<List<String>> handler);

    int getFollows(NetworkResponseHandler<List<String>> handler);

    /**
     * Adds the page key ("page_<id>") to the user's follows on the server, or removes it; answers
     * the follows.
     */
    int setFollow(String pageKey, boolean follow, NetworkResponseHandler<List<String>> handler);

    /**
     * Loads a dynamic square's manifest from its address: the variants it offers.
     */
    int getDynamicManifest(String manifestUrl, NetworkResponseHandler<List<Attribute>> handler);

    /**
     * Loads the pending notifications, keeping only those whose item is in the cached tree.
     */
    int listBadges(NetworkResponseHandler<List<NotificationEntry>> handler);

    int removePushNotification(String type, String id, NetworkResponseHandler<JsonObject> handler);

    /**
     * Loads the user's notification history, newest first.
     */
    int getNotificationHistory(NetworkResponseHandler<List<NotificationHistoryItem>> handler);

    /**
     * Marks one notification of the history as cleared.
     */
    int clearNotification(String notificationId, NetworkResponseHandler<JsonObject> handler);

    int tempGetProfileBase(NetworkResponseHandler<Profile> handler);

    int getProfile(NetworkResponseHandler<Profile> handler);

    int updateField(String fieldName, String value, NetworkResponseHandler<Profile> handler);

    int updateProfile(HashMap<String, Object> fieldIdUserInput, HashMap<String, String> tokenToSecret,
            NetworkResponseHandler<JsonObject> handler);

    int removeProfilePicture(NetworkResponseHandler<JsonObject> handler);

    int uploadProfilePicture(Bitmap bitmap, NetworkResponseHandler<Boolean> handler);

    int uploadImage(String jsonData, Bitmap bitmap, NetworkResponseHandler<Boolean> handler);

    // ----- verification and subscription -----

    int requestVerification(HashMap<String, Object> fieldIdValues, ValidationType type,
            NetworkResponseHandler<VerificationFields> handler);

    int submitVerification(HashMap<String, String> tokenToSecret, NetworkResponseHandler<JsonNull> handler);

    int resendVerification(ArrayList<String> tokens, NetworkResponseHandler<JsonNull> handler);

    int phoneSubscribe(Map<String, String> tokens, Map<String, Object> fields, NetworkResponseHandler<JsonObject> handler);

    // ----- balance -----

    int getBalanceConfiguration(NetworkResponseHandler<BalanceConfig> handler);

    int getUserStats(NetworkResponseHandler<CoinsStats> handler);

    int getPurchaseHistory(NetworkResponseHandler<OrderData[]> handler);

    int savePurchaseSku(Purchase purchase, NetworkResponseHandler<CoinsStats> handler);

    int getSmsBundles(NetworkResponseHandler<ArrayList<SmsBundle>> handler);

    int buySmsBundle(String bundleId, NetworkResponseHandler<ArrayList<SmsContent>> handler);

    int buyReverseSmsBundle(String stepOneId, NetworkResponseHandler<CoinsStats> handler);

    int buyEmoticons(String liveStreamId, int count, String emoticonUrl, String emoticonName, String price,
            NetworkResponseHandler<CoinsStats> handler);

    // ----- video upload -----

    int createVimeoUploadTicket(Long fileSize, NetworkResponseHandler<UploadTicket> handler);

    /**
     * Asks the upload link how many bytes have arrived; runs on the calling thread.
     */
    Long checkVimeoUpload(String uploadLink) throws IOException;

    /**
     * Sends the file to the upload link; runs on the calling thread.
     */
    void uploadVideo(String uploadUrl, File file);

    int completeVimeoUpload(String completeUrl, NetworkResponseHandler<String> handler);

    int uploadVideoInformationToIliServer(String jsonDataToServer, String videoUrl,
            NetworkResponseHandler<Boolean> handler);
}
