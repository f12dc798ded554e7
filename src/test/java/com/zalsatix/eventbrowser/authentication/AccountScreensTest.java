/*
 * Drives the account screens reached from the page screen's drawer, and the gates that send a user
 * to them. Each test starts a local backend whose configuration requires authentication and a
 * profile, and creates one account with an email, password and first name. Tests open screens
 * through tapDrawer, waiting with AppRun and the next helper from AuthFlowTest. They check the
 * dialogs, the toasts, the account JSON held by the backend, and the profile cached in the app's
 * tree. The app-lock test turns authentication off and walks through setting a PIN, entering it
 * and launching the page screen directly.
 */
package com.zalsatix.eventbrowser.authentication;

import static com.zalsatix.eventbrowser.authentication.AuthFlowTest.account;
import static com.zalsatix.eventbrowser.authentication.AuthFlowTest.logIn;
import static com.zalsatix.eventbrowser.authentication.AuthFlowTest.next;
import static com.zalsatix.eventbrowser.authentication.AuthFlowTest.startApp;
import static com.zalsatix.eventbrowser.authentication.AuthFlowTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalsatix.AppRun;
import com.zalsatix.JarasPageActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.utils.UserDataRequired;
import com.zalsatix.eventbrowser.balance.BalanceActivity;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.profile.ProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.ContentRoutes;

/**
 * The screens of a user's account from the drawer: the profile, the login and nickname gates, and
 * the app lock.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private BackendServer backend;
    private JsonObject configuration;
    private JsonObject account;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.startBackend();
        // This is the live configuration object the backend serves. Edits must happen before
        // startApp or logIn to take effect, which is why the app-lock test changes
        // hasAuthentication before it starts the app.
        configuration = ContentRoutes.of(backend).content().getAsJsonObject("configuration");
        configuration.addProperty("hasAuthentication", true);
        configuration.addProperty("needsProfile", true);
        account = account(backend, "u-3", "nour@example.com", "pw");
        account.addProperty("firstName", "Nour");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Opens the drawer and taps the row with the title.
     */
    private static void tapDrawer(Activity page, int title) {
        // The toolbar icon is tapped first so the drawer is open before a row is clicked.
        page.findViewById(R.id.toolbar_icon_image_view).performClick();
        ListView list = (ListView) page.findViewById(R.id.left_drawer);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are built through the adapter without being attached to the list. Rows with no
            // title view, such as headers, are skipped.
            TextView text = (TextView) rows.getView(i, null, list).findViewById(R.id.title);
            if (text != null && page.getString(title).equals(text.getText().toString())) {
                // A null view is passed, so only the position reaches the item click listener.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer row " + page.getString(title));
    }

    private static ProfileActivity shownProfile(Activity from) {
        ProfileActivity profile = next(from);
        // The save button is used as the sign that loading has finished: it must be enabled before
        // the form is read.
        AppRun.waitUntil("profile", () -> profile.findViewById(R.id.profile_save).isEnabled());
        return profile;
    }

    private static ListView listIn(View view) {
        // Children are searched depth-first before the view itself, so the first ListView found
        // inside a container is returned. A view with no ListView anywhere gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return view instanceof ListView ? (ListView) view : null;
    }

    @Test
    public void profileScreenShowsEditsAndSavesTheProfile() {
        PageActivity page = logIn(account);
        tapDrawer(page, R.string.sidebar_profile);
        ProfileActivity profile = shownProfile(page);
        View form = profile.findViewById(R.id.profile_fields_layout);
        // Form fields are found by tag. The field tagged "13" holds the first name set in setUp
        // and the one tagged "11" holds the email, while no field is tagged "12".
        assertEquals("Nour", ((EditText) form.findViewWithTag("13")).getText().toString());
        assertEquals("nour@example.com", ((EditText) form.findViewWithTag("11")).getText().toString());
        assertNull(form.findViewWithTag("12"));

        profile.findViewById(R.id.profile_picture).performClick();
        AppRun.waitUntil("the picture menu", () -> shadowOf(profile.getApplication()).getLatestPopupWindow() != null);
        ListAdapter menu = listIn(shadowOf(profile.getApplication()).getLatestPopupWindow().getContentView()).getAdapter();
        assertEquals(2, menu.getCount());
        assertEquals(profile.getString(R.string.takePhoto), menu.getItem(0).toString());

        type(form, "14", "Haddad");
        profile.findViewById(R.id.profile_save).performClick();
        // A progress dialog must be showing while the save runs and must be dismissed by the time
        // the profile-saved toast appears.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        AppRun.waitUntil("saved", () -> profile.getString(R.string.profileSaved).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The saved last name reaches the backend's account JSON first. The cached profile is
        // updated later, so the test waits for it.
        assertEquals("Haddad", account.get("lastName").getAsString());
        AppRun.waitUntil("cached", () -> "Haddad".equals(IliApplication.getInstance().getCacheTree().getProfile().getLastName()));
    }

    @Test
    public void loginAndNicknameGatesLeadToTheirScreens() {
        // Opening the balance screen without logging in brings up the login-needed dialog. Its
        // positive button finishes the screen and starts the authentication activity.
        Activity balance = AppRun.launch(new Intent(startApp(), BalanceActivity.class));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(balance.getString(R.string.needLogin), shadowOf(login).getMessage().toString());
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("the login screen asked for", balance::isFinishing);
        assertTrue(next(balance) instanceof AuthenticationActivity);
        assertTrue(balance.isFinishing());

        PageActivity page = logIn(account);
        UserDataRequired gate = IliApplication.getInstance().getDispatcher().getProrofileDataRequired();
        // The gate returns false while no nickname is set, and it shows the nickname dialog that
        // is checked below.
        assertFalse(gate.nicknameRequired(page, false));
        AlertDialog nickname = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.needNickname), shadowOf(nickname).getMessage().toString());
        nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ProfileActivity profile = shownProfile(page);
        type(profile.findViewById(R.id.profile_fields_layout), "15", "nouri");
        profile.findViewById(R.id.profile_save).performClick();
        AppRun.waitUntil("cached", () -> "nouri".equals(IliApplication.getInstance().getCacheTree().getProfile().getNickname()));
        assertEquals("nouri", account.get("nickName").getAsString());
        // Once the nickname is saved, the same call returns true.
        assertTrue(gate.nicknameRequired(page, false));
    }

    /**
     * The message text is returned right after submit, so callers can assert on the error it
     * shows.
     */
    private static String enterPin(Activity lock, String pin) {
        ((EditText) lock.findViewById(R.id.app_lock_pin)).setText(pin);
        lock.findViewById(R.id.app_lock_submit).performClick();
        return ((TextView) lock.findViewById(R.id.app_lock_message)).getText().toString();
    }

    @Test
    public void drawerSetsThePinThenTheAppAsksForItAtEachStart() {
        configuration.addProperty("hasAuthentication", false);
        PageActivity page = (PageActivity) startApp();
        tapDrawer(page, R.string.sidebar_app_lock);
        Activity setPin = next(page);
        // A two-digit PIN is rejected as too short. "4321" is accepted, which finishes the screen
        // and stores the lock flag.
        assertEquals(setPin.getString(R.string.appLockPinTooShort), enterPin(setPin, "12"));
        enterPin(setPin, "4321");
        assertTrue(setPin.isFinishing() && IliApplication.getInstance().getPreferencesManager().getIsAppLocked());

        Activity lock = startApp();
        // With the lock set, the next start opens the lock screen. A wrong PIN shows an error and
        // keeps the screen open, and the right PIN leads, after two started screens, to the page
        // screen.
        assertTrue(lock instanceof AppLockActivity);
        assertEquals(lock.getString(R.string.appLockWrongPin), enterPin(lock, "1111"));
        assertFalse(lock.isFinishing());
        enterPin(lock, "4321");
        assertTrue(next(next(lock)) instanceof PageActivity);

        Intent plain = new Intent(page, JarasPageActivity.class);
        // Started without the extra, or with unlockSuccess false, the page screen finishes during
        // create and starts the lock screen. Only unlockSuccess true lets it stay open.
        for (Intent start : new Intent[]{plain, new Intent(plain).putExtra("unlockSuccess", false)}) {
            Activity locked = Robolectric.buildActivity(JarasPageActivity.class, start).create().get();
            assertTrue(locked.isFinishing());
            assertTrue(next(locked) instanceof AppLockActivity);
        }
        assertFalse(AppRun.launch(new Intent(plain).putExtra("unlockSuccess", true)).isFinishing());
    }
}
