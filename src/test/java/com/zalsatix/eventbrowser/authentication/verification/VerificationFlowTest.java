/*
 * Drives the verification screen the app opens after sign-up, a profile save or an account
 * cancellation, under Robolectric against a fresh test backend whose outbox holds each SMS and
 * email the server sends. Codes and links are pulled out of that outbox by regex, then typed into
 * an SMS page's four code boxes or opened as a URL. Each typed code is followed by a carrier
 * dialog that must be confirmed. Pages are found by field id through the pager adapter rather than
 * by the fragment list's order. App start, login, form typing and screen-following come from
 * AuthFlowTest's helpers.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import static com.zalsatix.eventbrowser.authentication.AuthFlowTest.account;
import static com.zalsatix.eventbrowser.authentication.AuthFlowTest.logIn;
import static com.zalsatix.eventbrowser.authentication.AuthFlowTest.next;
import static com.zalsatix.eventbrowser.authentication.AuthFlowTest.openAuthentication;
import static com.zalsatix.eventbrowser.authentication.AuthFlowTest.showSignUp;
import static com.zalsatix.eventbrowser.authentication.AuthFlowTest.shown;
import static com.zalsatix.eventbrowser.authentication.AuthFlowTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.zalsatix.AlJarasTV.R;
import com.zalsatix.AppRun;
import com.zalsatix.JarasSMSVerificationFragment;
import com.zalsatix.JarasSplashActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.authentication.AuthenticationActivity;
import com.zalsatix.eventbrowser.authentication.LoginFragment;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.view.CompoundPhoneNumberLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.AuthRoutes;
import backend.BackendServer;
import backend.ContentRoutes;

/**
 * Verification as the server asks for it (sign-up, profile update, cancellation): the SMS page
 * with this app's carrier dialog, the email page and its link, and the phone-number field.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationFlowTest {

    /**
     * Started in setUp and stopped in tearDown; its accounts map is read to check what
     * verification created, changed or removed.
     */
    private BackendServer backend;
    /**
     * The backend's auth routes, whose outbox and lastMessageTo expose the messages sent to each
     * phone or email.
     */
    private AuthRoutes auth;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.startBackend();
        auth = AuthRoutes.of(backend);
        // Authentication must be on before the first activity starts, as openAuthentication and
        // logIn expect.
        ContentRoutes.of(backend).content().getAsJsonObject("configuration").addProperty("hasAuthentication", true);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Returns the first match of regex in the last message sent to the given address and fails the
     * test when nothing matches; \\d{4} pulls a four-digit code, http\\S+ the emailed link.
     */
    private String found(String regex, String to) {
        Matcher m = Pattern.compile(regex).matcher(auth.lastMessageTo(to));
        assertTrue(m.find());
        return m.group();
    }

    /**
     * Maps the pager position to its field id through the adapter, waits until more fragments
     * exist than the position, then returns the fragment whose field has that id, or throws an
     * AssertionError naming the position.
     */
    private static IliVerificationFragment page(IliVerificationActivity screen, int position) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.verification_view_pager);
        String id = ((FragmentVerificationAdapter) pager.getAdapter()).getFieldIdFromPosition(position);
        AppRun.waitUntil("page", () -> screen.getSupportFragmentManager().getFragments().size() > position);
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Every attached fragment is cast, so only verification pages may be in this manager.
            if (id.equals(((IliVerificationFragment) f).getField().getId() + "")) {
                return (IliVerificationFragment) f;
            }
        }
        throw new AssertionError("no page " + position);
    }

    /**
     * Puts one character of code in each of the first four boxes and submits; a code shorter than
     * four characters makes substring throw.
     */
    private static void typeCode(IliVerificationFragment page, String code) {
        ViewGroup boxes = (ViewGroup) page.getView().findViewById(R.id.linearLayout_codeEditTexts);
        for (int i = 0; i < 4; i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        page.getView().findViewById(R.id.submit_sms_validation).performClick();
    }

    /** Waits for a carrier dialog other than the previous one, checks its text and taps OK. */
    private static Dialog confirmCarrier(Dialog previous, int text) {
        // Passing the last dialog as previous keeps an old one still on record from being taken;
        // null accepts any dialog that has an OK button.
        AppRun.waitUntil("carrier dialog", () -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog text must equal the carrier string expected for the number before OK is
        // tapped.
        assertEquals(dialog.getContext().getString(text),
                ((TextView) dialog.findViewById(R.id.dialog_subscription_text)).getText().toString());
        dialog.findViewById(R.id.dialog_ok_button).performClick();
        return dialog;
    }

    private static EditText number(View phoneField) {
        // Takes a phone field, or any view containing one, and returns its number box.
        return (EditText) phoneField.findViewById(R.id.phone_number_edit_text);
    }

    @Test
    public void signUpWithAPhoneShowsTheCarrierDialogForATypedCodeAndTakesTheSmsCode() {
        AuthenticationActivity screen = openAuthentication();
        showSignUp(screen);
        View form = screen.findViewById(R.id.main_body_signUp_page);
        type(form, "11", "lina@example.com");
        type(form, "12", "pw123456");
        type(form, "12_confirm", "pw123456");
        // The number is typed in local form; the outbox address +9613123456 shows the field sends
        // it in international form with the default code.
        number(form.findViewWithTag("16")).setText("03 123 456");
        screen.findViewById(R.id.submit_signUp).performClick();

        IliVerificationActivity verification = next(screen);
        IliVerificationFragment sms = page(verification, 0);
        assertTrue(sms instanceof JarasSMSVerificationFragment);
        // Submits a code sure to be wrong: 1111 when the sent code is 0000, otherwise 0000.
        typeCode(sms, found("\\d{4}", "+9613123456").equals("0000") ? "1111" : "0000");
        // The carrier dialog appears for the wrong code too, before the refusal.
        confirmCarrier(null, R.string.subscriptionAlfa);
        TextView message = (TextView) sms.getView().findViewById(R.id.message_box);
        AppRun.waitUntil("refusal", () -> "Wrong verification code".equals(message.getText().toString()));
        // A refused code clears the boxes.
        assertEquals("", ((EditText) ((ViewGroup) sms.getView().findViewById(R.id.linearLayout_codeEditTexts))
                .getChildAt(0)).getText().toString());
        // No account exists until a code is accepted.
        assertTrue(backend.accounts.isEmpty());

        // A code read from the SMS is sent straight away.
        assertTrue(SmsRetriever.deliverMessage(auth.lastMessageTo("+9613123456")));
        // The two screens are the splash the app restarts at, then the page screen.
        assertTrue(next(next(verification)) instanceof PageActivity);
        assertEquals("+9613123456", backend.accounts.values().iterator().next().get("cellPhone").getAsString());
    }

    /**
     * Logs in an account with a phone, opens its profile, types a new email and phone and saves.
     */
    private Activity saveNewEmailAndPhone(JsonObject account) {
        // The phone goes on the seeded account before login so the profile form loads it.
        account.addProperty("cellPhone", "+9613123456");
        // The profile screen class comes from the dispatcher and is started from the page screen
        // that logIn returns.
        Activity profile = AppRun.launch(new Intent(logIn(account),
                IliApplication.getInstance().getDispatcher().getProfileActivityClass()));
        View form = profile.findViewById(R.id.profile_fields_layout);
        // Waits until the form shows the stored number's local part, 3123456, so the loaded values
        // are not typed over before they arrive.
        AppRun.waitUntil("profile", () -> form.findViewWithTag("16") != null
                && "3123456".equals(number(form.findViewWithTag("16")).getText().toString()));
        type(form, "11", "new@example.com");
        // Becomes +96171123456, the address the tests read the new phone's code from.
        number(form.findViewWithTag("16")).setText("71 123 456");
        profile.findViewById(R.id.profile_save).performClick();
        return profile;
    }

    @Test
    public void profileChangesAreVerifiedInOrderAndTheEmailLinkReturnsToTheApp() throws Exception {
        JsonObject account = account(backend, "u-7", "old@example.com", "pw");
        Activity profile = saveNewEmailAndPhone(account);

        IliVerificationActivity verification = next(profile);
        ViewPager pager = (ViewPager) verification.findViewById(R.id.verification_view_pager);
        // The email page is at position 0, ahead of the phone page.
        IliVerificationFragment email = page(verification, 0);
        assertTrue(email instanceof EmailVerificationFragment);
        TextView report = (TextView) email.getView().findViewById(R.id.email_report_message);
        // With more than a second gone and nothing pressed, the report must still be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AppRun.settle(300);
        assertEquals("", report.getText().toString());
        email.getView().findViewById(R.id.email_verified_button).performClick();
        // Pressing the verified button before the link is opened reports that it is not done yet.
        AppRun.waitUntil("not yet", () -> report.getText().toString().startsWith("Open the link"));
        email.getView().findViewById(R.id.resend_email).performClick();
        AppRun.waitUntil("resent", () -> auth.outbox.stream()
                .filter(m -> m.get("to").getAsString().equals("new@example.com")).count() >= 2);
        // Exactly two emails after one resend: the first and the resent one.
        assertEquals(2, auth.outbox.stream().filter(m -> m.get("to").getAsString().equals("new@example.com")).count());

        pager.setCurrentItem(1);
        typeCode(page(verification, 1), found("\\d{4}", "+96171123456"));
        // The expected carrier text differs from the sign-up test's, following the new number.
        confirmCarrier(null, R.string.subscriptionTouch);
        AppRun.waitUntil("phone verified", () -> verification.isVerified("16"));
        // Once the phone is verified and time passes, the pager returns to the unverified email
        // page at position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(0, pager.getCurrentItem());
        // Nothing is saved while a field is still unverified.
        assertEquals("old@example.com", account.get("email").getAsString());

        // Opening the emailed link marks the email verified on the backend, and the page's first
        // line says so.
        assertTrue(new Scanner(new URL(found("http\\S+", "new@example.com")).openStream()).nextLine().contains("verified"));
        // The app's verified deep link is resolved through the package manager to the activity
        // declared for it and then set explicitly.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("aljarastv://verified"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        back.setClassName(profile, profile.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // Drains queued intents so the check below sees only what the scheme activity starts.
        while (shadowOf(profile.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        assertTrue(AppRun.launch(back) instanceof VerificationSchemeActivity);
        Intent started = shadowOf(profile.getApplication()).getNextStartedActivity();
        // While the app has a current activity, the link starts no explicit screen and leaves the
        // user where they were.
        assertTrue(started == null || started.getComponent() == null);

        email.getView().findViewById(R.id.email_verified_button).performClick();
        // With both fields verified, the button saves and the verification screen finishes; only
        // then do the account's email and phone change.
        AppRun.waitUntil("saved", verification::isFinishing);
        assertEquals("new@example.com", account.get("email").getAsString());
        assertEquals("+96171123456", account.get("cellPhone").getAsString());

        // With no current activity, the same link finishes at once and starts the splash screen
        // instead.
        IliApplication.getInstance().setCurrentActivity(null);
        assertTrue(AppRun.launch(back).isFinishing());
        assertEquals(JarasSplashActivity.class.getName(),
                shadowOf(profile.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aVerifiedFieldSurvivesRotationAndATimedOutSmsPageStillPauses() throws Exception {
        JsonObject account = account(backend, "u-7", "old@example.com", "pw");
        Activity profile = saveNewEmailAndPhone(account);
        Intent[] started = new Intent[1];
        // The verification intent is taken off the queue and its activity built by hand, so the
        // controller can recreate it.
        AppRun.waitUntil("verification", () -> (started[0] = AppRun.nextStartedIntent()) != null);
        ActivityController<IliVerificationActivity> controller = Robolectric.buildActivity(
                (Class<IliVerificationActivity>) Class.forName(started[0].getComponent().getClassName()), started[0]).setup();
        ((ViewPager) controller.get().findViewById(R.id.verification_view_pager)).setCurrentItem(1);
        typeCode(page(controller.get(), 1), found("\\d{4}", "+96171123456"));
        confirmCarrier(null, R.string.subscriptionTouch);
        AppRun.waitUntil("phone verified", () -> controller.get().isVerified("16"));

        // The verified phone must survive recreation of the activity.
        controller.recreate();
        assertTrue(controller.get().isVerified("16"));
        // A timed-out broadcast from the SMS retriever only toasts; pause and resume afterwards
        // must still run without throwing.
        controller.get().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT)));
        AppRun.waitUntil("timed out", () -> profile.getString(R.string.smsTimedOut).equals(ShadowToast.getTextOfLatestToast()));
        controller.pause().resume();
    }

    @Test
    public void cancelAccountVerifiesThePhoneThenLogsOut() {
        JsonObject account = account(backend, "u-7", "sam@example.com", "pw");
        account.addProperty("cellPhone", "+9613123456");
        PageActivity home = logIn(account);
        Activity cancel = AppRun.launch(new Intent(home,
                IliApplication.getInstance().getDispatcher().getCancelAccountActivityClass()));
        // The cancel screen's phone field is found through the decor view and shows the stored
        // number's local part.
        AppRun.waitUntil("number", () -> "3123456".equals(number(cancel.getWindow().getDecorView()).getText().toString()));
        cancel.findViewById(R.id.cancel_account_confirm).performClick();

        IliVerificationActivity verification = next(cancel);
        IliVerificationFragment sms = page(verification, 0);
        // Delivering the SMS alone submits the code, with no typing and, as the null dialog check
        // shows, no carrier dialog.
        assertTrue(SmsRetriever.deliverMessage(auth.lastMessageTo("+9613123456")));
        Activity splash = next(verification);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(splash.getString(R.string.smsVerifiedSuccessfully),
                ((TextView) sms.getView().findViewById(R.id.message_box)).getText().toString());
        // Verification deletes the account and logs out, so the restart leads back to
        // authentication.
        assertTrue(backend.accounts.isEmpty());
        assertFalse(IliApplication.getInstance().getPreferencesManager().getLoggedIn());
        assertTrue(next(splash) instanceof AuthenticationActivity);
    }

    @Test
    public void phoneFieldOffersTheCountriesAndSendsE164() {
        AuthenticationActivity screen = openAuthentication();
        // No SIM, or a SIM country not in the list, selects the app's default region.
        for (String sim : new String[]{"zz", "", "fr"}) {
            shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(sim);
            // Going to login and back rebuilds the sign-up form, so each SIM setting is read
            // afresh.
            screen.findViewById(R.id.auth_login_tab).performClick();
            AppRun.waitUntil("login form", () -> shown(screen) instanceof LoginFragment);
            showSignUp(screen);
            CompoundPhoneNumberLayout phone = (CompoundPhoneNumberLayout) screen.findViewById(R.id.main_body_signUp_page)
                    .findViewWithTag("16");
            Spinner countries = (Spinner) phone.findViewById(R.id.spinner_phone_code);
            // Waits until the country list has loaded, more than 200 rows.
            AppRun.waitUntil("countries", () -> countries.getCount() > 200);
            // The selected row's view is built through the adapter to read its code and flag.
            View row = countries.getAdapter().getView(countries.getSelectedItemPosition(), null, countries);
            assertEquals(!"fr".equals(sim) ? "+961" : "+33",
                    ((TextView) row.findViewById(R.id.textView_country_code)).getText().toString());
            assertTrue(((ImageView) row.findViewById(R.id.imageView_flag)).getDrawable() != null);
            number(phone).setText(!"fr".equals(sim) ? "03 123 456" : "12");
            // getText joins the country code to the digits without spaces or the local leading
            // zero: 03 123 456 gives +9613123456 and 12 gives +3312.
            assertEquals(!"fr".equals(sim) ? "+9613123456" : "+3312", phone.getText());
        }
        type(screen.findViewById(R.id.main_body_signUp_page), "11", "x@example.com");
        screen.findViewById(R.id.submit_signUp).performClick();
        // The last round leaves +3312, which is refused by name, and nothing is created or sent.
        AppRun.waitUntil("refusal", () -> "The phone number +3312 is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.accounts.isEmpty() && auth.outbox.isEmpty());
    }
}
