/*
 * Part of the backend stand-in (see BackendServer): bans and nicknames.
 */
package backend;

/**
 * Routes for bans and nicknames.
 */
class ChatRoutes {

    static void register(BackendServer server) {
    }
}
