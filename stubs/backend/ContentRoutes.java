/*
 * Part of the backend stand-in (see BackendServer): the configuration, the page tree, a live stream's content and the squares' view counts.
 */
package backend;

/**
 * Routes for the configuration, the page tree, a live stream's content and the squares' view counts.
 */
class ContentRoutes {

    static void register(BackendServer server) {
    }
}
