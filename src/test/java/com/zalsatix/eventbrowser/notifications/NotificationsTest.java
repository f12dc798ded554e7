/*
 * Checks badge counts and the notifications screen from the app's start against a backend started
 * for each test. Each test puts badges or notifications into a logged-in account through UserRun,
 * then reads the outcome in three places: the views, the preferences and NotificationTracker, and
 * the badge-count broadcasts. setUp registers a launcher receiver for the badge-count action, and
 * launcherCount reads the last count broadcast. The last test calls the tracker directly on the
 * cached tree.
 */
package com.zalsatix.eventbrowser.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.zalsatix.AppRun;
import com.zalsatix.UserRun;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.sidebar.NotificationsItem;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.utils.IliHelperMethods;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * Badges and the notifications screen, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppRun.startBackend();
        // The device's launcher takes badge counts.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher,
                new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private int launcherCount() {
        // -1 means no broadcast carried a count; each intent overwrites the value, and one without
        // the extra keeps the previous value, so the last count sent wins.
        int count = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count = intent.getIntExtra("badge_count", count);
        }
        return count;
    }

    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void badgesMarkTabsAndSquaresAndOpeningClearsThem() {
        JsonObject account = UserRun.logIn(backend, "{\"badges\":[{\"type\":\"menu\",\"value\":\"102\"},"
                + "{\"type\":\"event\",\"value\":\"201\"},{\"type\":\"tile\",\"value\":\"999\"}]}");
        Activity page = AppRun.startApp();
        // Item 999 is not in the tree, so two badges count.
        assertEquals(2, launcherCount());
        assertTrue(shown(UserRun.tab(page, "Sports"), R.id.tab_view_notification_view));
        assertTrue(shown(UserRun.tab(page, "Home"), R.id.tab_view_notification_view));
        assertFalse(shown(UserRun.tab(page, "Schedule"), R.id.tab_view_notification_view));
        // The event badge for 201 marks the News square and the pages holding it; the menu badge
        // for 102 marks the Sports tab.
        assertTrue(shown(UserRun.square(page, "News"), R.id.square_badge));
        assertFalse(shown(UserRun.square(page, "Videos"), R.id.square_badge));

        UserRun.square(page, "News").performClick();
        AppRun.next(page);
        final IliPreferencesManager prefs = IliApplication.getInstance().getPreferencesManager();
        // Opening News clears event 201: the launcher count drops from 2 to 1 and the account's
        // badge list loses that entry.
        AppRun.waitUntil("news badge cleared", () -> !prefs.hasBadge("event", "201") && launcherCount() == 1);
        assertEquals("[{\"type\":\"menu\",\"value\":\"102\"},{\"type\":\"tile\",\"value\":\"999\"}]",
                account.get("badges").toString());
        assertTrue(prefs.hasBadge("menu", "102"));
        Tree tree = IliApplication.getInstance().getCacheTree();
        // Passing null as the link id asks about the node alone.
        assertFalse(IliApplication.getInstance().getNotificationTracker().shouldBeNotified(null, tree.getNode("201", "event")));
    }

    @Test
    public void showingABadgedTabDropsItsPageFromTheTracker() {
        UserRun.logIn(backend, "{\"badges\":[{\"type\":\"menu\",\"value\":\"102\"}]}");
        Activity page = AppRun.startApp();
        assertEquals(1, launcherCount());
        UserRun.tab(page, "Sports").performClick();
        // Showing the Sports tab clears menu badge 102, taking the count from 1 to 0.
        AppRun.waitUntil("the page dropped", () -> launcherCount() == 0
                && !IliApplication.getInstance().getPreferencesManager().hasBadge("menu", "102"));
        assertFalse(IliApplication.getInstance().getNotificationTracker().shouldBeNotified(null,
                IliApplication.getInstance().getCacheTree().getNode("102", "page")));
    }

    /**
     * Drags a row to the left as a finger would.
     */
    private static void swipeLeft(RecyclerView list, View row) {
        // The drag runs at the row's vertical middle, starting 5 pixels inside the list's right
        // edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float from = list.getWidth() - 5;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves, 10 ms apart, each step a tenth of the start position further left, ending at
        // x 0; the release comes at 110 ms.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE,
                    from - step * from / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, 0, y, 0));
        // Two seconds of main-looper time let the swipe's animation and its request to the server
        // finish.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void notificationsScreenListsTheHistorySwitchesPushAndClearsSwipedRows() {
        final JsonObject account = UserRun.logIn(backend, "{\"notifications\":["
                + "{\"_id\":\"n1\",\"message\":\"Kick-off soon\",\"datetime\":\"2030-05-01T18:00:00\",\"cleared\":true},"
                + "{\"_id\":\"n2\",\"message\":\"Goal!\",\"datetime\":\"2030-05-01T18:30:00\",\"cleared\":false}]}");
        NotificationsActivity screen = UserRun.openSideBarItem(AppRun.startApp(), NotificationsItem.class);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView_notifications);
        // Both entries, n1 and n2, are listed.
        AppRun.waitUntil("history shown", () -> list.getChildCount() == 2);

        // Row 0 is n2, the later of the two entries.
        View newest = list.getChildAt(0);
        assertEquals("Goal!", ((TextView) newest.findViewById(R.id.textView_notificationDetails)).getText().toString());
        assertEquals(IliHelperMethods.getCleanDateFormat("2030-05-01T18:30:00", DateFormat.is24HourFormat(screen), false),
                ((TextView) newest.findViewById(R.id.textView_notificationDate)).getText().toString());
        // The history icon shows only on a row not yet cleared: n2 has it and n1, cleared already,
        // does not.
        assertTrue(shown(newest, R.id.imageView_notification_history));
        assertFalse(shown(list.getChildAt(1), R.id.imageView_notification_history));

        swipeLeft(list, newest);
        assertFalse(shown(list.getChildAt(0), R.id.imageView_notification_history));
        // The match is on the account's JSON text, with n2's message and time followed by cleared
        // true.
        AppRun.waitUntil("cleared on the server", () -> account.toString().contains("\"Goal!\","
                + "\"datetime\":\"2030-05-01T18:30:00\",\"cleared\":true"));

        ToggleButton toggle = (ToggleButton) screen.findViewById(R.id.toggle_notifications);
        // Push starts on; one tap turns it off in the preferences and shows the off toast.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(IliApplication.getInstance().getPreferencesManager().loadPushNotifications());
        assertEquals(screen.getString(R.string.toggleNotificationsOff), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badgeMapMatchesNodesByTheirIdsAndMarksEveryAncestor() {
        // The account carries no badges, so the map is built only by the calls below.
        UserRun.start(backend, "{}");
        NotificationTracker tracker = IliApplication.getInstance().getNotificationTracker();
        Tree tree = IliApplication.getInstance().getCacheTree();
        // Of the three notifications, tile 7 is not in the tree, so two are counted.
        tracker.createNotificationMap(tracker.convertToNotificationEntries(Arrays.asList(
                new Notification("tile", "311"), new Notification("menu", "104"), new Notification("tile", "7"))));

        assertEquals(2, launcherCount());
        // The tile, its list, every page holding the list, and the "menu" item as a page.
        for (String node : new String[]{"311 tile", "201 event", "101 page", "102 page", "104 page"}) {
            // Each listed node is a type and id pair, split on the space for getNode.
            assertTrue(node, tracker.shouldBeNotified(null, tree.getNode(node.split(" ")[0], node.split(" ")[1])));
        }
        assertFalse(tracker.shouldBeNotified(null, tree.getNode("312", "tile")));
        assertFalse(tracker.shouldBeNotified(null, tree.getNode("202", "tilist")));
        // Link ids are compared from their first digit on; a node and a link id together never match.
        assertTrue(tracker.shouldBeNotified("201", null));
        // With both a link id and a node given, the answer is false even for a marked node.
        assertFalse(tracker.shouldBeNotified("201", tree.getNode("201", "event")));

        // Visiting the list clears it and its pages, not the tile that has the news.
        tracker.markVisited(tree.getNode("201", "event"));
        assertFalse(tracker.shouldBeNotified(null, tree.getNode("201", "event")));
        assertFalse(tracker.shouldBeNotified(null, tree.getNode("101", "page")));
        assertTrue(tracker.shouldBeNotified(null, tree.getNode("311", "tile")));

        // A null list clears the map and sets the launcher count to 0.
        tracker.createNotificationMap(null);
        assertEquals(0, launcherCount());
        assertFalse(tracker.shouldBeNotified(null, tree.getNode("311", "tile")));

        // An entry whose node is not in the tree leaves the entries after it tracked.
        tracker.createNotificationMap(Arrays.asList(new NotificationEntry("tile", "tile", "7"),
                new NotificationEntry("tile", "tile", "311")));
        // Tile 7 is missing from the tree, yet 311, the entry after it, is still tracked.
        assertTrue(tracker.shouldBeNotified(null, tree.getNode("311", "tile")));
    }
}
