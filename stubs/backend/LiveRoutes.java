/*
 * Part of the backend stand-in (see BackendServer): the stream's poll, view hits and counts, emoticons and gifts, votes.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes for the stream's poll, view hits and counts, emoticons and gifts, votes. The live streams
 * are the ones of the in-memory content (ContentRoutes, from data/content.json), which a run may
 * change; hits, gifts and votes are kept per stream. Gifts and paid votes take coins from
 * the caller's account ("coins"); a paid vote costs the vote price of the balance configuration
 * (data/balance.json).
 */
public final class LiveRoutes {

    private static final Map<BackendServer, LiveRoutes> STATES = new WeakHashMap<>();

    private final BackendServer server;
    /** Hits by stream or video id. */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** Coins spent on gifts, by stream id, then by login id (in order of first gift). */
    public final Map<String, Map<String, Integer>> gifts = new ConcurrentHashMap<>();
    /** Votes by video id. */
    public final Map<String, Integer> votes = new ConcurrentHashMap<>();
    /** "videoId|loginId" of the free votes given. */
    private final Set<String> freeVotes = new HashSet<>();

    private LiveRoutes(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        LiveRoutes live = of(server);
        server.route("GET", "cms/livestreams/{id}", live::poll);
        server.route("POST", "api/livestreams/{id}/hits", live::hit);
        server.route("POST", "api/videos/{id}/hits", live::hit);
        server.route("GET", "api/livestreams/{id}/views", request -> BackendServer.ok(live.views(request.param("id"))));
        server.route("POST", "api/livestreams/{id}/emoticons", live::buyEmoticons);
        server.route("GET", "api/videos/{id}/votes", request -> BackendServer.ok(String.valueOf(
                live.votes.getOrDefault(request.param("id"), 0))));
        server.route("POST", "api/videos/{id}/votes", live::vote);
    }

    /**
     * The live-stream state of the given server.
     */
    public static synchronized LiveRoutes of(BackendServer server) {
        LiveRoutes live = STATES.get(server);
        if (live == null) {
            live = new LiveRoutes(server);
            STATES.put(server, live);
        }
        return live;
    }

    /**
     * The in-memory content (pages, tile lists, tiles, live streams, chats) the streams are read from:
     * ContentRoutes' copy, so a change made there shows in the tree and in the poll.
     */
    public JsonObject content() {
        return ContentRoutes.of(server).content();
    }

    /**
     * The stored live stream with the given id (its "_id", or its "vimeoId" when it has none), or null;
     * a run may change it (synchronized on content()).
     */
    public JsonObject stream(String id) {
        return find(content(), "liveStreams", id);
    }

    /**
     * The stream's total views: the hits it has received.
     */
    public long views(String id) {
        return hits.getOrDefault(id, 0);
    }

    /**
     * The stream as the app polls it: {"liveStreams":[stream], ...} with the tile lists, tiles, pages,
     * chats and streams its squares link to, in the caller's language. Its view count, top gift giver
     * and the server time are computed now.
     */
    private Object poll(BackendServer.Request request) {
        String id = request.param("id");
        JsonObject answer = new JsonObject();
        synchronized (content()) {
            JsonObject stream = stream(id);
            if (stream == null) {
                return BackendServer.fail("not_found", "No live stream " + id);
            }
            stream = stream.deepCopy();
            stream.addProperty("numberOfViews", String.valueOf(views(id)));
            SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            stream.addProperty("serverUTCtime", format.format(new Date()));
            crown(id, stream);
            add(answer, "liveStreams", stream);
            JsonArray squares = stream.has("streamSquare") ? stream.getAsJsonArray("streamSquare") : new JsonArray();
            for (JsonElement element : squares) {
                JsonObject square = element.getAsJsonObject();
                String squareId = string(square, "_id");
                if (squareId == null) {
                    squareId = string(square, "linkToId");
                }
                String linkTo = string(square, "linkTo");
                if (squareId == null || linkTo == null) {
                    continue;
                }
                if (squareId.indexOf('_') != -1) {
                    squareId = squareId.substring(0, squareId.indexOf('_'));
                }
                String kind = kind(linkTo);
                JsonObject target = find(content(), kind, squareId);
                if (target != null && find(answer, kind, squareId) == null) {
                    add(answer, kind, target);
                }
            }
        }
        return ContentRoutes.of(server).localize(answer, request.language);
    }

    /**
     * The content array that holds a square's target of the given link type.
     */
    private static String kind(String linkTo) {
        switch (linkTo.toLowerCase(Locale.US)) {
            case "event":
            case "tilist":
            case "catilist":
            case "tilelist":
            case "livestream-event":
                return "tileLists";
            case "tile":
                return "tiles";
            case "livestream":
                return "liveStreams";
            case "chat":
                return "chats";
            default:
                return "pages";
        }
    }

    /**
     * The stream's crowned user: the account that has spent the most coins on its gifts.
     */
    private void crown(String id, JsonObject stream) {
        Map<String, Integer> spent = gifts.get(id);
        String top = null;
        if (spent != null) {
            for (Map.Entry<String, Integer> entry : spent.entrySet()) {
                if (top == null || entry.getValue() > spent.get(top)) {
                    top = entry.getKey();
                }
            }
        }
        JsonObject account = top == null ? null : server.accounts.get(top);
        if (account == null) {
            return;
        }
        stream.addProperty("isCrown", true);
        stream.addProperty("crownName", string(account, "nickName"));
        stream.addProperty("crownImage", string(account, "image"));
    }

    /**
     * A view hit on a stream or video: counted.
     */
    private Object hit(BackendServer.Request request) {
        hits.merge(request.param("id"), 1, Integer::sum);
        return BackendServer.ok(null);
    }

    /**
     * Buys count of one of the stream's emoticons (found by its URL) for the caller: count times
     * the emoticon's own price is taken from the account's coins. Refused when logged out, for an
     * unknown emoticon or count, or with too few coins.
     */
    private Object buyEmoticons(BackendServer.Request request) {
        JsonObject account = request.account();
        if (account == null) {
            return BackendServer.fail("not_logged_in", "Log in to send gifts");
        }
        String id = request.param("id");
        int count = request.body.has("count") ? request.body.get("count").getAsInt() : 0;
        JsonObject emoticon = null;
        synchronized (content()) {
            JsonObject stream = stream(id);
            JsonArray emoticons = stream == null || !stream.has("emoticons") ? new JsonArray()
                    : stream.getAsJsonArray("emoticons");
            for (JsonElement element : emoticons) {
                JsonObject candidate = element.getAsJsonObject();
                if (equal(string(candidate, "url"), string(request.body, "emoticonUrl"))) {
                    emoticon = candidate;
                }
            }
        }
        if (emoticon == null || count < 1) {
            return BackendServer.fail("bad_request", "No such gift");
        }
        int cost = count * Integer.parseInt(string(emoticon, "value"));
        synchronized (account) {
            if (!spend(account, cost)) {
                return BackendServer.fail("not_enough_credits", "Not enough coins");
            }
            gifts.computeIfAbsent(id, key -> new LinkedHashMap<>()).merge(request.loginId, cost, Integer::sum);
            return BackendServer.ok(null, stats(account));
        }
    }

    /**
     * A vote on a video or stream: each account has one free vote per video; a paid vote costs the
     * configuration's vote price in coins. A free vote asked for once the free one is used is refused with
     * "no_free_vote".
     */
    private Object vote(BackendServer.Request request) {
        JsonObject account = request.account();
        if (account == null) {
            return BackendServer.fail("not_logged_in", "Log in to vote");
        }
        String id = request.param("id");
        boolean paid = request.body.has("paid") && request.body.get("paid").getAsBoolean();
        synchronized (account) {
            if (paid) {
                int price = server.data("balance").getAsJsonObject("config").getAsJsonObject("goods")
                        .getAsJsonObject("vote").get("price_value").getAsInt();
                if (!spend(account, price)) {
                    return BackendServer.fail("not_enough_credits", "Not enough coins");
                }
            } else {
                synchronized (freeVotes) {
                    if (!freeVotes.add(id + "|" + request.loginId)) {
                        return BackendServer.fail("no_free_vote", "The free vote is used");
                    }
                }
            }
            votes.merge(id, 1, Integer::sum);
            JsonObject data = new JsonObject();
            data.addProperty("votes", votes.get(id));
            return BackendServer.ok(data, stats(account));
        }
    }

    /**
     * Takes the amount from the account's coins; false (and nothing taken) when it has fewer.
     */
    private static boolean spend(JsonObject account, int amount) {
        int coins = account.has("coins") ? account.get("coins").getAsInt() : 0;
        if (coins < amount) {
            return false;
        }
        account.addProperty("coins", coins - amount);
        return true;
    }

    /**
     * The account's balances as the app reads them (CoinsStats).
     */
    private static JsonObject stats(JsonObject account) {
        int coins = account.has("coins") ? account.get("coins").getAsInt() : 0;
        int credits = account.has("credits") ? account.get("credits").getAsInt() : 0;
        JsonObject stats = new JsonObject();
        stats.addProperty("coins", coins);
        stats.addProperty("credits", credits);
        stats.addProperty("combined", coins + credits);
        return stats;
    }

    private static JsonObject find(JsonObject content, String array, String id) {
        if (id == null || !content.has(array)) {
            return null;
        }
        for (JsonElement element : content.getAsJsonArray(array)) {
            JsonObject item = element.getAsJsonObject();
            String itemId = string(item, "_id");
            if (id.equals(itemId) || (itemId == null && id.equals(string(item, "vimeoId")))) {
                return item;
            }
        }
        return null;
    }

    private static void add(JsonObject content, String array, JsonObject item) {
        if (!content.has(array)) {
            content.add(array, new JsonArray());
        }
        content.getAsJsonArray(array).add(item);
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
