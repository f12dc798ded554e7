/*
 * Part of the backend stand-in (see BackendServer): badges, notifications, uploads and the Vimeo-like upload endpoint.
 */
package backend;

/**
 * Routes for badges, notifications, uploads and the Vimeo-like upload endpoint.
 */
class MiscRoutes {

    static void register(BackendServer server) {
    }
}
