/*
 * Tests, under Robolectric against a fresh backend, how choosing a language or a location in the
 * drawer restarts the app through the splash screen. The tests also cover how the page screen
 * opens registration forms one at a time for a result, and how settings appear as toolbar
 * shortcuts. Both switches are checked with restart, which asserts that the old screen is
 * finishing and the splash was started with CLEAR_TASK. restart then launches that splash intent
 * and returns the page screen that follows it. The form tests walk the started-for-result intents
 * with nextForm and pass each form's result back to the page screen by hand.
 */
package com.zalsatix.eventbrowser.page;

import static com.zalsatix.eventbrowser.page.PageScreen.nextStarted;
import static com.zalsatix.eventbrowser.page.PageScreen.tapDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonArray;
import com.zalsatix.AppRun;
import com.zalsatix.JarasSplashActivity;
import com.zalsatix.UserRun;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tiledetail.TileActivity;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.model.Tile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;
import backend.ContentRoutes;

/**
 * Switching the language and the location from the drawer, the registration forms the page screen
 * asks for, and the settings' toolbar shortcuts.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchesAndFormsTest {

    private BackendServer backend;
    /**
     * The default locale is saved before each test and put back in tearDown. That way a test that
     * changes the JVM default cannot affect later tests.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        backend = AppRun.startBackend();
        // The user lets the app know where the phone is.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        backend.stop();
        Locale.setDefault(locale);
    }

    /**
     * The tab strip's first child holds one view per tab, and each tab's title is the text view
     * with id tab_view_text_view inside it.
     */
    private static List<String> tabTitles(Activity page) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) page.findViewById(R.id.sliding_tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i).findViewById(R.id.tab_view_text_view)).getText().toString());
        }
        return titles;
    }

    /**
     * Starts the screen the app restarted at (the splash) and returns the page screen it leads to.
     */
    private static PageActivity restart(Activity page) {
        assertTrue(page.isFinishing());
        Intent splash = nextStarted();
        assertEquals(JarasSplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The splash is launched from the exact intent the app started. AppRun.next gives the
        // screen it moves on to, and the cast requires that screen to be a page screen.
        return (PageActivity) AppRun.next(AppRun.launch(splash));
    }

    @Test
    public void choosingArabicRestartsTheAppRightToLeftInArabic() {
        PageActivity page = (PageActivity) AppRun.startApp();
        View row = tapDrawer(page, "Language");
        LinearLayout languages = (LinearLayout) row.findViewById(R.id.inner_list_view);
        // Two languages are served by default with English first, so the Arabic row is child 1.
        assertEquals(2, languages.getChildCount());
        assertEquals("English", ((TextView) languages.getChildAt(0).findViewById(R.id.title)).getText().toString());
        View arabic = languages.getChildAt(1);
        assertEquals("العربية", ((TextView) arabic.findViewById(R.id.title)).getText().toString());

        // The request count is taken before the click, so the test can prove the restart fetched
        // the configuration exactly once more.
        int configurations = ContentRoutes.of(backend).configRequests;
        arabic.performClick();
        assertEquals("ar", IliApplication.getInstance().getPreferencesManager().getLanguageCode());
        // The cached content tree is dropped on the switch, so the restarted app has to fetch
        // again rather than reuse the old tree.
        assertNull(IliApplication.getInstance().getCacheTree());
        PageActivity arabicPage = restart(page);
        assertEquals(configurations + 1, ContentRoutes.of(backend).configRequests);

        // The list of tabs is the failure message, so a failure shows which tabs did appear.
        assertTrue(tabTitles(arabicPage).toString(), tabTitles(arabicPage).containsAll(Arrays.asList("رياضة", "البرنامج")));
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabicPage.getResources().getConfiguration().getLayoutDirection());
        View drawer = arabicPage.findViewById(R.id.left_drawer);
        // In right-to-left layout the drawer is anchored to the right edge, and the toolbar icon
        // has to open it on that side.
        assertEquals(Gravity.RIGHT, ((DrawerLayout.LayoutParams) drawer.getLayoutParams()).gravity);
        arabicPage.findViewById(R.id.toolbar_icon_image_view).performClick();
        DrawerLayout drawerLayout = (DrawerLayout) arabicPage.findViewById(R.id.drawer_layout);
        // The drawer slides in frame by frame as the screen is drawn.
        AppRun.waitUntil("the drawer to open on the right", () -> {
            drawerLayout.computeScroll();
            return drawerLayout.isDrawerOpen(Gravity.RIGHT);
        });
        // Once open, the drawer's right edge meets the layout's right edge.
        assertEquals(drawerLayout.getWidth(), drawer.getRight());
    }

    @Test
    public void theLoggedInUsersProfileIsBackAfterALanguageSwitch() {
        UserRun.logIn(backend, "{\"nickName\":\"zaid77\"}");
        PageActivity page = (PageActivity) AppRun.startApp();
        LinearLayout languages = (LinearLayout) tapDrawer(page, "Language").findViewById(R.id.inner_list_view);
        languages.getChildAt(1).performClick();
        assertNull(IliApplication.getInstance().getCacheTree());
        restart(page);
        // The switch drops the tree that holds the profile, so after the restart the profile has
        // to be fetched again. The wait checks both that a profile exists and that its nickname is
        // the same user's.
        AppRun.waitUntil("the profile fetched again", () -> IliApplication.getInstance().getCacheTree().getProfile() != null
                && "zaid77".equals(IliApplication.getInstance().getCacheTree().getProfile().getNickname()));
    }

    @Test
    public void choosingALocationListsNearestFirstAndLoadsItsTree() {
        // A fix nearer Tripoli than Beirut makes Tripoli head the dialog's list, even though
        // Tripoli is not the current location.
        android.location.Location nearTripoli = new android.location.Location("test");
        nearTripoli.setLatitude(34.40);
        nearTripoli.setLongitude(35.82);
        // This is set on the shared FusedLocationApi, so the finally block clears it even when an
        // assertion fails.
        LocationServices.FusedLocationApi.setLastLocation(nearTripoli);
        try {
            PageActivity page = (PageActivity) AppRun.startApp();
            // At the default location there is no Tripoli tab. It appears only after Tripoli is
            // chosen and the app restarts.
            assertFalse(tabTitles(page).contains("Tripoli"));

            tapDrawer(page, "Locations");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(Arrays.asList("Tripoli", "Beirut"), items(dialog));
            // Item 0 is Tripoli, whose id is loc2. Choosing it stores that id and restarts the
            // app.
            shadowOf(dialog).clickOnItem(0);

            assertEquals("loc2", IliApplication.getInstance().getPreferencesManager().getLocationId());
            PageActivity tripoli = restart(page);
            assertTrue(tabTitles(tripoli).contains("Tripoli"));
        } finally {
            LocationServices.FusedLocationApi.setLastLocation(null);
        }
    }

    /**
     * Copies the dialog's items to strings, so they compare equal to a plain list.
     */
    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    @Test
    public void registrationFormsOpenInTurnAndAnUnsubmittedOneIsAskedForAgain() {
        // Both settings are marked showOnReg, so the page screen asks for them as registration
        // forms, one at a time, from start-up.
        JsonArray settings = PageScreen.content(backend, "settings").getAsJsonArray("xSettings");
        settings.get(0).getAsJsonObject().addProperty("showOnReg", true);
        settings.get(1).getAsJsonObject().addProperty("showOnReg", true);
        PageActivity page = (PageActivity) AppRun.startApp();

        // The first form is setting 0. It is submitted through the bridge its page would call, and
        // its result is handed back to the page screen with receiveResult.
        ShadowActivity.IntentForResult first = nextForm(page);
        assertForm(first, 0, "/forms/registration/true?lang=en");
        TileActivity form = (TileActivity) AppRun.launch(first.intent);
        TileFragment content = (TileFragment) form.getSupportFragmentManager().findFragmentByTag("TILE");
        // The tile registered this object on its WebView under the name IliTile. Calling it here
        // acts as the form page would.
        TileFragment.PageBridge bridge = (TileFragment.PageBridge) shadowOf(
                (android.webkit.WebView) content.getView().findViewById(R.id.tile_web_view)).getJavascriptInterface("IliTile");
        bridge.formSubmitted();
        // Idling runs the posted work, so the form has finished by the time it is checked.
        PageScreen.idle();
        assertTrue(form.isFinishing());
        shadowOf(page).receiveResult(first.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        ShadowActivity.IntentForResult second = nextForm(page);
        assertForm(second, 1, "/forms/contact/true?lang=en");
        TileActivity secondForm = (TileActivity) AppRun.launch(second.intent);
        // Backing out of the second form gives no submitted result, so the page screen has to ask
        // again.
        secondForm.onBackPressed();
        shadowOf(page).receiveResult(second.intent, shadowOf(secondForm).getResultCode(), shadowOf(secondForm).getResultIntent());

        AlertDialog needed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(needed.isShowing());
        assertEquals(page.getString(R.string.needFormSubmit), shadowOf(needed).getMessage().toString());
        // The dialog cannot be cancelled, and no form opens until its button is pressed. Pressing
        // the button starts again from form 0, not from the unsubmitted form 1.
        assertFalse(shadowOf(needed).isCancelable());
        assertNull(nextForm(page));
        needed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PageScreen.idle();
        assertForm(nextForm(page), 0, "/forms/registration/true?lang=en");
    }

    /**
     * The next screen the page screen started for a registration form's result, or null.
     */
    private static ShadowActivity.IntentForResult nextForm(Activity page) {
        // Drains the for-result starts until one has request code 99 or none remain, so other
        // screens started on the way are skipped. An empty queue gives null.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(page).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != 99);
        return started;
    }

    /**
     * Checks that a form opened as a setting tile with the given index. It also checks that its
     * node's tile links to a URL ending in the expected path and language query, with the link as
     * the failure message.
     */
    private static void assertForm(ShadowActivity.IntentForResult started, int index, String url) {
        assertNotNull(started);
        assertEquals(99, started.requestCode);
        assertEquals(TileActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("settingTile", false));
        assertEquals(index, started.intent.getIntExtra("settingIndex", -1));
        Tile tile = (Tile) ((Node) started.intent.getSerializableExtra("node")).getModel();
        assertTrue(tile.getLinkTo(), tile.getLinkTo().endsWith(url));
    }

    @Test
    public void toolbarShowsTheSettingsNotHiddenFromItAndOpensThem() {
        PageActivity page = (PageActivity) AppRun.startApp();
        // One shortcut, tagged with its setting's node id, for the setting not hidden from the toolbar.
        View contact = ((ViewGroup) page.findViewById(R.id.my_toolbar)).findViewWithTag("tileSettingsContact us");
        assertEquals("Contact us", contact.getContentDescription());
        // Registration has no toolbar shortcut, so a lookup by its tag finds nothing.
        assertNull(page.findViewById(R.id.my_toolbar).findViewWithTag("tileSettingsRegistration"));
        contact.performClick();
        PageScreen.assertOpensSetting(nextStarted(), "Contact us", "/forms/contact?lang=en");
    }
}
