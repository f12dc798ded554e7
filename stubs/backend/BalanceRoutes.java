/*
 * Part of the backend stand-in (see BackendServer): coins, bundles, purchases, orders and history.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

/**
 * Routes for coins, bundles, purchases, orders and history. Each account keeps on its JsonObject its
 * "coins" and "credits", its "orders" (the purchase history), the store purchase tokens it redeemed
 * ("purchase_tokens"), the device-SMS orders waiting for their messages ("sms_orders") and the end of
 * its subscription ("subscribed_until"). A phone subscription needs its phone number verified (the
 * verification routes of AuthRoutes, type SUBSCRIBE). The products, bundles and balance configuration are read from
 * data/balance.json. A store purchase is credited only when its signature verifies with the store's
 * public key, the setting {@value #STORE_KEY_PROPERTY} (base64 X.509); without it every store
 * purchase is refused.
 */
class BalanceRoutes {

    /**
     * System property holding the store's public key that signs purchases.
     */
    static final String STORE_KEY_PROPERTY = "backend.store.key";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

    static void register(final BackendServer server) {
        final JsonObject data = server.data("balance");

        server.route("GET", "api/balance/config", r -> BackendServer.ok(data.get("config")));

        server.route("GET", "api/user/stats", r -> {
            JsonObject account = r.account();
            return account == null ? notLoggedIn() : BackendServer.ok(null, stats(account));
        });

        server.route("GET", "api/user/purchases", r -> {
            JsonObject account = r.account();
            if (account == null) {
                return notLoggedIn();
            }
            JsonArray newestFirst = new JsonArray();
            JsonArray orders = array(account, "orders");
            for (int i = orders.size() - 1; i >= 0; i--) {
                newestFirst.add(orders.get(i));
            }
            return BackendServer.ok(newestFirst);
        });

        server.route("GET", "api/sms-bundles", r -> {
            JsonArray bundles = new JsonArray();
            for (JsonElement bundle : data.getAsJsonArray("sms_bundles")) {
                JsonObject shown = bundle.getAsJsonObject().deepCopy();
                shown.remove("short_code");
                shown.remove("messages");
                bundles.add(shown);
            }
            return BackendServer.ok(bundles);
        });

        server.route("POST", "api/sms-bundles/reverse/{id}/confirm", r -> {
            JsonObject account = r.account();
            if (account == null) {
                return notLoggedIn();
            }
            JsonObject bundle = bundle(data, r.param("id"), "reverse_sms");
            if (bundle == null) {
                return BackendServer.fail("unknown_bundle", "No such bundle");
            }
            synchronized (account) {
                credit(account, bundle.get("value").getAsInt(), "reverse_sms", bundle.get("bundle_id").getAsString());
                return BackendServer.ok(null, stats(account));
            }
        });

        server.route("POST", "api/sms-bundles/{id}/buy", r -> {
            JsonObject account = r.account();
            if (account == null) {
                return notLoggedIn();
            }
            JsonObject bundle = bundle(data, r.param("id"), "sms");
            if (bundle == null) {
                return BackendServer.fail("unknown_bundle", "No such bundle");
            }
            synchronized (account) {
                JsonArray orders = array(account, "sms_orders");
                String ref = r.loginId + "-" + (orders.size() + 1);
                JsonObject order = new JsonObject();
                order.addProperty("ref", ref);
                order.addProperty("bundle_id", bundle.get("bundle_id").getAsString());
                order.addProperty("coins", bundle.get("value").getAsInt());
                orders.add(order);
                // The carrier bills each message; the coins come once the last one is reported.
                JsonArray messages = new JsonArray();
                int count = bundle.has("messages") ? bundle.get("messages").getAsInt() : 1;
                for (int i = 1; i <= count; i++) {
                    JsonObject message = new JsonObject();
                    message.addProperty("to_phone_number", bundle.get("short_code").getAsString());
                    message.addProperty("text", "COINS " + ref + " " + i + "/" + count);
                    messages.add(message);
                }
                return BackendServer.ok(messages);
            }
        });

        server.route("POST", "api/purchases/google", r -> {
            JsonObject account = r.account();
            if (account == null) {
                return notLoggedIn();
            }
            return savePurchase(server, data, r, account);
        });

        server.route("POST", "api/subscriptions/phone", r -> {
            JsonObject account = r.account();
            if (account == null) {
                return notLoggedIn();
            }
            JsonObject tokens = object(r.body, "tokens");
            JsonObject fields = object(r.body, "fields");
            if (tokens.size() == 0 || fields.size() == 0
                    || !AuthRoutes.of(server).allVerified("SUBSCRIBE", fields, tokens, account)) {
                return BackendServer.fail("not_verified", "The phone number is not verified");
            }
            synchronized (account) {
                subscribe(account, 30, "phone");
            }
            return BackendServer.ok(new JsonObject());
        });
    }

    /**
     * Checks, verifies and credits one store purchase. A token already redeemed by this account is
     * answered as saved without a second credit, so the app can consume it.
     */
    private static JsonObject savePurchase(BackendServer server, JsonObject data, BackendServer.Request r,
                                           JsonObject account) {
        String originalJson = string(r.body, "originalJson");
        String sku = string(r.body, "sku");
        String token = string(r.body, "token");
        if (originalJson == null || !signatureValid(originalJson, string(r.body, "signature"))) {
            return BackendServer.fail("bad_signature", "The purchase signature is not valid");
        }
        JsonObject purchase = JsonParser.parseString(originalJson).getAsJsonObject();
        if (sku == null || token == null || !sku.equals(string(purchase, "productId"))
                || !token.equals(string(purchase, "purchaseToken"))) {
            return BackendServer.fail("bad_purchase", "The purchase does not match its signed data");
        }
        String owner = null;
        try {
            owner = string(JsonParser.parseString(string(purchase, "developerPayload")).getAsJsonObject(), "userId");
        } catch (RuntimeException e) {
            // A payload that is not the app's JSON names no owner.
        }
        if (!r.loginId.equals(owner)) {
            return BackendServer.fail("not_owner", "The purchase belongs to another user");
        }
        JsonObject product = data.getAsJsonObject("store_products").getAsJsonObject(sku);
        if (product == null) {
            return BackendServer.fail("unknown_product", "No such product");
        }
        synchronized (BalanceRoutes.class) {
            for (Map.Entry<String, JsonObject> other : server.accounts.entrySet()) {
                if (array(other.getValue(), "purchase_tokens").contains(new JsonPrimitive(token))) {
                    return other.getKey().equals(r.loginId) ? BackendServer.ok(null, stats(account))
                            : BackendServer.fail("already_redeemed", "The purchase was already redeemed");
                }
            }
            synchronized (account) {
                array(account, "purchase_tokens").add(token);
                if (product.has("subscription_days")) {
                    subscribe(account, product.get("subscription_days").getAsInt(), sku);
                } else {
                    credit(account, product.get("coins").getAsInt(), "store", sku);
                }
                return BackendServer.ok(null, stats(account));
            }
        }
    }

    private static boolean signatureValid(String signedData, String signature) {
        String key = System.getProperty(STORE_KEY_PROPERTY);
        if (key == null || signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static void credit(JsonObject account, int coins, String method, String ref) {
        account.addProperty("coins", intValue(account, "coins") + coins);
        JsonObject order = new JsonObject();
        order.addProperty("coins", coins);
        order.addProperty("date", LocalDateTime.now(ZoneOffset.UTC).format(DATE));
        order.addProperty("method", method);
        order.addProperty("ref", ref);
        array(account, "orders").add(order);
    }

    private static void subscribe(JsonObject account, int days, String ref) {
        account.addProperty("subscribed_until", LocalDateTime.now(ZoneOffset.UTC).plusDays(days).format(DATE));
        account.addProperty("subscription", ref);
    }

    /**
     * The caller's balances: coins, credits and their sum.
     */
    static JsonObject stats(JsonObject account) {
        JsonObject stats = new JsonObject();
        int coins = intValue(account, "coins");
        int credits = intValue(account, "credits");
        stats.addProperty("coins", coins);
        stats.addProperty("credits", credits);
        stats.addProperty("combined", coins + credits);
        return stats;
    }

    private static JsonObject bundle(JsonObject data, String id, String type) {
        for (JsonElement element : data.getAsJsonArray("sms_bundles")) {
            JsonObject bundle = element.getAsJsonObject();
            if (bundle.get("bundle_id").getAsString().equals(id) && bundle.get("type").getAsString().equals(type)) {
                return bundle;
            }
        }
        return null;
    }

    private static JsonObject notLoggedIn() {
        return BackendServer.fail("not_logged_in", "Login required");
    }

    private static JsonArray array(JsonObject account, String name) {
        JsonElement value = account.get(name);
        if (value == null || !value.isJsonArray()) {
            value = new JsonArray();
            account.add(name, value);
        }
        return value.getAsJsonArray();
    }

    private static JsonObject object(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static int intValue(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
