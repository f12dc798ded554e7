/*
 * Part of the backend stand-in (see BackendServer): event, static and category lists.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * Routes for event, static and category lists. Each tile list lives in memory, loaded on first use
 * from the "tileLists" of the content (ContentRoutes) and of data/tiles.json; its tiles can be
 * updated (which moves them to the front) or deactivated, by the timed "changes" of
 * data/tiles.json or by {@link #updateTile} and {@link #deactivateTile}. An event request with
 * "since" (milliseconds) answers the tiles updated and the ids deactivated since then; without it,
 * and for static and category lists, it answers every active tile. Each answer is in the caller's
 * language and carries the server time that the app sends back as the next "since".
 */
public class TileRoutes {

    private static final Map<BackendServer, TileRoutes> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * One tile of a list: its JSON, whether it is shown, and when it last changed (0 = from the data).
     */
    private static class Entry {
        JsonObject tile;
        boolean active = true;
        long changedAt;

        Entry(JsonObject tile, long changedAt) {
            this.tile = tile;
            this.changedAt = changedAt;
        }

        String id() {
            return tile.get("_id").getAsString();
        }
    }

    /**
     * One tile list: its own fields (styling, title), its tiles in display order, and the timed
     * changes not applied yet.
     */
    private static class TileList {
        final JsonObject fields = new JsonObject();
        final List<Entry> entries = new ArrayList<>();
        final List<JsonObject> pendingChanges = new ArrayList<>();
        long firstRequestAt;
        int requests;
    }

    private final BackendServer server;
    private Map<String, TileList> lists;

    private TileRoutes(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        final TileRoutes routes = new TileRoutes(server);
        BY_SERVER.put(server, routes);
        server.route("GET", "cms/tilelists/{id}/events", r -> routes.answer(r, r.query.get("since")));
        server.route("GET", "cms/tilelists/{id}/static", r -> routes.answer(r, null));
        server.route("GET", "cms/tilelists/{id}/catlist", r -> routes.answer(r, null));
    }

    /**
     * The tile-list state of the given server.
     */
    public static TileRoutes of(BackendServer server) {
        return BY_SERVER.get(server);
    }

    /**
     * Adds the tile to the list or replaces the tile with the same "_id"; either way it is active
     * again and moves to the front.
     */
    public synchronized void updateTile(String listId, JsonObject tile) {
        TileList list = list(listId);
        String id = tile.get("_id").getAsString();
        for (int i = 0; i < list.entries.size(); i++) {
            if (list.entries.get(i).id().equals(id)) {
                list.entries.remove(i);
                break;
            }
        }
        list.entries.add(0, new Entry(tile.deepCopy(), System.currentTimeMillis()));
    }

    /**
     * Hides the tile with the given id from the list.
     */
    public synchronized void deactivateTile(String listId, String tileId) {
        for (Entry entry : list(listId).entries) {
            if (entry.id().equals(tileId)) {
                entry.active = false;
                entry.changedAt = System.currentTimeMillis();
            }
        }
    }

    /**
     * How many times the app asked for the list (events, static or category).
     */
    public synchronized int requests(String listId) {
        return list(listId).requests;
    }

    private synchronized Object answer(BackendServer.Request request, String since) {
        String listId = request.param("id");
        TileList list = list(listId);
        long now = System.currentTimeMillis();
        list.requests++;
        if (list.firstRequestAt == 0) {
            list.firstRequestAt = now;
        }
        applyDueChanges(listId, list, now);

        long sinceMillis = since == null ? -1 : Long.parseLong(since);
        JsonArray tiles = new JsonArray();
        JsonArray deactivated = new JsonArray();
        for (Entry entry : list.entries) {
            boolean changed = sinceMillis < 0 || entry.changedAt >= sinceMillis;
            if (entry.active && changed) {
                tiles.add(entry.tile.deepCopy());
            } else if (!entry.active && sinceMillis >= 0 && changed) {
                deactivated.add(entry.id());
            }
        }
        JsonObject answer = list.fields.deepCopy();
        answer.add("tilesList", tiles);
        answer.add("deactivatedTiles", deactivated);
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        answer.addProperty("serverUTCtime", format.format(new Date(now)));
        return ContentRoutes.of(server).localize(answer, request.language);
    }

    /**
     * Applies the list's timed changes whose time ("after", seconds since the list was first
     * requested) has come.
     */
    private void applyDueChanges(String listId, TileList list, long now) {
        for (int i = 0; i < list.pendingChanges.size(); i++) {
            JsonObject change = list.pendingChanges.get(i);
            if (now - list.firstRequestAt < change.get("after").getAsLong() * 1000) {
                continue;
            }
            if (change.has("update")) {
                updateTile(listId, change.getAsJsonObject("update"));
            } else if (change.has("deactivate")) {
                deactivateTile(listId, change.get("deactivate").getAsString());
            }
            list.pendingChanges.remove(i--);
        }
    }

    /**
     * The list with the given id; an unknown id fails the request (HTTP 500).
     */
    private TileList list(String listId) {
        TileList list = lists().get(listId);
        if (list == null) {
            throw new IllegalArgumentException("No tile list " + listId);
        }
        return list;
    }

    private Map<String, TileList> lists() {
        if (lists == null) {
            lists = new HashMap<>();
            JsonObject content = ContentRoutes.of(server).content();
            synchronized (content) {
                load(content.deepCopy());
            }
            load(data("tiles"));
        }
        return lists;
    }

    private JsonObject data(String name) {
        try {
            return server.data(name);
        } catch (IllegalStateException e) {
            return new JsonObject();
        }
    }

    private void load(JsonObject data) {
        if (data.has("tileLists")) {
            for (JsonElement element : data.getAsJsonArray("tileLists")) {
                JsonObject source = element.getAsJsonObject();
                TileList list = new TileList();
                for (Map.Entry<String, JsonElement> field : source.entrySet()) {
                    if (!field.getKey().equals("tilesList")) {
                        list.fields.add(field.getKey(), field.getValue().deepCopy());
                    }
                }
                if (source.has("tilesList")) {
                    for (JsonElement tile : source.getAsJsonArray("tilesList")) {
                        list.entries.add(new Entry(tile.getAsJsonObject().deepCopy(), 0));
                    }
                }
                lists.put(source.get("_id").getAsString(), list);
            }
        }
        if (data.has("changes")) {
            for (Map.Entry<String, JsonElement> changes : data.getAsJsonObject("changes").entrySet()) {
                TileList list = lists.get(changes.getKey());
                if (list != null) {
                    for (JsonElement change : changes.getValue().getAsJsonArray()) {
                        list.pendingChanges.add(change.getAsJsonObject());
                    }
                }
            }
        }
    }
}
