/*
 * Tests the page screen's side drawer under Robolectric against a backend that each test starts in
 * setUp and stops in tearDown. Each test edits the served configuration, settings or login before
 * the app starts, because the drawer is built from what the app gets at start. Each test then
 * reads the row titles with PageScreen.drawerTitles and taps rows with tapDrawer. A tap's effect
 * is checked through nextStarted, which gives the intent started after it, so a tap's intent
 * should be checked before the next tap is made.
 */
package com.zalsatix.eventbrowser.page;

import static com.zalsatix.eventbrowser.page.PageScreen.drawerTitles;
import static com.zalsatix.eventbrowser.page.PageScreen.nextStarted;
import static com.zalsatix.eventbrowser.page.PageScreen.tapDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalsatix.AppRun;
import com.zalsatix.JarasSplashActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.AppLockActivity;
import com.zalsatix.eventbrowser.authentication.AuthenticationActivity;
import com.zalsatix.eventbrowser.balance.BalanceActivity;
import com.zalsatix.eventbrowser.notifications.NotificationsActivity;
import com.zalsatix.eventbrowser.profile.ProfileActivity;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.BackendServer;

/**
 * The side drawer of the page screen: which rows show under which conditions and what each does
 * when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class SideDrawerTest {

    /**
     * A fresh server for each test, so content edits made by one test never reach another.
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
     * The balance row's title comes from a string resource rather than a literal, so it is looked
     * up through the activity to match whatever the current resources resolve it to.
     */
    private static String balanceLabel(PageActivity page) {
        return page.getString(R.string.balance_sidebar);
    }

    /**
     * Taps the row and compares the class of the next started screen with the expected one. A null
     * intent gives a null class name, so the assertion fails with the row as its message instead
     * of throwing.
     */
    private static void assertOpens(PageActivity page, String row, Class<?> screen) {
        tapDrawer(page, row);
        Intent started = nextStarted();
        assertEquals(row, screen.getName(), started == null ? null : started.getComponent().getClassName());
    }

    @Test
    public void everyRowShowsForALoggedInUserAndDoesItsJob() {
        // The configuration and login are set before startApp. The user's one favourite and one
        // follow are what put Favorites and Following in the expected list.
        PageScreen.content(backend, "configuration").addProperty("needsProfile", true);
        PageScreen.logIn(backend, "{\"nickName\":\"sam\",\"favorites\":[\"event_201\"],\"follows\":[\"page_102\"]}");
        final PageActivity page = (PageActivity) AppRun.startApp();
        // The Following row and the nickname header appear only after their fetches finish, so the
        // list is read only once both show.
        AppRun.waitUntil("favourites, follows and profile fetched", () -> drawerTitles(page).contains("Following")
                && drawerTitles(page).contains("sam"));

        // When logged in, the nickname heads the list and Logout is present. Compare the
        // logged-out lists in the tests below, where a profile or login entry takes the header's
        // place.
        assertEquals(Arrays.asList("sam", "Home", "Favorites", "Following", "Profile", balanceLabel(page),
                "Language", "Locations", "Registration", "Contact us", "Notifications", "App lock", "Logout",
                "Version 8.113"), drawerTitles(page));

        assertOpens(page, "Profile", ProfileActivity.class);
        assertOpens(page, balanceLabel(page), BalanceActivity.class);
        assertOpens(page, "Notifications", NotificationsActivity.class);
        assertOpens(page, "App lock", AppLockActivity.class);
        // Contact us opens a setting tile rather than a fixed screen, so it is checked through its
        // title and its form URL with the language query.
        tapDrawer(page, "Contact us");
        PageScreen.assertOpensSetting(nextStarted(), "Contact us", "/forms/contact?lang=en");

        // Opening the Sports square moves the current page to index 1, which gives the Home row
        // something to undo: Home brings it back to 0.
        PageScreen.tapSquare(page.getCurrentPageFragment().getView(), "Sports");
        assertEquals(1, page.getCurrent());
        tapDrawer(page, "Home");
        assertEquals(0, page.getCurrent());

        // Logout clears the stored login flag, the login id, the favourites and the follows. It
        // then restarts at the splash and finishes this screen.
        tapDrawer(page, "Logout");
        IliPreferencesManager prefs = IliApplication.getInstance().getPreferencesManager();
        assertFalse(prefs.getLoggedIn());
        assertNull(prefs.getLoginId());
        assertTrue(prefs.getFavorites().isEmpty() && prefs.getFollowing().isEmpty());
        Intent restart = nextStarted();
        assertEquals(JarasSplashActivity.class.getName(), restart.getComponent().getClassName());
        // The flag is tested as one bit because the intent may carry other flags too. CLEAR_TASK
        // means no earlier screen stays behind the splash.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(page.isFinishing());
    }

    @Test
    public void rowsFollowLoginProfileLanguagesLocationsAndSettings() {
        JsonObject configuration = PageScreen.content(backend, "configuration");
        configuration.addProperty("needsProfile", true);
        configuration.addProperty("pinApp", true);
        configuration.getAsJsonArray("locations").remove(1);
        JsonObject settings = PageScreen.content(backend, "settings");
        JsonArray oneLanguage = new JsonArray();
        oneLanguage.add("en");
        settings.add("languages", oneLanguage);
        // With push notifications off, the Notifications row is left out of the expected list.
        settings.addProperty("pushNotifications", false);
        settings.getAsJsonArray("xSettings").get(1).getAsJsonObject().addProperty("navBarButton", true);

        // Logged out in a PIN app without authentication: a profile row, no favourites or credits, no
        // location choice with one location, no toolbar-only setting, logout for the PIN. This app's
        // language row shows whatever the number of languages.
        PageActivity page = (PageActivity) AppRun.startApp();
        // A logged-out start has no profile fetch to wait for, so a short settle lets start-up
        // work finish before the titles are read.
        AppRun.settle(200);
        // Profile appears twice: once as the header, in place of a nickname, and once as the row
        // itself.
        assertEquals(Arrays.asList("Profile", "Home", "Profile", "Language", "Registration", "App lock", "Logout",
                "Version 8.113"), drawerTitles(page));
    }

    @Test
    public void aSessionThatEndsTurnsTheProfileRowsIntoLoginOnTheNextResume() {
        JsonObject configuration = PageScreen.content(backend, "configuration");
        configuration.addProperty("needsProfile", true);
        configuration.addProperty("hasAuthentication", true);
        PageScreen.logIn(backend, "{\"nickName\":\"sam\",\"favorites\":[],\"follows\":[]}");
        PageActivity page = (PageActivity) AppRun.startApp();
        AppRun.waitUntil("profile fetched", () -> drawerTitles(page).contains("sam"));
        // Nothing stored, nothing listed: no favourites or following rows.
        assertEquals(Arrays.asList("sam", "Home", "Profile", balanceLabel(page), "Language", "Locations",
                "Registration", "Contact us", "Notifications", "App lock", "Logout", "Version 8.113"),
                drawerTitles(page));

        // Only the stored flag changes here, with no logout call, as when a session ends outside
        // the screen. The pause and resume are what make the screen build its rows again.
        IliApplication.getInstance().getPreferencesManager().setLoggedIn(false);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);
        // After the resume both profile entries read Login or sign up, and the balance and Logout
        // rows are gone.
        assertEquals(Arrays.asList("Login or sign up", "Home", "Login or sign up", "Language", "Locations",
                "Registration", "Contact us", "Notifications", "App lock", "Version 8.113"), drawerTitles(page));
        assertOpens(page, "Login or sign up", AuthenticationActivity.class);
    }
}
