/*
 * Part of the backend stand-in (see BackendServer): favourites and follows.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Routes for favourites and follows. Each account keeps them as arrays of square keys
 * "<linkTo>_<linkId>" under "favorites" and "follows"; the app asks for them when it has none.
 */
class PagesRoutes {

    static void register(BackendServer server) {
        server.route("GET", "api/user/favorites", request -> keys(request, "favorites"));
        server.route("GET", "api/user/follows", request -> keys(request, "follows"));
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
