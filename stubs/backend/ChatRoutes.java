/*
 * Part of the backend stand-in (see BackendServer): chat bans. (The nickname the chat asks for is stored through
 * updateField, PUT api/user/profile/fields, in AuthRoutes.)
 */
package backend;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes for chat bans. A moderator bans a nickname from one chat: "revoked24" (for 24 hours), "revoked" (until
 * lifted) or "revokestream" (from the whole stream); the moderator's console is not part of the app, so
 * {@link #ban} stands for it. GET api/chats/{chatId}/bans?nickname=N answers {"status":"allowed"} or
 * {"status":"banned","bannedType":T}.
 */
public class ChatRoutes {

    private static final Map<BackendServer, ChatRoutes> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * A ban: its type and when it was given (epoch ms).
     */
    private static final class Ban {
        final String type;
        final long since;

        Ban(String type, long since) {
            this.type = type;
            this.since = since;
        }
    }

    /**
     * Bans by chat id and lower-cased nickname.
     */
    private final Map<String, Ban> bans = new ConcurrentHashMap<>();

    static void register(BackendServer server) {
        ChatRoutes chat = new ChatRoutes();
        STATES.put(server, chat);
        server.route("GET", "api/chats/{chatId}/bans", chat::banInfo);
    }

    /**
     * The chat routes of the server.
     */
    public static ChatRoutes of(BackendServer server) {
        return STATES.get(server);
    }

    /**
     * Bans the nickname from the chat ("revoked24", "revoked" or "revokestream"), or lifts its ban ("granted").
     */
    public void ban(String chatId, String nickname, String bannedType, long since) {
        String key = key(chatId, nickname);
        if ("granted".equals(bannedType)) {
            bans.remove(key);
        } else {
            bans.put(key, new Ban(bannedType, since));
        }
    }

    private Object banInfo(BackendServer.Request r) {
        String nickname = r.query.get("nickname");
        if (nickname == null || nickname.isEmpty()) {
            JsonObject account = r.account();
            nickname = account != null && account.has("nickName") && !account.get("nickName").isJsonNull()
                    ? account.get("nickName").getAsString() : null;
        }
        JsonObject info = new JsonObject();
        Ban ban = nickname == null ? null : bans.get(key(r.param("chatId"), nickname));
        if (ban != null && "revoked24".equals(ban.type) && System.currentTimeMillis() - ban.since >= DAY_MS) {
            bans.remove(key(r.param("chatId"), nickname));
            ban = null;
        }
        if (ban == null) {
            info.addProperty("status", "allowed");
        } else {
            info.addProperty("status", "banned");
            info.addProperty("bannedType", ban.type);
        }
        return BackendServer.ok(info);
    }

    private static String key(String chatId, String nickname) {
        return chatId + "/" + nickname.toLowerCase(Locale.ROOT);
    }
}
