/*
 * Part of the backend stand-in (see BackendServer): favourites and follows.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Routes for favourites and follows. Each account keeps them as arrays of square keys
 * "<linkTo>_<linkId>" under "favorites" and "follows"; the app asks for them when it has none, and
 * a page's follow control adds or removes its key.
 */
class PagesRoutes {

    static void register(BackendServer server) {
        server.route("GET", "api/user/favorites", request -> keys(request, "favorites"));
        server.route("GET", "api/user/follows", request -> keys(request, "follows"));
        server.route("PUT", "api/user/follows/{key}", request -> follow(request, true));
        server.route("DELETE", "api/user/follows/{key}", request -> follow(request, false));
    }

    /**
     * Adds the key to the caller's follows (once) or removes it; answers the follows.
     */
    private static JsonObject follow(BackendServer.Request request, boolean add) {
        JsonObject account = request.account();
        if (account != null) {
            synchronized (account) {
                JsonArray follows = account.has("follows") ? account.getAsJsonArray("follows") : new JsonArray();
                JsonPrimitive key = new JsonPrimitive(request.param("key"));
                follows.remove(key);
                if (add) {
                    follows.add(key);
                }
                account.add("follows", follows);
            }
        }
        return keys(request, "follows");
    }

    /**
     * Answers the caller's stored keys of the given kind, or refuses a caller that is not logged in.
     */
    private static JsonObject keys(BackendServer.Request request, String kind) {
        JsonObject account = request.account();
        if (account == null) {
            return BackendServer.fail("not_logged_in", "Log in to see your " + kind);
        }
        JsonElement stored = account.get(kind);
        return BackendServer.ok(stored != null && stored.isJsonArray() ? stored : new JsonArray());
    }
}
