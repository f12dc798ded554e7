/*
 * Part of the backend stand-in (see BackendServer): event, static and category lists.
 */
package backend;

/**
 * Routes for event, static and category lists.
 */
class TileRoutes {

    static void register(BackendServer server) {
    }
}
