/*
 * Part of the backend stand-in (see BackendServer): coins, bundles, purchases, orders and history.
 */
package backend;

/**
 * Routes for coins, bundles, purchases, orders and history.
 */
class BalanceRoutes {

    static void register(BackendServer server) {
    }
}
