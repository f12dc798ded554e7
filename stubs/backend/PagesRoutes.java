/*
 * Part of the backend stand-in (see BackendServer): favourites and follows.
 */
package backend;

/**
 * Routes for favourites and follows.
 */
class PagesRoutes {

    static void register(BackendServer server) {
    }
}
