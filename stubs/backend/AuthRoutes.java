/*
 * Part of the backend stand-in (see BackendServer): login and sign-up pages, accounts, sessions, verification codes, profile, cancel.
 */
package backend;

/**
 * Routes for login and sign-up pages, accounts, sessions, verification codes, profile, cancel.
 */
class AuthRoutes {

    static void register(BackendServer server) {
    }
}
