/*
 * Part of the backend stand-in (see BackendServer): badges, notifications, uploads and the Vimeo-like upload endpoint.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Routes for badges, notifications, uploads and the Vimeo-like upload endpoint. What each account
 * keeps: "badges" [{type, value}], "notifications" [{_id, type, value, message, datetime, cleared}],
 * "image" (profile picture address) and "imageSize", "images" [{data, size}], "videos"
 * [{data, videoUrl}]. Video uploads follow the streaming-upload protocol: a ticket gives an upload
 * link, the file is PUT there, an empty PUT with "Content-Range: bytes * /*" answers the bytes
 * received in a "Range: bytes=0-N" header, and completing the ticket gives the video's address.
 */
public class MiscRoutes {

    /**
     * The upload link reads a file in chunks of this size; while uploads are held it waits after each.
     */
    private static final int CHUNK = 1024;

    /**
     * An upload ticket: the size announced and the bytes received so far.
     */
    static class Ticket {
        final String id;
        final long size;
        volatile long received;
        volatile boolean completed;

        Ticket(String id, long size) {
            this.id = id;
            this.size = size;
        }
    }

    private final BackendServer server;
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Object holdLock = new Object();
    private boolean holdUploads;

    private MiscRoutes(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        MiscRoutes routes = new MiscRoutes(server);
        server.misc = routes;
        server.route("GET", "api/user/badges", routes::listBadges);
        server.route("DELETE", "api/user/badges/{type}/{id}", routes::removeBadge);
        server.route("GET", "api/user/notifications", routes::notifications);
        server.route("PUT", "api/user/notifications/{id}/cleared", routes::clearNotification);
        server.route("POST", "api/user/profile/picture", routes::uploadProfilePicture);
        server.route("DELETE", "api/user/profile/picture", routes::removeProfilePicture);
        server.route("POST", "api/user/images", routes::uploadImage);
        server.route("POST", "api/vimeo/tickets", routes::createTicket);
        server.route("POST", "api/vimeo/complete", routes::complete);
        server.route("POST", "api/videos", routes::videoInformation);
        server.rawContext("/vimeo/uploads/", routes::upload);
    }

    /**
     * While held, the upload link stops reading a file after its first chunk until released, so
     * that a run can see an upload in progress.
     */
    public void holdUploads(boolean hold) {
        synchronized (holdLock) {
            holdUploads = hold;
            holdLock.notifyAll();
        }
    }

    /**
     * Bytes received by the upload link for the ticket, or -1 for an unknown ticket.
     */
    public long received(String ticketId) {
        Ticket ticket = tickets.get(ticketId);
        return ticket == null ? -1 : ticket.received;
    }

    private static JsonArray array(JsonObject account, String name) {
        JsonElement value = account.get(name);
        if (value == null || !value.isJsonArray()) {
            value = new JsonArray();
            account.add(name, value);
        }
        return value.getAsJsonArray();
    }

    private static JsonObject notLoggedIn() {
        return BackendServer.fail("not_logged_in", "Please log in first");
    }

    private static String string(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private Object listBadges(BackendServer.Request request) {
        JsonObject account = request.account();
        if (account == null) {
            return BackendServer.ok(new JsonArray());
        }
        synchronized (account) {
            return BackendServer.ok(array(account, "badges").deepCopy());
        }
    }

    private Object removeBadge(BackendServer.Request request) {
        JsonObject account = request.account();
        if (account == null) {
            return notLoggedIn();
        }
        int removed = 0;
        synchronized (account) {
            JsonArray badges = array(account, "badges");
            for (int i = badges.size() - 1; i >= 0; i--) {
                JsonObject badge = badges.get(i).getAsJsonObject();
                if (request.param("type").equals(string(badge, "type"))
                        && request.param("id").equals(string(badge, "value"))) {
                    badges.remove(i);
                    removed++;
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("removed", removed);
        return BackendServer.ok(data);
    }

    private Object notifications(BackendServer.Request request) {
        JsonObject account = request.account();
        if (account == null) {
            return notLoggedIn();
        }
        synchronized (account) {
            JsonArray sorted = new JsonArray();
            JsonArray history = array(account, "notifications");
            for (int i = history.size() - 1; i >= 0; i--) {
                sorted.add(history.get(i).deepCopy());
            }
            return BackendServer.ok(sorted);
        }
    }

    private Object clearNotification(BackendServer.Request request) {
        JsonObject account = request.account();
        if (account == null) {
            return notLoggedIn();
        }
        synchronized (account) {
            for (JsonElement element : array(account, "notifications")) {
                JsonObject item = element.getAsJsonObject();
                if (request.param("id").equals(string(item, "_id"))) {
                    item.addProperty("cleared", true);
                    return BackendServer.ok(item.deepCopy());
                }
            }
        }
        return BackendServer.fail("not_found", "No such notification");
    }

    /**
     * The picture sent as base64 JPEG, or null when the text is missing or is not a JPEG image.
     */
    private static BufferedImage image(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            boolean isJpeg = bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
            return isJpeg ? ImageIO.read(new ByteArrayInputStream(bytes)) : null;
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }

    private static String size(BufferedImage image) {
        return image.getWidth() + "x" + image.getHeight();
    }

    private Object uploadProfilePicture(BackendServer.Request request) {
        JsonObject account = request.account();
        if (account == null) {
            return notLoggedIn();
        }
        BufferedImage image = image(string(request.body, "image"));
        if (image == null) {
            return BackendServer.fail("bad_image", "The picture is not a JPEG image");
        }
        String address = server.url() + "img/profile/" + request.loginId + "-" + nextId.getAndIncrement() + ".jpg";
        synchronized (account) {
            account.addProperty("image", address);
            account.addProperty("imageSize", size(image));
        }
        return BackendServer.ok(true);
    }

    private Object removeProfilePicture(BackendServer.Request request) {
        JsonObject account = request.account();
        if (account == null) {
            return notLoggedIn();
        }
        synchronized (account) {
            account.remove("image");
            account.remove("imageSize");
        }
        return BackendServer.ok(new JsonObject());
    }

    private Object uploadImage(BackendServer.Request request) {
        JsonObject account = request.account();
        if (account == null) {
            return notLoggedIn();
        }
        BufferedImage image = image(string(request.body, "image"));
        if (image == null) {
            return BackendServer.fail("bad_image", "The picture is not a JPEG image");
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("data", string(request.body, "data"));
        stored.addProperty("size", size(image));
        synchronized (account) {
            array(account, "images").add(stored);
        }
        return BackendServer.ok(true);
    }

    private Object createTicket(BackendServer.Request request) {
        if (request.account() == null) {
            return notLoggedIn();
        }
        JsonElement size = request.body.get("size");
        if (size == null || size.isJsonNull() || size.getAsLong() <= 0) {
            return BackendServer.fail("invalid_size", "The video is empty");
        }
        Ticket ticket = new Ticket("t" + nextId.getAndIncrement(), size.getAsLong());
        tickets.put(ticket.id, ticket);
        JsonObject data = new JsonObject();
        data.addProperty("uploadLink", server.url() + "vimeo/uploads/" + ticket.id);
        data.addProperty("completePayload", ticket.id);
        return BackendServer.ok(data);
    }

    private Object complete(BackendServer.Request request) {
        if (request.account() == null) {
            return notLoggedIn();
        }
        Ticket ticket = tickets.get(String.valueOf(string(request.body, "completeUrl")));
        if (ticket == null) {
            return BackendServer.fail("not_found", "No such upload");
        }
        if (ticket.received != ticket.size) {
            return BackendServer.fail("upload_incomplete",
                    "Received " + ticket.received + " of " + ticket.size + " bytes");
        }
        ticket.completed = true;
        return BackendServer.ok(videoUrl(ticket));
    }

    private String videoUrl(Ticket ticket) {
        return server.url() + "videos/" + ticket.id;
    }

    private Object videoInformation(BackendServer.Request request) {
        JsonObject account = request.account();
        if (account == null) {
            return notLoggedIn();
        }
        String videoUrl = string(request.body, "videoUrl");
        boolean known = false;
        for (Ticket ticket : tickets.values()) {
            known |= ticket.completed && videoUrl(ticket).equals(videoUrl);
        }
        if (!known) {
            return BackendServer.ok(false);
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("data", string(request.body, "data"));
        stored.addProperty("videoUrl", videoUrl);
        synchronized (account) {
            array(account, "videos").add(stored);
        }
        return BackendServer.ok(true);
    }

    /**
     * The upload link: a PUT with a body stores the file's bytes as they arrive; an empty PUT with
     * "Content-Range: bytes * /*" answers how many bytes have arrived.
     */
    private void upload(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Ticket ticket = tickets.get(path.substring(path.lastIndexOf('/') + 1));
        int status;
        if (!"PUT".equals(exchange.getRequestMethod()) || ticket == null) {
            status = 404;
        } else if ("bytes */*".equals(exchange.getRequestHeaders().getFirst("Content-Range"))) {
            drain(exchange.getRequestBody());
            if (ticket.received > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (ticket.received - 1));
            }
            // This answers 200 to the byte-count check, where Vimeo's streaming upload answers 308
            // Resume Incomplete while bytes are still missing; the Range header is set as Vimeo
            // sets it, and it is left out when nothing has arrived.
            status = 200;
        } else {
            receive(ticket, exchange.getRequestBody());
            status = ticket.received == ticket.size ? 200 : 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private void receive(Ticket ticket, InputStream in) throws IOException {
        byte[] buffer = new byte[CHUNK];
        // Each PUT body is counted from zero and any Content-Range on it is ignored, so a resumed
        // upload is not appended to earlier bytes as Vimeo's streaming upload would append it; the
        // body must hold the whole file for the ticket to reach its size.
        ticket.received = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            ticket.received += n;
            synchronized (holdLock) {
                while (holdUploads) {
                    try {
                        holdLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        while (in.read(buffer) > 0) {
            // nothing to keep
        }
    }
}
