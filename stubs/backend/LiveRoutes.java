/*
 * Part of the backend stand-in (see BackendServer): the stream's poll, view hits and counts, emoticons and gifts, votes.
 */
package backend;

/**
 * Routes for the stream's poll, view hits and counts, emoticons and gifts, votes.
 */
class LiveRoutes {

    static void register(BackendServer server) {
    }
}
