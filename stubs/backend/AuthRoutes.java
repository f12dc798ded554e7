/*
 * Part of the backend stand-in (see BackendServer): login and sign-up pages, accounts, sessions, verification codes, profile, cancel.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes for login and sign-up pages, accounts, sessions, verification codes, profile, cancel.
 * <p>
 * The pages come from data/auth.json. Accounts live in BackendServer.accounts, keyed by their login id,
 * with the profile's keys (email, firstName, lastName, nickName, cellPhone, dob, gender, image) and a
 * password that is either "sha256:" and the hex digest (what sign-up stores) or plain text. A form
 * field's value is stored under the profile key its role (or type) names in the page.
 * <p>
 * Verification: a request for a type gets one token per field that needs it (a field flagged for
 * LOGIN, SIGNUP or UPDATE in the page, for UPDATE only when its value changes; for CANCEL and
 * SUBSCRIBE every phone field), and a message to the field's address: a code for a phone, a link
 * for an email. The final request of the type is refused until each such field has a verified
 * token for the same value. Sent messages are kept in {@link #outbox}.
 */
public class AuthRoutes {

    private static final Map<BackendServer, AuthRoutes> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final String[] PROFILE_KEYS = {"id", "email", "firstName", "lastName", "middleName", "nickName",
            "cellPhone", "homePhone", "dob", "gender", "address", "city", "state", "zipcode", "image"};
    private static final String PHONE = "phone number";

    /**
     * Every message the backend sent, oldest first: {to, text} and, for an email link, {link}.
     */
    public final List<JsonObject> outbox = new CopyOnWriteArrayList<>();

    private final BackendServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> verifications = new ConcurrentHashMap<>();
    private final Map<String, String> resets = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private AuthRoutes(BackendServer server) {
        this.server = server;
        this.data = server.data("auth");
    }

    /**
     * The authentication state of a running backend.
     */
    public static AuthRoutes of(BackendServer server) {
        return STATES.get(server);
    }

    /**
     * The text of the last message sent to the address, or null.
     */
    public String lastMessageTo(String address) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (address.equalsIgnoreCase(outbox.get(i).get("to").getAsString())) {
                return outbox.get(i).get("text").getAsString();
            }
        }
        return null;
    }

    static void register(BackendServer server) {
        AuthRoutes auth = new AuthRoutes(server);
        STATES.put(server, auth);
        server.route("GET", "api/auth/pages/login", r -> BackendServer.ok(auth.data.get("loginPage")));
        server.route("GET", "api/auth/pages/signup", r -> BackendServer.ok(auth.data.get("signupPage")));
        server.route("POST", "api/auth/social", auth::social);
        server.route("POST", "api/auth/forgot-password", auth::forgotPassword);
        server.route("POST", "api/auth/{type}", auth::authenticate);
        server.route("POST", "api/verification/request", auth::requestVerification);
        server.route("POST", "api/verification/submit", auth::submitVerification);
        server.route("POST", "api/verification/resend", auth::resendVerification);
        server.route("GET", "verify/{token}", auth::followLink);
        server.route("GET", "reset/{token}", auth::followReset);
        server.route("GET", "api/user/profile/base", auth::profile);
        server.route("GET", "api/user/profile", auth::profile);
        server.route("PUT", "api/user/profile", auth::updateProfile);
        server.route("PUT", "api/user/profile/fields", auth::updateField);
        server.route("POST", "api/user/cancel", auth::cancel);
    }

    // ----- login, sign-up, social, guest -----

    private Object authenticate(BackendServer.Request r) {
        String type = r.param("type");
        JsonObject fields = object(r.body, "fields");
        JsonObject tokens = object(r.body, "tokens");
        if ("guest".equals(type)) {
            JsonObject account = newAccount();
            account.addProperty("guest", true);
            return BackendServer.ok(profileOf(account));
        }
        if ("customLogin".equals(type)) {
            JsonObject values = valuesByKey(page("LOGIN"), fields);
            JsonObject account = findBy("email", string(values, "email"));
            if (account == null || !passwordMatches(account, string(values, "password"))) {
                return BackendServer.fail("wrong_credentials", "Wrong email or password");
            }
            String unverified = unverifiedField("LOGIN", fields, tokens, account);
            return unverified != null ? verificationRequired(unverified) : BackendServer.ok(profileOf(account));
        }
        if ("signUp".equals(type)) {
            JsonObject values = valuesByKey(page("SIGNUP"), fields);
            String email = string(values, "email");
            if (isEmpty(email) || isEmpty(string(values, "password"))) {
                return BackendServer.fail("missing_fields", "Email and password are required");
            }
            if (findBy("email", email) != null) {
                return BackendServer.fail("identifier_taken", "This email is already registered");
            }
            JsonObject refused = refusedValues(values, null);
            if (refused != null) {
                return refused;
            }
            String unverified = unverifiedField("SIGNUP", fields, tokens, null);
            if (unverified != null) {
                return verificationRequired(unverified);
            }
            JsonObject account = newAccount();
            apply(account, values);
            return BackendServer.ok(profileOf(account));
        }
        return BackendServer.fail("unknown_type", "Unknown authentication type " + type);
    }

    private Object social(BackendServer.Request r) {
        String provider = string(r.body, "provider");
        String id = string(r.body, "id");
        if (isEmpty(provider) || isEmpty(id)) {
            return BackendServer.fail("missing_fields", "The social profile has no id");
        }
        String key = provider + ":" + id;
        JsonObject account = findBy("social", key);
        if (account == null) {
            String email = string(r.body, "email");
            account = isEmpty(email) ? null : findBy("email", email);
            if (account == null) {
                account = newAccount();
                account.addProperty("email", email);
                account.addProperty("firstName", string(r.body, "firstName"));
                account.addProperty("lastName", string(r.body, "lastName"));
                account.addProperty("dob", string(r.body, "birthday"));
                account.addProperty("gender", string(r.body, "gender"));
            }
            account.addProperty("social", key);
        }
        return BackendServer.ok(profileOf(account));
    }

    private Object forgotPassword(BackendServer.Request r) {
        String email = string(r.body, "email");
        JsonObject account = isEmpty(email) ? null : findBy("email", email);
        if (account == null) {
            return BackendServer.fail("unknown_email", "No account uses this email");
        }
        String token = UUID.randomUUID().toString();
        resets.put(token, account.get("id").getAsString());
        String link = server.url() + "reset/" + token;
        send(email, "Open " + link + " to get a new password", link);
        return BackendServer.ok(new JsonObject());
    }

    /**
     * The password-reset link: gives the account a new random password and shows it, once.
     */
    private Object followReset(BackendServer.Request r) {
        String loginId = resets.remove(r.param("token"));
        JsonObject account = loginId == null ? null : server.accounts.get(loginId);
        if (account == null) {
            return "This link has expired.";
        }
        String password = digits(8);
        account.addProperty("password", hash(password));
        return "Your new password is " + password;
    }

    // ----- verification -----

    private Object requestVerification(BackendServer.Request r) {
        String type = string(r.body, "type");
        JsonObject fields = object(r.body, "fields");
        JsonObject account = r.account();
        if (("UPDATE".equals(type) || "CANCEL".equals(type)) && account == null) {
            return notLoggedIn();
        }
        JsonObject refused = "LOGIN".equals(type) ? null : refusedValues(valuesByKey(page(type), fields), account);
        if (refused != null) {
            return refused;
        }
        JsonObject tokens = new JsonObject();
        for (JsonObject field : fieldsToVerify(type, fields, account)) {
            String id = field.get("id").getAsString();
            String value = string(fields, id);
            if ("CANCEL".equals(type) && !value.equals(string(account, "cellPhone"))) {
                return BackendServer.fail("phone_mismatch", "This is not the number of your account");
            }
            JsonObject verification = new JsonObject();
            verification.addProperty("type", type);
            verification.addProperty("fieldId", id);
            verification.addProperty("email", !PHONE.equals(string(field, "type")));
            verification.addProperty("value", value);
            verification.addProperty("verified", false);
            String token = UUID.randomUUID().toString();
            verifications.put(token, verification);
            sendCode(token, verification);
            tokens.addProperty(id, token);
        }
        JsonObject answer = new JsonObject();
        answer.add("tokens", tokens);
        answer.add("verificationCodeLength", data.get("verificationCodeLength"));
        return BackendServer.ok(answer);
    }

    private Object submitVerification(BackendServer.Request r) {
        for (Map.Entry<String, JsonElement> entry : r.body.entrySet()) {
            JsonObject verification = verifications.get(entry.getKey());
            if (verification == null) {
                return BackendServer.fail("unknown_token", "This verification has expired");
            }
            String secret = entry.getValue().isJsonNull() ? null : entry.getValue().getAsString();
            if (verification.get("email").getAsBoolean()) {
                if (!verification.get("verified").getAsBoolean()) {
                    return BackendServer.fail("email_not_verified",
                            "Open the link sent to " + string(verification, "value") + " first");
                }
            } else if (secret == null || !secret.equals(string(verification, "code"))) {
                return BackendServer.fail("wrong_code", "Wrong verification code");
            } else {
                verification.addProperty("verified", true);
            }
        }
        return BackendServer.ok(null);
    }

    private Object resendVerification(BackendServer.Request r) {
        JsonElement tokens = r.body.get("tokens");
        if (tokens == null || !tokens.isJsonArray()) {
            return BackendServer.fail("missing_fields", "No token to resend");
        }
        for (JsonElement token : tokens.getAsJsonArray()) {
            JsonObject verification = verifications.get(token.getAsString());
            if (verification == null) {
                return BackendServer.fail("unknown_token", "This verification has expired");
            }
            sendCode(token.getAsString(), verification);
        }
        return BackendServer.ok(null);
    }

    /**
     * The link of a verification email: marks the address verified.
     */
    private Object followLink(BackendServer.Request r) {
        JsonObject verification = verifications.get(r.param("token"));
        if (verification == null || !verification.get("email").getAsBoolean()) {
            return "This link has expired.";
        }
        verification.addProperty("verified", true);
        return "Your address is verified: aljarastv://verified";
    }

    /**
     * A phone gets a new code by SMS; an email gets the verification link.
     */
    private void sendCode(String token, JsonObject verification) {
        String to = string(verification, "value");
        if (verification.get("email").getAsBoolean()) {
            String link = server.url() + "verify/" + token;
            send(to, "Open " + link + " to verify your address", link);
        } else {
            String code = digits(data.get("verificationCodeLength").getAsInt());
            verification.addProperty("code", code);
            send(to, "Your AlJarasTV verification code is " + code, null);
        }
    }

    private void send(String to, String text, String link) {
        JsonObject message = new JsonObject();
        message.addProperty("to", to);
        message.addProperty("text", text);
        if (link != null) {
            message.addProperty("link", link);
        }
        outbox.add(message);
    }

    /**
     * The page fields whose values must be verified for the type.
     */
    private List<JsonObject> fieldsToVerify(String type, JsonObject fields, JsonObject account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject field : page(type)) {
            String value = string(fields, field.get("id").getAsString());
            if (isEmpty(value)) {
                continue;
            }
            boolean needed;
            if ("LOGIN".equals(type)) {
                needed = flag(field, "loginVerification");
            } else if ("SIGNUP".equals(type)) {
                needed = flag(field, "signupVerification");
            } else if ("UPDATE".equals(type)) {
                needed = flag(field, "updateVerification") && !value.equals(string(account, keyOf(field)));
            } else {
                needed = PHONE.equals(string(field, "type"));
            }
            if (needed) {
                list.add(field);
            }
        }
        return list;
    }

    /**
     * Whether each field that the type (e.g. "SUBSCRIBE") verifies has a verified token for its value in
     * tokens (token to secret); used by other areas' final requests.
     */
    public boolean allVerified(String type, JsonObject fields, JsonObject tokens, JsonObject account) {
        return unverifiedField(type, fields, tokens, account) == null;
    }

    /**
     * The title of the first field that needs verification and has no verified token for its value in
     * tokens (token to secret), or null when all are verified.
     */
    private String unverifiedField(String type, JsonObject fields, JsonObject tokens, JsonObject account) {
        for (JsonObject field : fieldsToVerify(type, fields, account)) {
            String id = field.get("id").getAsString();
            if (!isVerified(type, id, string(fields, id), tokens)) {
                return string(field, "title");
            }
        }
        return null;
    }

    private boolean isVerified(String type, String fieldId, String value, JsonObject tokens) {
        for (Map.Entry<String, JsonElement> entry : tokens.entrySet()) {
            JsonObject v = verifications.get(entry.getKey());
            if (v != null && type.equals(string(v, "type")) && (fieldId == null || fieldId.equals(string(v, "fieldId")))
                    && value.equals(string(v, "value")) && v.get("verified").getAsBoolean()
                    && (v.get("email").getAsBoolean() || string(v, "code").equals(
                    entry.getValue().isJsonNull() ? null : entry.getValue().getAsString()))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject verificationRequired(String title) {
        return BackendServer.fail("verification_required", "Please verify " + title);
    }

    // ----- profile and cancel -----

    private Object profile(BackendServer.Request r) {
        JsonObject account = r.account();
        return account == null ? notLoggedIn() : BackendServer.ok(profileOf(account));
    }

    private Object updateProfile(BackendServer.Request r) {
        JsonObject account = r.account();
        if (account == null) {
            return notLoggedIn();
        }
        JsonObject fields = object(r.body, "fields");
        JsonObject values = valuesByKey(page("UPDATE"), fields);
        JsonObject refused = refusedValues(values, account);
        if (refused != null) {
            return refused;
        }
        String unverified = unverifiedField("UPDATE", fields, object(r.body, "tokens"), account);
        if (unverified != null) {
            return verificationRequired(unverified);
        }
        apply(account, values);
        return BackendServer.ok(profileOf(account));
    }

    private Object updateField(BackendServer.Request r) {
        JsonObject account = r.account();
        if (account == null) {
            return notLoggedIn();
        }
        String key = string(r.body, "field");
        if (!"nickName".equals(key) && !"firstName".equals(key) && !"lastName".equals(key)) {
            return BackendServer.fail("not_editable", "This field cannot be changed here");
        }
        JsonObject values = new JsonObject();
        values.addProperty(key, string(r.body, "value"));
        JsonObject refused = refusedValues(values, account);
        if (refused != null) {
            return refused;
        }
        apply(account, values);
        return BackendServer.ok(profileOf(account));
    }

    private Object cancel(BackendServer.Request r) {
        JsonObject account = r.account();
        if (account == null) {
            return notLoggedIn();
        }
        String phone = string(account, "cellPhone");
        if (!isEmpty(phone) && !isVerified("CANCEL", null, phone, object(r.body, "tokens"))) {
            return verificationRequired(phone);
        }
        server.accounts.remove(r.loginId);
        return BackendServer.ok(new JsonObject());
    }

    // ----- accounts -----

    private JsonObject newAccount() {
        String id;
        do {
            id = "u" + digits(9);
        } while (server.accounts.containsKey(id));
        JsonObject account = new JsonObject();
        account.addProperty("id", id);
        server.accounts.put(id, account);
        return account;
    }

    private JsonObject findBy(String key, String value) {
        if (isEmpty(value)) {
            return null;
        }
        for (JsonObject account : server.accounts.values()) {
            if (value.equalsIgnoreCase(string(account, key))) {
                return account;
            }
        }
        return null;
    }

    /**
     * A refusal when a value cannot be stored: an email or nickname that another account uses, or a
     * phone number that is not valid. Null when all can.
     */
    private JsonObject refusedValues(JsonObject values, JsonObject account) {
        JsonObject owner = findBy("email", string(values, "email"));
        if (owner != null && owner != account) {
            return BackendServer.fail("identifier_taken", "This email is already registered");
        }
        owner = findBy("nickName", string(values, "nickName"));
        if (owner != null && owner != account) {
            return BackendServer.fail("nickname_taken", "This nickname is taken");
        }
        String phone = string(values, "cellPhone");
        if (!isEmpty(phone) && !isValidPhone(phone)) {
            return BackendServer.fail("invalid_phone", "The phone number " + phone + " is not valid");
        }
        return null;
    }

    private static boolean isValidPhone(String phone) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.isValidNumber(util.parse(phone, null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * Stores the values (profile key to value) on the account; a password is stored hashed, an empty
     * one is left as it was.
     */
    private static void apply(JsonObject account, JsonObject values) {
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            String value = entry.getValue().isJsonNull() ? null : entry.getValue().getAsString();
            if ("password".equals(entry.getKey())) {
                if (!isEmpty(value)) {
                    account.addProperty("password", hash(value));
                }
            } else {
                account.addProperty(entry.getKey(), value);
            }
        }
    }

    private static JsonObject profileOf(JsonObject account) {
        JsonObject profile = new JsonObject();
        for (String key : PROFILE_KEYS) {
            if (account.has(key)) {
                profile.add(key, account.get(key));
            }
        }
        return profile;
    }

    private static boolean passwordMatches(JsonObject account, String password) {
        String stored = string(account, "password");
        if (stored == null || password == null) {
            return false;
        }
        return stored.startsWith("sha256:") ? stored.equals(hash(password)) : stored.equals(password);
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("sha256:");
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ----- pages and fields -----

    /**
     * The fields of the page that a type's form shows: the login page for LOGIN, else the sign-up page
     * (whose fields the profile and cancel screens also show).
     */
    private List<JsonObject> page(String type) {
        JsonObject page = data.getAsJsonObject("LOGIN".equals(type) ? "loginPage" : "signupPage");
        List<JsonObject> fields = new ArrayList<>();
        for (JsonElement field : page.getAsJsonArray("fields")) {
            fields.add(field.getAsJsonObject());
        }
        return fields;
    }

    /**
     * The account key a field's value is stored under, by its role, else its type.
     */
    private static String keyOf(JsonObject field) {
        String role = string(field, "role");
        String type = string(field, "type");
        if ("login identifier".equals(role) || "email".equals(type)) {
            return "email";
        }
        if ("login password".equals(role) || "password".equals(type)) {
            return "password";
        }
        if ("login phone number".equals(role) || PHONE.equals(type)) {
            return "cellPhone";
        }
        if ("first name".equals(role)) {
            return "firstName";
        }
        if ("last name".equals(role)) {
            return "lastName";
        }
        if ("nickname".equals(role)) {
            return "nickName";
        }
        if ("date of birth".equals(role)) {
            return "dob";
        }
        return role;
    }

    /**
     * The form's values (field id to value) keyed by the account key of each page field present.
     */
    private static JsonObject valuesByKey(List<JsonObject> page, JsonObject fields) {
        JsonObject values = new JsonObject();
        for (JsonObject field : page) {
            String id = field.get("id").getAsString();
            String key = keyOf(field);
            if (fields.has(id) && key != null) {
                values.add(key, fields.get(id));
            }
        }
        return values;
    }

    // ----- JSON helpers -----

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean flag(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.getAsBoolean();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private String digits(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    private static JsonObject notLoggedIn() {
        return BackendServer.fail("not_logged_in", "Please log in first");
    }
}
