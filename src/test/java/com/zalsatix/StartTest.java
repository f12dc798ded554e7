/*
 * Starts the app as a phone would and checks what comes out: the application's wiring, what the
 * splash stores and passes on, how the splash reacts to a destroyed activity or a missing server,
 * and the cached content tree on disk. Each test gets a fresh local backend in setUp and stops it
 * in tearDown. Tests change the backend's content JSON through ContentRoutes before starting,
 * because the splash reads that content at start. They then assert on preferences, views, toasts,
 * started intents and the Tree that IliApplication caches. tabTitles is public so that other tests
 * can read the tab order. liveSquare finds the home page square with id "606".
 */
package com.zalsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageScreenTest;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.Page;
import com.zalsatix.model.Square;
import com.zalsatix.utils.ConditionalGate;

import io.fabric.sdk.android.Fabric;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendServer;
import backend.ContentRoutes;
import backend.LiveRoutes;

/**
 * The app as a phone starts it: the application, the splash and what it loads, the tree cache.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A new server for each test, so any content edits a test makes do not carry over to later
     * tests.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The titles of the page screen's tabs, in order.
     */
    public static List<String> tabTitles(Activity page) {
        // The first child of the sliding tabs view is the strip, which holds one view per tab.
        // Each tab's title is read from its tab_view_text_view, so the list follows on-screen
        // order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) page.findViewById(R.id.sliding_tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i).findViewById(R.id.tab_view_text_view)).getText().toString());
        }
        return titles;
    }

    private static IliApplication app() {
        return IliApplication.getInstance();
    }

    @Test
    public void firstStartWiresTheApplicationAndReachesThePageScreen() {
        // The singleton must be the same object as Robolectric's application.
        assertSame(RuntimeEnvironment.getApplication(), app());
        assertTrue(app().getPreferencesManager() instanceof JarasPreferencesManager);
        assertSame(JarasPageActivity.class, app().getDispatcher().getPageActivityClass());
        assertNotNull(app().getBillingManager());
        assertNotNull(app().getNotificationTracker());
        // Two calls return the same requester, so it is created once and cached.
        assertSame(app().getIliRequester(), app().getIliRequester());

        // Crash reports, attribution and analytics reach their services.
        assertTrue(Fabric.isInitialized());
        app().getIliLogger().log("started");
        // The logger's message must be the first log entry under the "Crashlytics" tag.
        assertEquals("started", ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
        // Setting the login id also hands it to AppsFlyer as the customer user id. It is set back
        // to null so the rest of the test runs logged out.
        app().getPreferencesManager().setLoginId("u7");
        assertEquals("u7", AppsFlyerLib.getInstance().getCustomerUserId());
        app().getPreferencesManager().setLoginId(null);

        // The home layout leaves the tab position to the app's resource, which puts the tabs on top.
        ContentRoutes.of(backend).content().getAsJsonArray("pages").get(0).getAsJsonObject()
                .getAsJsonObject("pageLayout").remove("navigationTabOnBottom");
        Activity page = AppRun.startApp();
        assertTrue(page instanceof JarasPageActivity);
        View tabsBar = page.findViewById(R.id.sliding_tabs);
        // With no navigationTabOnBottom key, the tabs bar must be the second child of its parent.
        assertEquals(1, ((ViewGroup) tabsBar.getParent()).indexOfChild(tabsBar));
        List<String> tabs = tabTitles(page);
        // Only the first three tabs are checked, so more tabs may follow. "Secret" and "Tripoli"
        // come from the default content but must not appear as tabs.
        assertEquals(Arrays.asList("Home", "Sports", "Schedule"), tabs.subList(0, 3));
        assertFalse(tabs.contains("Secret"));
        assertFalse(tabs.contains("Tripoli"));
        // The first hit the tracker sends carries the screen name "Home" in its "&cd" field.
        assertEquals("Home", ((JarasApplication) app()).getDefaultTracker().getSentHits().get(0).get("&cd"));
    }

    @Test
    public void splashStoresTheConfigurationAndBadgesThenPassesItsExtrasOn() {
        JsonObject account = new JsonObject();
        // The account has one badge of type "menu" with value "102". The login preferences are set
        // so the splash loads this account.
        account.add("badges", JsonParser.parseString("[{\"type\":\"menu\",\"value\":\"102\"}]"));
        backend.accounts.put("u1", account);
        IliPreferencesManager prefs = app().getPreferencesManager();
        prefs.setLoginId("u1");
        prefs.setLoggedIn(true);
        JsonObject config = ContentRoutes.of(backend).content().getAsJsonObject("configuration");
        // These flags are set in the served configuration before the splash runs. They come back
        // as stored preferences below.
        config.addProperty("needsProfile", true);
        config.addProperty("pinApp", true);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), JarasSplashActivity.class)
                .putExtra("fromNotification", "menu_102");
        Activity splash = Robolectric.buildActivity(JarasSplashActivity.class, start).setup().get();
        Activity page = AppRun.next(splash);
        assertTrue(splash.isFinishing());
        assertTrue(page instanceof JarasPageActivity);
        assertEquals("menu_102", page.getIntent().getStringExtra("fromNotification"));

        // These values come from the backend's default content, which the splash copies into
        // preferences.
        assertEquals("#B71C1C", prefs.getBannerColor());
        assertEquals("aljarastv", prefs.getAppId());
        assertTrue(prefs.getAppNeedsProfile());
        assertTrue(prefs.getPinApp());
        assertFalse(prefs.getAppHasAuthentication());
        assertEquals("Tripoli", prefs.getGeoFencesLocations().getLocations().get(1).getName());
        // The bad-words list the splash loaded replaces a listed word with one asterisk per
        // letter, so the five letters of "idiot" become "*****".
        assertEquals("you *****!", app().getBadWords().filterWords("you idiot!"));

        // The gate waited for the badges: the Sports tab (and Home, which links to it) shows a badge at once.
        assertTrue(prefs.hasBadge("menu", "102"));
        ViewGroup strip = (ViewGroup) ((ViewGroup) page.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // With tab order Home, Sports, Schedule, index 1 is Sports, which has the badge. Index 2
        // is Schedule, which has none.
        assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.tab_view_notification_view).getVisibility());
        assertEquals(View.GONE, strip.getChildAt(2).findViewById(R.id.tab_view_notification_view).getVisibility());
    }

    @Test
    public void aViewCountTheServerLeavesOutKeepsTheSquaresCount() {
        // An AtomicBoolean is used because the handler runs on the server's thread while the test
        // polls from its own thread.
        AtomicBoolean answered = new AtomicBoolean();
        backend.rawContext("/api/squares/views", exchange -> {
            // The replaced route answers 200 with an empty ok payload that contains no counts.
            byte[] body = BackendServer.GSON.toJson(BackendServer.ok(new JsonObject())).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            answered.set(true);
        });
        AppRun.startApp();
        AppRun.waitUntil("the counts asked for", answered::get);
        // Waiting until the request arrives is not enough. The settle gives the app time to handle
        // the reply before the count is read.
        AppRun.settle(300);
        assertNull(liveSquare(app().getCacheTree()).getTotalNumberOfViewers());
    }

    @Test
    public void splashDestroyedAndCollectedBeforeItsLoadsEndOpensNothing() {
        // create() alone leaves the splash in onCreate's state, with its loads started but the
        // activity not yet resumed.
        ActivityController<JarasSplashActivity> splash = Robolectric.buildActivity(JarasSplashActivity.class).create();
        // The private "gate" field is read by reflection, because the test needs its weak activity
        // reference and its running state.
        ConditionalGate gate = ReflectionHelpers.getField(splash.get(), "gate");
        // The system destroys the splash (it is not finishing) and collects it.
        ((WeakReference<?>) ReflectionHelpers.getField(gate, "activityRef")).clear();
        splash.destroy();
        // Once the gate stops running, no activity may have been started, since the gate could no
        // longer reach the splash.
        AppRun.waitUntil("the loads", () -> !gate.isRunning());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void appNeedingALoginStartsAtTheLoginScreen() {
        // With hasAuthentication true, the splash must start the dispatcher's authentication
        // activity instead of the page screen, and store the flag.
        ContentRoutes.of(backend).content().getAsJsonObject("configuration").addProperty("hasAuthentication", true);
        Activity splash = Robolectric.buildActivity(JarasSplashActivity.class).setup().get();
        // The started intent is read only after the splash finishes, because it finishes once it
        // has started the next screen.
        AppRun.waitUntil("the splash to finish", splash::isFinishing);
        Intent next = AppRun.nextStartedIntent();
        assertEquals(app().getDispatcher().getAuthenticaitonActivityClass().getName(), next.getComponent().getClassName());
        assertTrue(app().getPreferencesManager().getAppHasAuthentication());
    }

    @Test
    public void savedTreeOutlivesTheProcessAndFailedLoadsUntilDeleted() throws Exception {
        // The live route is given 7 hits under key "401". The live square with id "606" must then
        // show "7" viewers.
        LiveRoutes.of(backend).hits.put("401", 7);
        Activity page = AppRun.startApp();
        Tree loaded = app().getCacheTree();
        AppRun.waitUntil("the viewer counts", () -> "7".equals(liveSquare(loaded).getTotalNumberOfViewers()));

        // A new process reads the saved tree.
        Field cache = IliApplication.class.getDeclaredField("cacheTree");
        cache.setAccessible(true);
        cache.set(app(), null);
        Tree restored = app().getCacheTree();
        assertNotNull(restored);
        // Nodes compare by id and type, as TreeTest checks, so equal lists mean the same visible
        // pages came back.
        assertEquals(loaded.getVisiblePagesNodes(), restored.getVisiblePagesNodes());

        // With the backend gone, pull to refresh stops its spinner and keeps the tree.
        backend.stop();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) page.findViewById(R.id.swipeRefreshLayout);
        PageScreenTest.pull(refresh);
        AppRun.waitUntil("the refresh to end", () -> !refresh.isRefreshing());
        // A refresh that fails must leave the same Tree object in place.
        assertSame(restored, app().getCacheTree());

        // ... and the splash starts from the saved tree.
        assertTrue(AppRun.startApp() instanceof JarasPageActivity);

        // deleteConfiguration clears stored settings such as the banner colour. deleteCacheTree
        // removes both the file and the tree held in memory.
        app().deleteConfiguration();
        assertNull(app().getPreferencesManager().getBannerColor());
        app().deleteCacheTree();
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath(Tree.TREE_FILE).exists());
        assertNull(app().getCacheTree());

        // Without a tree and without the backend, the splash says so and opens nothing.
        Activity splash = Robolectric.buildActivity(JarasSplashActivity.class).setup().get();
        AppRun.waitUntil("the splash to finish", splash::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errorConnectingToServer),
                ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.nextStartedIntent());
    }

    /**
     * An AssertionError is thrown when there is no square with id "606", so a test fails with a
     * clear message instead of a null pointer.
     */
    private static Square liveSquare(Tree tree) {
        for (Square square : ((Page) tree.getHomeNode().getModel()).getAllSquares()) {
            if ("606".equals(square.getId())) {
                return square;
            }
        }
        throw new AssertionError("no live square");
    }
}
