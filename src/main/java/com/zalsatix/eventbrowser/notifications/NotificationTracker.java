/*
 * Tracks which cache-tree nodes carry pending push notifications and which link ids should show a
 * marker. createNotificationMap rebuilds two collections from server entries: a map from the
 * numeric id of each notified node to its entry, and a list with the numeric ids of every matching
 * node and all of its ancestors. It also sets the launcher badge count. shouldBeNotified reads the
 * list. markVisited drops a visited node and its ancestors from the list and, when the node itself
 * was notified, asks the server to remove the notification; a successful removal reloads the
 * badges and rebuilds both collections. Ids are compared only after formatId cuts them down to the
 * text from the first digit on.
 */
package com.zalsatix.eventbrowser.notifications;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationTracker {

    @SuppressWarnings("unused")
    private static final String TAG = NotificationTracker.class.getName();

    /**
     * The adds check contains first, so no id appears twice.
     */
    private List<String> shouldBeNotifiesLinkIds;
    private HashMap<String, NotificationEntry> notifiedNodeMapEntry;

    public NotificationTracker() {

    }

    public void createNotificationMap(List<NotificationEntry> notificationEntries) {

        /**
         * link ids of the notified nodes and all of their ancestors
         */
        shouldBeNotifiesLinkIds = new ArrayList<>();
        /**
         * notified node id to its notification entry
         */
        notifiedNodeMapEntry = new HashMap<>();

        // Both collections are left empty rather than null, so shouldBeNotified returns false and
        // markVisited does nothing until entries arrive.
        if (notificationEntries == null || notificationEntries.size() == 0) {
            ShortcutBadger.removeCount(IliApplication.getInstance());
            return;
        }

        // The badge counts every entry, including those missing from the cache that the loop below
        // unregisters: with 3 entries and 1 missing, the badge shows 3.
        ShortcutBadger.applyCount(IliApplication.getInstance(), notificationEntries.size());

        Tree cache = IliApplication.getInstance().getCacheTree();

        for (NotificationEntry notificationEntry : notificationEntries) {
            // The lookup key is the android type joined to the id, for example "page" and "42"
            // give "page42".
            List<Node> fromShortcuts = cache.getNodeListBFS(notificationEntry.getAndroidType() + notificationEntry.getId());
            // No cached node means there is nothing to mark, so the server is told to drop that
            // notification.
            if (fromShortcuts == null) {
                unregisterNotification(notificationEntry);
                continue;
            }

            Node superNode = fromShortcuts.get(0); // super node is first

            String id = formatId(superNode.getId());

            /**
             * register super
             */
            notificationEntry.setFlag(1);
            notifiedNodeMapEntry.put(id, notificationEntry);

            for (Node fromShortcut : fromShortcuts) {
                String keyId = formatId(fromShortcut.getId());
                if (!shouldBeNotifiesLinkIds.contains(keyId)) {
                    /**
                     * register the similar links and their parents
                     */
                    shouldBeNotifiesLinkIds.add(keyId);
                }

                // Holds only this walk's ancestor ids; a repeated id ends the walk, so a cycle in
                // the parent links cannot loop forever.
                Set<String> parents = new HashSet<>(); // loop protection
                while (true) {
                    Node parent = fromShortcut.getParent();
                    if (parent == null) {
                        break;
                    }

                    // The walk moves up before the id check, so an ancestor whose id has no digit
                    // is skipped while the walk still goes on above it.
                    fromShortcut = parent;

                    String s = formatId(parent.getId());
                    if (s == null) {
                        continue;
                    }

                    if (parents.contains(s)) {
                        break;
                    }

                    parents.add(s);

                    // An ancestor that is already listed does not end the walk, because the nodes
                    // above it are still checked.
                    if (shouldBeNotifiesLinkIds.contains(s)) {
                        continue;
                    }

                    shouldBeNotifiesLinkIds.add(s);
                }
            }
        }
    }

    public HashMap<String, NotificationEntry> getNotifiedNodeMapEntry() {
        return notifiedNodeMapEntry;
    }


    public <T extends Notification> ArrayList<NotificationEntry> convertToNotificationEntries(List<T> notifications) {

        ArrayList<NotificationEntry> entries = new ArrayList<>();
        Tree cache = IliApplication.getInstance().getCacheTree();

        for (int i = 0; i < notifications.size(); i++) {
            NotificationEntry entry = convertNotificationToEntry(notifications.get(i), cache);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    @Nullable
    public <T extends Notification> NotificationEntry convertNotificationToEntry(@NonNull T notification, Tree cache) {

        String id = notification.getValue();

        String type = notification.getType();

        // Menu notifications are looked up as pages, and the entry keeps both the original server
        // type and the lookup type.
        if ("menu".equals(type)) {
            type = "page";
        }

        if (cache != null) {
            Node node = cache.getNode(id, type);
            if (node != null) {
                return new NotificationEntry(notification.getType(), type, id);
            }
        }

        return null;
    }

    public void markVisited(Node node) {

        // Only a node whose numeric id is tracked goes further, and it is passed with a null
        // linkId to match what shouldBeNotified expects.
        if (!shouldBeNotified(null, node)) {
            return;
        }

        String id = formatId(node.getId());
        if (id == null) {
            return;
        }

        if (notifiedNodeMapEntry == null || shouldBeNotifiesLinkIds == null) {
            return;
        }

        NotificationEntry shouldNotify = notifiedNodeMapEntry.get(id);

        if (!shouldBeNotifiesLinkIds.contains(id)) {
            return;
        }

        // Every ancestor id is removed as well, whether or not another tracked node still sits
        // under it.
        if (shouldBeNotifiesLinkIds.remove(id)) {
            Set<String> parents = new HashSet<>(); // loop protection
            Node superNode = node;
            while (true) {
                Node parent = superNode.getParent();
                if (parent == null) {
                    break;
                }

                superNode = parent;

                String s = formatId(parent.getId());
                if (s == null) {
                    continue;
                }

                if (parents.contains(s)) {
                    break;
                }

                parents.add(s);

                shouldBeNotifiesLinkIds.remove(s);
            }
        }

        // The server is asked to remove the notification only for a node registered as a notified
        // node, not for an ancestor that merely had a marker.
        if (shouldNotify != null) {
            unregisterNotification(shouldNotify);
            notifiedNodeMapEntry.remove(id);
        }
    }

    /**
     * Expects exactly one of linkId or node: given a node, a non-null linkId returns false. linkId
     * is compared as given, so callers must pass the numeric form that formatId produces.
     */
    public boolean shouldBeNotified(String linkId, Node node) {
        if (shouldBeNotifiesLinkIds == null) {
            return false;
        }

        if (node == null) {
            return linkId != null && shouldBeNotifiesLinkIds.contains(linkId);
        }

        if (linkId != null) {
            return false;
        }

        String id = formatId(node.getId());
        return shouldBeNotifiesLinkIds.contains(id);
    }


    /**
     * Keeps everything from the first digit on, for example "page42" gives "42" and "a1b2" gives
     * "1b2"; an id with no digit gives null.
     */
    private String formatId(String id) {
        int firstDigit = -1;
        for (int i = 0; i < id.length(); i++) {
            if (Character.isDigit(id.charAt(i))) {
                firstDigit = i;
                break;
            }
        }

        if (firstDigit >= 0) {
            return id.substring(firstDigit);
        }

        return null;
    }

    /**
     * Removes all tracked notified nodes and link ids.
     */
    void clearAllNotifiedNodes() {
        // createNotificationMap must have run first, because both collections are created there.
        shouldBeNotifiesLinkIds.clear();
        notifiedNodeMapEntry.clear();
    }

    private void unregisterNotification(NotificationEntry notificationEntry) {
        // On success the badges are loaded again, which rebuilds both collections; on a failed
        // request nothing changes.
        IliApplication.getInstance().getIliRequester().removePushNotification(
                notificationEntry.getServerType(),
                notificationEntry.getId(),
                new NetworkResponseHandler<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject object) {
                        listBadges();
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {

                    }

                    @Override
                    public void onRequestAddedToQueue(int id) {

                    }
                }
        );
    }

    /**
     * Loads the pending notifications from the server and rebuilds the tracked nodes (and the
     * launcher badge) and the stored badges of pages and squares from them, then runs onDone on the
     * main thread, also when the request failed (the earlier marks stay then).
     */
    public void refreshBadges(@Nullable final Runnable onDone) {
        IliApplication.getInstance().getIliRequester().listBadges(new NetworkResponseHandler<List<NotificationEntry>>() {

            @Override
            public void onSuccess(List<NotificationEntry> notificationEntries) {
                createNotificationMap(notificationEntries);
                IliPreferencesManager preferences = IliApplication.getInstance().getPreferencesManager();
                // The stored badges are cleared before new ones are added, so badges the server no
                // longer lists disappear, and a null list leaves none.
                preferences.clearBadges();
                if (notificationEntries != null) {
                    for (NotificationEntry entry : notificationEntries) {
                        preferences.addBadge(entry.getServerType(), entry.getId());
                    }
                }
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onRequestAddedToQueue(int id) {

            }
        });
    }

    /**
     * Rebuilds only the tracked nodes and the launcher badge; unlike refreshBadges, it neither
     * touches the stored badges nor takes a callback.
     */
    private void listBadges() {
        IliApplication.getInstance().getIliRequester().listBadges(new NetworkResponseHandler<List<NotificationEntry>>() {

            @Override
            public void onSuccess(List<NotificationEntry> notificationEntries) {
                createNotificationMap(notificationEntries);
            }

            @Override
            public void handleCommonErrorBehaviour() {

            }

            @Override
            public void onRequestAddedToQueue(int id) {

            }
        });
    }
}
