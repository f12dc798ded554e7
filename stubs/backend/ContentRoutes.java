/*
 * Part of the backend stand-in (see BackendServer): the configuration, the page tree, a live stream's content, the squares' view counts and the dynamic squares' manifests.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Routes for the configuration and the page tree, and the squares' view counts. The content
 * (data/content.json: "configuration", then "pages", "tileLists", "tiles", "liveStreams", "chats" and
 * "settings" as the app's TreeContent reads them) is copied into memory on first use, so that a run
 * can change it (see {@link #content()}). Each answer is computed from the request: a text field
 * "x" is replaced by its "x_LANG" variant for the asked language (the variants are dropped), and a
 * page with "locationIds" is served only for one of those locations. The view count of a square is
 * the number of view hits of the live stream it links to (LiveRoutes). "manifests" maps an id to a
 * dynamic square's manifest, served at cms/manifests/{id}: a list of variants {type ("gif" or
 * "imageWithText"), discriminator (device classes), content}.
 */
public final class ContentRoutes {

    private static final Map<BackendServer, ContentRoutes> STATES =
            Collections.synchronizedMap(new WeakHashMap<BackendServer, ContentRoutes>());

    private final BackendServer server;
    private JsonObject content;
    /**
     * How many times the tree was asked for.
     */
    public volatile int treeRequests;
    /**
     * How many times the configuration was asked for.
     */
    public volatile int configRequests;
    /**
     * How many manifests were asked for.
     */
    public volatile int manifestRequests;

    private ContentRoutes(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        final ContentRoutes routes = of(server);
        server.route("GET", "cms/config", request -> {
            routes.configRequests++;
            return routes.localize(routes.content().get("configuration"), request.query.get("lang"));
        });
        server.route("GET", "cms/tree", request -> {
            routes.treeRequests++;
            return routes.tree(request.query.get("lang"), request.query.get("location"));
        });
        server.route("POST", "api/squares/views", routes::viewCounts);
        server.route("GET", "cms/manifests/{id}", request -> {
            routes.manifestRequests++;
            JsonObject manifests = routes.content().getAsJsonObject("manifests");
            JsonElement manifest = manifests == null ? null : manifests.get(request.param("id"));
            return manifest != null ? manifest : BackendServer.fail("not_found", "No such manifest");
        });
    }

    /**
     * The content state of the given server.
     */
    public static ContentRoutes of(BackendServer server) {
        synchronized (STATES) {
            ContentRoutes routes = STATES.get(server);
            if (routes == null) {
                routes = new ContentRoutes(server);
                STATES.put(server, routes);
            }
            return routes;
        }
    }

    /**
     * The in-memory content; a run may change it (synchronize on it), later answers show the change.
     */
    public synchronized JsonObject content() {
        if (content == null) {
            content = server.data("content");
        }
        return content;
    }

    /**
     * The tree for a language and a location: the content without the configuration, with only
     * the pages for that location.
     */
    private JsonObject tree(String language, String location) {
        JsonObject tree;
        JsonObject source = content();
        synchronized (source) {
            tree = source.deepCopy();
        }
        tree.remove("configuration");
        if (tree.has("pages")) {
            JsonArray pages = new JsonArray();
            for (JsonElement page : tree.getAsJsonArray("pages")) {
                JsonElement places = page.getAsJsonObject().remove("locationIds");
                if (places == null || (location != null && places.getAsJsonArray().contains(
                        new JsonPrimitive(location)))) {
                    pages.add(page);
                }
            }
            tree.add("pages", pages);
        }
        return (JsonObject) localize(tree, language);
    }

    /**
     * A copy of the JSON in the given language: each field "x" that has an "x_LANG" sibling takes
     * its value, and the variants of every offered language are dropped.
     */
    JsonElement localize(JsonElement element, String language) {
        if (element == null || element.isJsonNull()) {
            return element;
        }
        List<String> languages = languages();
        JsonElement copy = element.deepCopy();
        localizeInPlace(copy, language, languages);
        return copy;
    }

    private static void localizeInPlace(JsonElement element, String language, List<String> languages) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                localizeInPlace(item, language, languages);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (String key : new ArrayList<>(object.keySet())) {
                int cut = key.lastIndexOf('_');
                if (cut > 0 && languages.contains(key.substring(cut + 1))) {
                    JsonElement variant = object.remove(key);
                    if (key.substring(cut + 1).equals(language)) {
                        object.add(key.substring(0, cut), variant);
                    }
                }
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                localizeInPlace(entry.getValue(), language, languages);
            }
        }
    }

    /**
     * The offered language codes (settings.languages).
     */
    private List<String> languages() {
        List<String> codes = new ArrayList<>();
        JsonObject source = content();
        synchronized (source) {
            JsonObject settings = source.getAsJsonObject("settings");
            if (settings != null && settings.has("languages")) {
                for (JsonElement code : settings.getAsJsonArray("languages")) {
                    codes.add(code.getAsString());
                }
            }
        }
        return codes;
    }

    /**
     * For each asked square id, the view hits of the live stream it links to (0 when it links to
     * none).
     */
    private Object viewCounts(BackendServer.Request request) {
        JsonObject counts = new JsonObject();
        JsonElement ids = request.body.get("ids");
        if (ids == null || !ids.isJsonArray()) {
            return BackendServer.fail("bad_request", "ids missing");
        }
        for (JsonElement id : ids.getAsJsonArray()) {
            String streamId = liveStreamOfSquare(id.getAsString());
            counts.addProperty(id.getAsString(), streamId == null ? 0 : LiveRoutes.of(server).views(streamId));
        }
        return BackendServer.ok(counts);
    }

    private String liveStreamOfSquare(String squareId) {
        JsonObject source = content();
        synchronized (source) {
            if (!source.has("pages")) {
                return null;
            }
            for (JsonElement page : source.getAsJsonArray("pages")) {
                JsonArray squares = page.getAsJsonObject().getAsJsonArray("squares");
                if (squares == null) {
                    continue;
                }
                for (JsonElement element : squares) {
                    JsonObject square = element.getAsJsonObject();
                    if (squareId.equals(string(square, "_id")) && "livestream".equals(string(square, "linkTo"))) {
                        String linkId = string(square, "linkId");
                        return linkId != null ? linkId : squareId;
                    }
                }
            }
        }
        return null;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
