/*
 * Drives the app's authentication screen end to end under Robolectric, against a local test
 * backend started fresh for each test. It checks the server-described login and sign-up forms,
 * login refusal and success, sign-up validation, the forgotten-password dialog, the three social
 * sign-ins, and how a form of fields becomes the map it sends. The public static helpers chain
 * together: startApp launches the splash screen and next follows started intents to the following
 * screen. openAuthentication then waits for the login fragment, and logIn types credentials and
 * follows two more screens. Every test depends on setUp turning on the configuration's
 * authentication flag before any screen starts.
 */
package com.zalsatix.eventbrowser.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalsatix.AppRun;
import com.zalsatix.JarasSplashActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.utils.UserFormSubmitHelper;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.inflaters.FieldInflater;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.view.CompoundPhoneNumberLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import backend.AuthRoutes;
import backend.BackendServer;
import backend.ContentRoutes;

/**
 * The authentication screen from the app's start when the app needs a login: the server's login
 * and sign-up pages, logging in, signing up, the forgotten password, the social sign-ins, and what
 * a form sends. Its static helpers drive the app for the other authentication tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {

    /**
     * Started anew in setUp and stopped in tearDown; tests seed accounts into its accounts map and
     * read them back to check what the app created or changed.
     */
    private BackendServer backend;
    /**
     * The application's preferences, read after each flow to check the logged-in flag and the
     * stored login id.
     */
    private IliPreferencesManager prefs;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.startBackend();
        // The flag goes into the served configuration before any activity starts;
        // openAuthentication's cast relies on the splash then leading to the authentication
        // screen.
        ContentRoutes.of(backend).content().getAsJsonObject("configuration").addProperty("hasAuthentication", true);
        prefs = IliApplication.getInstance().getPreferencesManager();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Starts the launcher activity and returns the screen it leads to.
     */
    public static Activity startApp() {
        // setup() runs the splash through create, start and resume, so it has usually asked for
        // its next screen by the time next starts polling.
        return next(Robolectric.buildActivity(JarasSplashActivity.class).setup().get());
    }

    /**
     * The next screen of this app started after from; other apps' screens (the permission dialog)
     * are passed over.
     */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A next(Activity from) {
        // A one-element array, because the lambda may only capture effectively final locals; it
        // holds the last intent drained from the queue.
        final Intent[] started = new Intent[1];
        AppRun.waitUntil("a screen after " + from.getClass().getSimpleName(), () -> {
            // Drains the started-intent queue in order. An intent with no component is implicit,
            // like the permission dialog, and is skipped while the loop moves on. If the queue
            // empties with no explicit intent, returning false makes waitUntil poll again.
            for (Intent i; (i = shadowOf(from.getApplication()).getNextStartedActivity()) != null; ) {
                started[0] = i;
                if (i.getComponent() != null) {
                    return true;
                }
            }
            return false;
        });
        // The unchecked cast lets callers assign the result to the screen type they expect; a
        // wrong expectation fails at that assignment with a ClassCastException.
        return (A) AppRun.launch(started[0]);
    }

    /**
     * Starts the app, which opens the authentication screen, and waits for the login form.
     */
    public static AuthenticationActivity openAuthentication() {
        // The cast holds only because setUp enabled authentication; with the flag off, startApp
        // would return another screen and this line would throw.
        AuthenticationActivity auth = (AuthenticationActivity) startApp();
        // The login fragment is polled for rather than read at once, since it need not be in the
        // container when the activity comes up.
        AppRun.waitUntil("login form", () -> shown(auth) instanceof LoginFragment);
        return auth;
    }

    /**
     * Returns whatever fragment fills the auth container at the moment, or null while none has
     * been added.
     */
    public static Object shown(AuthenticationActivity auth) {
        return auth.getSupportFragmentManager().findFragmentById(R.id.auth_fragment_container);
    }

    public static void showSignUp(AuthenticationActivity auth) {
        // Clicks the tab only once it is visible, then waits for the sign-up fragment and for its
        // form to hold the field tagged 11, the email field tests type into first.
        AppRun.waitUntil("sign-up tab", () -> auth.findViewById(R.id.auth_signup_tab).getVisibility() == View.VISIBLE);
        auth.findViewById(R.id.auth_signup_tab).performClick();
        AppRun.waitUntil("sign-up form", () -> shown(auth) instanceof SignUpFragment
                && auth.findViewById(R.id.main_body_signUp_page) != null
                && auth.findViewById(R.id.main_body_signUp_page).findViewWithTag("11") != null);
    }

    /**
     * Fields are looked up by tag, the server field id as a string; a missing tag fails with a
     * NullPointerException and a non-EditText with a ClassCastException.
     */
    public static void type(View form, String tag, String value) {
        ((EditText) form.findViewWithTag(tag)).setText(value);
    }

    /**
     * Seeds an account under id and returns the same object, so tests can add properties such as a
     * phone and later see changes the backend makes to it.
     */
    public static JsonObject account(BackendServer backend, String id, String email, String password) {
        JsonObject account = new JsonObject();
        account.addProperty("id", id);
        account.addProperty("email", email);
        account.addProperty("password", password);
        backend.accounts.put(id, account);
        return account;
    }

    /**
     * Logs in on the authentication screen and returns the page screen the app restarts at.
     */
    public static PageActivity logIn(JsonObject account) {
        AuthenticationActivity auth = openAuthentication();
        // Tags 1 and 2 are the email and password fields of the server login form.
        View form = auth.findViewById(R.id.loginPageFieldsLayout);
        type(form, "1", account.get("email").getAsString());
        type(form, "2", account.get("password").getAsString());
        auth.findViewById(R.id.login_button).performClick();
        // The first next reaches the splash screen the app restarts at after login, the second the
        // page screen it then opens.
        return next(next(auth));
    }

    @Test
    public void authenticationScreenShowsTheServerPagesAndSwitches() {
        AuthenticationActivity auth = openAuthentication();
        ViewGroup form = (ViewGroup) auth.findViewById(R.id.loginPageFieldsLayout);
        // Exactly two children, the email field tagged 1 and the password field tagged 2 that
        // logIn relies on.
        assertEquals(2, form.getChildCount());
        assertEquals("Email", ((EditText) form.findViewWithTag("1")).getHint().toString());
        assertEquals("Log in", ((TextView) auth.findViewById(R.id.login_button)).getText().toString());
        // The forgotten-password link, the separator and the three social icons must all be
        // visible on the login form.
        for (int shown : new int[]{R.id.forgot_password_login, R.id.login_separationLayout, R.id.login_facebook,
                R.id.twitter, R.id.google_plus}) {
            assertEquals(View.VISIBLE, auth.findViewById(shown).getVisibility());
        }
        showSignUp(auth);
        assertTrue(shown(auth) instanceof SignUpFragment);
        ViewGroup signUp = (ViewGroup) auth.findViewById(R.id.main_body_signUp_page);
        // The confirm field is inflated beside the password field with the _confirm tag suffix and
        // the original's hint.
        assertEquals("Password", ((EditText) signUp.findViewWithTag("12_confirm")).getHint().toString());
        // Tag 16 is the phone field, inflated as the compound country-code and number layout.
        assertTrue(signUp.findViewWithTag("16") instanceof CompoundPhoneNumberLayout);
        auth.findViewById(R.id.auth_login_tab).performClick();
        // Going back to the login tab puts a login fragment in the container again.
        AppRun.waitUntil("login form again", () -> shown(auth) instanceof LoginFragment);
    }

    @Test
    public void loginWithTheServerFormLogsInAndRestartsAtThePageScreen() {
        account(backend, "u-1", "maya@example.com", "secret1");
        AuthenticationActivity auth = openAuthentication();
        View form = auth.findViewById(R.id.loginPageFieldsLayout);
        type(form, "1", "maya@example.com");
        type(form, "2", "wrong");
        auth.findViewById(R.id.login_button).performClick();
        AppRun.waitUntil("refusal", () -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password must leave the user logged out and the button enabled, so the same form
        // can be retried below.
        assertFalse(prefs.getLoggedIn());
        assertTrue(auth.findViewById(R.id.login_button).isEnabled());

        type(form, "2", "secret1");
        auth.findViewById(R.id.login_button).performClick();
        // The login id must be stored, passed to the attribution library as its customer user id,
        // and the profile email cached, all by the time the splash screen is reached.
        Activity splash = next(auth);
        assertEquals("u-1", prefs.getLoggedIn() ? prefs.getLoginId() : null);
        assertEquals("u-1", AppsFlyerLib.getInstance().getCustomerUserId());
        assertEquals("maya@example.com", IliApplication.getInstance().getCacheTree().getProfile().getEmail());
        assertTrue(next(splash) instanceof PageActivity);
    }

    @Test
    public void signUpRefusesAMismatchAndATakenEmailThenCreatesTheAccount() {
        account(backend, "u-1", "taken@example.com", "x");
        AuthenticationActivity auth = openAuthentication();
        showSignUp(auth);
        View form = auth.findViewById(R.id.main_body_signUp_page);
        type(form, "11", "taken@example.com");
        type(form, "12", "pass1234");
        type(form, "12_confirm", "pass9999");
        type(form, "13", "Rami");
        auth.findViewById(R.id.submit_signUp).performClick();
        // The mismatch is caught on the device: the toast is checked right after the click with no
        // wait, and the title Password fills the message.
        assertEquals(auth.getString(R.string.notMatchOriginalField, "Password"), ShadowToast.getTextOfLatestToast());

        type(form, "12_confirm", "pass1234");
        auth.findViewById(R.id.submit_signUp).performClick();
        AppRun.waitUntil("refusal", () -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));
        // The backend refused the taken email, so only the seeded account exists.
        assertEquals(1, backend.accounts.size());

        type(form, "11", "rami@example.com");
        auth.findViewById(R.id.submit_signUp).performClick();
        Activity splash = next(auth);
        // The created account is found by the login id the app stored after sign-up.
        JsonObject created = backend.accounts.get(prefs.getLoginId());
        assertEquals("Rami", created.get("firstName").getAsString());
        // The backend keeps a hashed password with the sha256: prefix, not the typed text.
        assertTrue(created.get("password").getAsString().startsWith("sha256:"));
        assertTrue(prefs.getLoggedIn());
        assertTrue(next(splash) instanceof PageActivity);
    }

    @Test
    public void forgotPasswordAsksTheBackendToSendAReset() {
        account(backend, "u-1", "maya@example.com", "secret1");
        AuthenticationActivity auth = openAuthentication();
        // Each row pairs an email with the toast expected: an unknown email is refused, a known
        // one gets the sent message.
        String[][] tries = {{"nobody@example.com", "No account uses this email"},
                {"maya@example.com", auth.getString(R.string.forgotPasswordSent)}};
        for (String[] attempt : tries) {
            // The previous round's dialog is remembered so the wait accepts only a newly opened
            // one.
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            auth.findViewById(R.id.forgot_password_login).performClick();
            AppRun.waitUntil("the reset dialog", () -> ShadowDialog.getLatestDialog() != before
                    && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) shadowOf(dialog).getView()).setText(attempt[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.waitUntil("answer", () -> attempt[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // Only the known account received a message, and it carries a reset path.
        assertTrue(AuthRoutes.of(backend).lastMessageTo("maya@example.com").contains("/reset/"));
        assertNull(AuthRoutes.of(backend).lastMessageTo("nobody@example.com"));
    }

    @Test
    public void facebookGoogleAndTwitterSignInsLogIn() {
        int[] icons = {R.id.login_facebook, R.id.google_plus, R.id.twitter};
        // The social key the backend should record for the icon at the same index.
        String[] keys = {"facebook:10000000000001", "googleplus:100000000000000000001", "twitter:20000000000001"};
        for (int i = 0; i < icons.length; i++) {
            // Clearing the flag sends the next startApp back to the authentication screen instead
            // of past it.
            prefs.setLoggedIn(false);
            AuthenticationActivity auth = openAuthentication();
            auth.findViewById(icons[i]).performClick();
            // Only the Google icon starts a sign-in activity for result, answered here with
            // RESULT_OK; the other two icons continue without a result to answer.
            if (icons[i] == R.id.google_plus) {
                ShadowActivity.IntentForResult signIn = shadowOf(auth).getNextStartedActivityForResult();
                assertEquals(LoginFragment.GP_SIGN_IN, signIn.requestCode);
                shadowOf(auth).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
            }
            assertTrue(next(next(auth)) instanceof PageActivity);
            JsonObject account = backend.accounts.get(prefs.getLoginId());
            assertEquals(keys[i], account.get("social").getAsString());
            assertEquals("Stand", account.get("firstName").getAsString());
        }
        // Three different social keys yield three separate accounts.
        assertEquals(3, backend.accounts.size());
    }

    @Test
    public void formSendsEachInputByItsKindAndRefusesBadOnes() {
        // A bare activity is enough to inflate fields and build the send map, with no
        // authentication screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Six fields of different kinds: text, number, password, check and two selects, the second
        // with a single value that is left unselected.
        Field[] fields = new Gson().fromJson("[{id:1,type:'text',role:'first name'},{id:2,type:'number',role:"
                + "'age',title:'Age'},{id:3,type:'password',role:'login password',title:'Pin'},{id:4,type:'check',"
                + "role:'terms'},{id:5,type:'select',role:'gender',values:[{id:7},{id:8}]},{id:6,type:'select',"
                + "role:'country',values:[{id:9}]}]", Field[].class);
        LinearLayout form = new LinearLayout(activity);
        for (View view : new FieldInflater(activity, null, false, true).inflateAll(fields, form)) {
            form.addView(view);
        }
        // An untagged EditText with no entry in byId; the expected map shows it is ignored.
        form.addView(new EditText(activity));
        HashMap<String, Field> byId = new HashMap<>();
        for (Field field : fields) {
            // Keys are the id as a string, matching the view tags.
            byId.put(field.getId() + "", field);
        }
        type(form, "1", "Ali");
        type(form, "2", "42");
        ((CheckBox) form.findViewWithTag("4")).setChecked(true);
        ((Spinner) form.findViewWithTag("5")).setSelection(2);
        // Position 2 picked value id 8, the second value, so one spinner row comes before the
        // values. The number goes out as a double (42 becomes 42.0), the check as a boolean and
        // the untouched select as null; the empty password field 3 is absent. The typed text is
        // also stored on its Field.
        assertEquals("{1=Ali, 2=42.0, 4=true, 5=8, 6=null}",
                UserFormSubmitHelper.createSendMap(form, activity, byId).toString());
        assertEquals("Ali", fields[0].getUserInput());

        type(form, "3", "1234");
        type(form, "3_confirm", "1243");
        // A mismatched confirmation makes createSendMap return null and toast the field's title,
        // here Pin.
        assertNull(UserFormSubmitHelper.createSendMap(form, activity, byId));
        assertEquals(activity.getString(R.string.notMatchOriginalField, "Pin"), ShadowToast.getTextOfLatestToast());
        type(form, "3_confirm", "1234");
        assertEquals("1234", UserFormSubmitHelper.createSendMap(form, activity, byId).get("3"));
        // Non-numeric text in the number field also returns null, with the field title Age in the
        // toast.
        type(form, "2", "4x");
        assertNull(UserFormSubmitHelper.createSendMap(form, activity, byId));
        assertEquals(activity.getString(R.string.invalidNumberField, "Age"), ShadowToast.getTextOfLatestToast());
    }
}
