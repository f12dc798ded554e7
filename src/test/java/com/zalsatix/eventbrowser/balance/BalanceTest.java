/*
 * Drives the balance screen end to end under Robolectric, against a backend started by AppRun and
 * a scripted TestStore. setUp starts the backend before each test, sells two store products and
 * seeds a logged-in account with 20 coins. Each test reaches the balance screen through the
 * drawer's credits item (openBalance) and acts on its lists, dialogs and tabs. It then reads the
 * backend's account JSON to see what was credited or saved. The controller field keeps the last
 * built activity so a test can destroy it. Helpers walk the fragment tree and rebuild list rows
 * the way the adapters build them, so assertions read what the user would see.
 */
package com.zalsatix.eventbrowser.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalsatix.AppRun;
import com.zalsatix.JarasRechargeFragment;
import com.zalsatix.billing.lib.TestStore;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.SubscribeAsyncTask;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationActivity;
import com.zalsatix.eventbrowser.balance.subscription.PhoneSubscriptionFragment;
import com.zalsatix.eventbrowser.balance.subscription.SubscriptionFragment;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.sidebar.CreditsItem;
import com.zalsatix.eventbrowser.page.sidebar.SideBarAdapter;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.plugins.BaseFragmentPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.AuthRoutes;
import backend.BackendServer;

/**
 * The balance screen from the app's start: balance and tabs, the recharge sections (store coins,
 * reverse SMS, device SMS), the history, the balance page and the subscription tab, and the rules
 * that keep a purchase from being credited unless the server saved it.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    /**
     * Login id of the seeded account and its key in the backend's accounts map; tests that switch
     * the login to another id switch back before reading coins.
     */
    private static final String USER = "buyer-1";

    private BackendServer backend;
    private JsonObject account;
    private IliPreferencesManager prefs;
    /**
     * Set by openBalance and by the recharge-fragment test; tests destroy the activity through it
     * to check what happens once the screen is gone.
     */
    private ActivityController<BalanceActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.startBackend();
        TestStore.reset();
        // One in-app product and one subscription are for sale; rows in the store lists are
        // matched by these titles.
        TestStore.sell("coins_100", "inapp", "100 coins", "$0.99");
        TestStore.sell("premium_monthly", "subs", "Premium", "$4.99");
        // The backend reads the store's public key from this property; one test clears it so the
        // server cannot save a purchase, and tearDown clears it again so it does not carry into
        // the next test.
        System.setProperty("backend.store.key", TestStore.publicKey());
        account = new JsonObject();
        account.addProperty("id", USER);
        account.addProperty("email", "buyer@example.com");
        account.addProperty("nickName", "Buyer");
        // Starting balance that every credit check adds to, e.g. 20 + 100 store coins = 120, 20 +
        // 50 SMS coins = 70, 20 + 500 redeemed coins = 520.
        account.addProperty("coins", 20);
        // coins() and orders() read this same object, so the assertions depend on the backend
        // updating the stored entry in place.
        backend.accounts.put(USER, account);
        prefs = IliApplication.getInstance().getPreferencesManager();
        prefs.setLoginId(USER);
        prefs.setLoggedIn(true);
        // The device already allows location, so the only permission asked for is the SMS one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("backend.store.key");
    }

    @Test
    public void balanceScreenShowsCoinsAndConfiguredTabs() {
        BalanceActivity balance = openBalance();
        assertEquals("Coins", text(balance.my_toolbar, R.id.toolbar_title_text_view));
        assertEquals("20", amount(balance));
        // The balance strip takes its background from the configured banner color preference.
        assertEquals(Color.parseColor(prefs.getBannerColor()),
                ((ColorDrawable) balance.linearLayout_balanceView.getBackground()).getColor());
        TabLayout tabs = balance.tabLayout;
        // Tabs in this order; later tests page to index 1 (History), 2 (Subscribe) and 3 (Phone
        // subscription) by position.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Recharge", tabs.getTabAt(0).getText().toString());
        assertEquals("History", tabs.getTabAt(1).getText().toString());
        assertEquals("Subscribe", tabs.getTabAt(2).getText().toString());
        assertEquals("Phone subscription", tabs.getTabAt(3).getText().toString());
    }

    @Test
    public void loggedOutBalanceAsksForLogin() {
        // The user is logged out before the app starts, and authentication is switched on only
        // after startApp, just before the balance screen is launched.
        prefs.setLoggedIn(false);
        Activity page = AppRun.startApp();
        // An app whose configuration asks for authentication.
        prefs.setAppHasAuthentication(true);
        Activity balance = AppRun.launch(new Intent(page,
                IliApplication.getInstance().getDispatcher().getBalanceActivityClass()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // Empties the queue of started intents, so the next one read is the one caused by the
        // dialog's positive button.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // Drops what the start opened before.
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both conditions: the balance screen finishing and an intent being queued,
        // which must be the authentication activity.
        AppRun.waitUntil("the login screen asked for", () -> balance.isFinishing()
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IliApplication.getInstance().getDispatcher().getAuthenticaitonActivityClass().getName(),
                next.getComponent().getClassName());
        assertTrue(balance.isFinishing());
        // No order was written for the user while logged out.
        assertTrue(backend.accounts.get(USER).get("orders") == null);
    }

    @Test
    public void rechargeTabIsJarasWithBothSections() {
        BalanceActivity balance = openBalance();
        // The first fragment in the activity's manager is the recharge page, here configured as
        // JarasRechargeFragment.
        Fragment recharge = balance.getSupportFragmentManager().getFragments().get(0);
        assertTrue(recharge instanceof JarasRechargeFragment);
        assertNotNull(section(balance, ReverseCoinsViaSmsFragment.class));
        assertNotNull(section(balance, InappPurchasesFragment.class));
        // The device-SMS section is absent in this configuration.
        assertNull(section(balance, CoinsViaSmsFragment.class));

        // Paging away and back builds the recharge view again, around the same two sections.
        balance.viewPager.setCurrentItem(3);
        AppRun.settle(100);
        balance.viewPager.setCurrentItem(0);
        AppRun.settle(100);
        // After the rebuild the sections are not added twice: still two child fragments and a
        // single view in the second method container.
        assertEquals(2, recharge.getChildFragmentManager().getFragments().size());
        assertEquals(1, ((ViewGroup) recharge.getView().findViewById(R.id.balance_method_container_2)).getChildCount());
    }

    @Test
    public void storePurchaseIsCreditedOnlyWhenPaid() {
        BalanceActivity balance = openBalance();
        ListView list = list(section(balance, InappPurchasesFragment.class));
        // Store products arrive asynchronously, so the test waits for the row titled with the
        // product before clicking.
        AppRun.waitUntil("store products", () -> row(list, "100 coins") != null);
        // Billing is bound while the screen lives; the end of this test checks it is unbound after
        // destroy.
        assertTrue(IliApplication.getInstance().getBillingManager().isBound());

        // Unpaid: the flow ends without a purchase and nothing is credited.
        row(list, "100 coins").performClick();
        AppRun.settle(300);
        assertEquals(20, coins());
        assertEquals("20", amount(balance));

        // Paid, but finished under another login than the one that started it: refused here.
        TestStore.setPaid(true);
        row(list, "100 coins").performClick();
        // The login changes right after the click, so the finishing step sees a different id from
        // the one that started the flow.
        prefs.setLoginId("someone-else");
        // The store's purchase and the app's payload check run in one step.
        AppRun.waitUntil("bought under the other login", () -> TestStore.owned("coins_100"));
        // Restored so coins() and the next purchase use the seeded account; the purchase is still
        // owned and the server holds no order.
        prefs.setLoginId(USER);
        assertEquals(20, coins());
        assertNull(orders());

        // Paid: saved on the server, credited, then consumed.
        row(list, "100 coins").performClick();
        // The shown amount reaches 120 (20 + 100), and the server holds one order of 100 coins.
        AppRun.waitUntil("credited", () -> "120".equals(amount(balance)));
        assertEquals(120, coins());
        // Consumption follows crediting, so the product ends up no longer owned.
        AppRun.waitUntil("consumed", () -> !TestStore.owned("coins_100"));
        assertEquals(100, orders().get(0).getAsJsonObject().get("coins").getAsInt());

        // Destroying the activity must unbind billing.
        controller.pause().stop().destroy();
        assertFalse(IliApplication.getInstance().getBillingManager().isBound());
    }

    @Test
    public void ownedPurchasesAreRedeemedOnBindOnlyWhenValid() throws Exception {
        String appId = "app";
        // Two purchases are owned before the screen binds; neither is credited (balance stays 20)
        // and neither is consumed.
        TestStore.own("coins_100", appId, "someone-else", "t-other", false);
        TestStore.own("coins_500", appId, USER, "t-forged", true);
        openBalance();
        AppRun.settle(500);
        assertEquals("another user's or a forged purchase is not credited", 20, coins());
        assertTrue("a refused purchase is not consumed", TestStore.owned("coins_100"));
        assertTrue(TestStore.owned("coins_500"));

        // A fresh store holding only this user's purchase.
        TestStore.reset();
        TestStore.own("coins_500", appId, USER, "t-mine", false);
        // The server cannot save it (no store key): it stays owned, to be sent again.
        System.clearProperty("backend.store.key");
        openBalance();
        AppRun.settle(500);
        assertTrue(TestStore.owned("coins_500"));
        assertEquals(20, coins());

        // With the key back, the next bind redeems it (20 + 500 = 520) and then consumes it.
        System.setProperty("backend.store.key", TestStore.publicKey());
        openBalance();
        AppRun.waitUntil("redeemed", () -> coins() == 520);
        AppRun.waitUntil("consumed", () -> !TestStore.owned("coins_500"));
    }

    @Test
    public void reverseSmsBundleIsConfirmedThenCredited() {
        BalanceActivity balance = openBalance();
        ListView list = list(section(balance, ReverseCoinsViaSmsFragment.class));
        // Bundles are matched by their value text; exactly two are listed.
        AppRun.waitUntil("bundles", () -> row(list, "50") != null);
        assertEquals(2, list.getAdapter().getCount());

        row(list, "50").performClick();
        // A bundle click opens a confirmation; the negative button cancels and the balance stays
        // 20.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle(200);
        assertEquals(20, coins());

        row(list, "50").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirmed: 20 + 50 = 70, and the order is recorded with method reverse_sms.
        AppRun.waitUntil("credited", () -> "70".equals(amount(balance)));
        assertEquals(70, coins());
        assertEquals("reverse_sms", orders().get(0).getAsJsonObject().get("method").getAsString());
    }

    @Test
    public void historyTabListsPurchases() {
        JsonArray orders = new JsonArray();
        JsonObject order = new JsonObject();
        order.addProperty("coins", 1500);
        // The server date carries a fractional second. The row must equal DateFormat's default
        // format of the same wall-clock time, built below with GregorianCalendar, whose months
        // count from 0.
        order.addProperty("date", "2024-03-05T10:15:30.123456");
        orders.add(order);
        account.add("orders", orders);
        BalanceActivity balance = openBalance();
        // History is tab 1; its fragment is found by type among the activity's fragments.
        balance.viewPager.setCurrentItem(1);
        HistoryFragment history = null;
        for (Fragment f : balance.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryFragment) {
                history = (HistoryFragment) f;
            }
        }
        RecyclerView rows = (RecyclerView) history.getView().findViewById(R.id.history_recycler_view);
        AppRun.waitUntil("history", () -> rows.getAdapter().getItemCount() == 1);
        // A holder is created and bound by hand, so the row's texts can be read without a layout
        // pass.
        RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(holder, 0);
        assertEquals("Coins", text(holder.itemView, R.id.title));
        // The coin count uses the default locale's number grouping.
        assertEquals(java.text.NumberFormat.getInstance().format(1500), text(holder.itemView, R.id.price));
        assertEquals(DateFormat.getInstance().format(new GregorianCalendar(2024, 2, 5, 10, 15, 30).getTime()),
                text(holder.itemView, R.id.datePurchased));

        // A refusal that comes back once the screen is gone is dropped.
        prefs.setLoginId("someone-else");
        // Reloads under a login the backend has no account for, then destroys the screen before
        // the answer arrives; the settle gives that late answer time to come back with no screen
        // to update.
        history.updateList();
        controller.pause().stop().destroy();
        AppRun.settle(1000);
    }

    @Test
    public void balanceFragmentShowsTheBalance() {
        PageActivity page = (PageActivity) AppRun.startApp();
        // The dispatcher supplies the balance page, which is added straight into the page
        // activity's content, outside BalanceActivity.
        BalanceFragment fragment = IliApplication.getInstance().getDispatcher().getBalanceFragmentInstance();
        page.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        AppRun.waitUntil("balance", () -> "20".equals(text(fragment.getView(), R.id.coins_display)));
        // Credits show 0 because the seeded account sets no credits.
        assertEquals("0", text(fragment.getView(), R.id.credits_display));

        // Committing this subclass must run the onCreate of the plugin its addPlugins override
        // registers.
        PluginBalanceFragment withPlugin = new PluginBalanceFragment();
        page.getSupportFragmentManager().beginTransaction().add(android.R.id.content, withPlugin).commitNow();
        assertTrue("the plugin added in addPlugins is created", withPlugin.pluginCreated);
    }

    /** A balance page whose payment method plugin is added in addPlugins. */
    public static class PluginBalanceFragment extends BalanceFragment {
        /**
         * Set by the plugin's onCreate callback.
         */
        boolean pluginCreated;

        @Override
        protected void addPlugins() {
            addPlugin(new BaseFragmentPlugin() {
                @Override
                public void onCreate(IliFragment fragment, Bundle savedInstanceState) {
                    pluginCreated = true;
                }
            });
        }
    }

    @Test
    public void rechargeFragmentKeepsOnePurchaseSectionWhenItsViewIsMadeAgain() {
        Activity page = AppRun.startApp();
        // Swaps in the plain RechargeFragment before the activity is built, so this test builds
        // the activity directly instead of through the drawer.
        IliApplication.getInstance().getDispatcher().setRechargeFragmentClass(RechargeFragment.class);
        controller = Robolectric.buildActivity(BalanceActivity.class, new Intent(page, BalanceActivity.class)).setup();
        BalanceActivity balance = controller.get();
        // Exactly one store section across the activity and its recharge pages, checked again
        // after paging to 3 and back without animation rebuilds the recharge view.
        AppRun.waitUntil("recharge section", () -> balance.adapter != null && purchaseSections(balance) == 1);
        balance.viewPager.setCurrentItem(3, false);
        AppRun.settle(300);
        balance.viewPager.setCurrentItem(0, false);
        AppRun.settle(300);
        assertEquals(1, purchaseSections(balance));
    }

    /** The store purchase sections held by the balance screen and by its recharge pages. */
    private static int purchaseSections(BalanceActivity balance) {
        int count = 0;
        for (Fragment f : balance.getSupportFragmentManager().getFragments()) {
            // Exact class match, so subclasses are not counted; only one level of children is
            // searched.
            count += f.getClass() == InappPurchasesFragment.class ? 1 : 0;
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                count += child.getClass() == InappPurchasesFragment.class ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void subscriptionTabSubscribesThroughTheStoreOnlyWhenPaid() {
        BalanceActivity balance = openBalance();
        // Subscribe is tab 2.
        balance.viewPager.setCurrentItem(2);
        AppRun.waitUntil("subscription tab", () -> section(balance, SubscriptionFragment.class) != null
                && section(balance, SubscriptionFragment.class).getView() != null);
        SubscriptionFragment subscription = section(balance, SubscriptionFragment.class);
        ListView list = list(subscription);
        AppRun.waitUntil("subscriptions", () -> row(list, "Premium") != null);
        assertEquals(1, list.getAdapter().getCount());
        row(list, "Premium").performClick();
        AppRun.settle(300);
        // An unpaid click leaves no subscription date on the account.
        assertNull(account.get("subscribed_until"));

        TestStore.setPaid(true);
        row(list, "Premium").performClick();
        // Once paid, the server records subscribed_until, and the coin balance stays at 20.
        AppRun.waitUntil("subscribed", () -> account.get("subscribed_until") != null);
        assertEquals(20, coins());
    }

    @Test
    public void phoneSubscriptionIsSentOnceTheNumberIsVerified() {
        BalanceActivity balance = openBalance();
        balance.viewPager.setCurrentItem(3);
        AppRun.waitUntil("phone subscription tab", () -> section(balance, PhoneSubscriptionFragment.class) != null
                && section(balance, PhoneSubscriptionFragment.class).getView() != null);
        PhoneSubscriptionFragment phone = section(balance, PhoneSubscriptionFragment.class);
        View button = phone.getView().findViewById(R.id.phone_subscription_button);
        // Waits until the button is enabled before typing the number.
        AppRun.waitUntil("phone field", button::isEnabled);
        ((EditText) phone.getView().findViewById(R.id.phone_subscription_number)).setText("+96171999888");
        button.performClick();

        // The click starts the verification screen, taken as the next activity started from the
        // balance screen.
        IliVerificationActivity screen = AppRun.next(balance);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.verification_view_pager);
        AppRun.waitUntil("verification page", () -> pager.getAdapter().getCount() == 1
                && !screen.getSupportFragmentManager().getFragments().isEmpty()
                && screen.getSupportFragmentManager().getFragments().get(0).getView() != null);
        assertNull("not subscribed before the code", account.get("subscription"));
        // The four-digit code is read from the last message the backend sent to the entered
        // number, then typed one digit per box.
        Matcher code = Pattern.compile("\\d{4}").matcher(AuthRoutes.of(backend).lastMessageTo("+96171999888"));
        assertTrue(code.find());
        View page = screen.getSupportFragmentManager().getFragments().get(0).getView();
        ViewGroup boxes = (ViewGroup) page.findViewById(R.id.linearLayout_codeEditTexts);
        for (int i = 0; i < 4; i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.group().substring(i, i + 1));
        }
        page.findViewById(R.id.submit_sms_validation).performClick();
        AppRun.waitUntil("carrier dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button) != null
                && ShadowDialog.getLatestDialog().isShowing());
        // Confirming the carrier dialog sends the subscription, which the account then records as
        // phone.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
        AppRun.waitUntil("subscribed", () -> account.get("subscription") != null);
        assertEquals("phone", account.get("subscription").getAsString());

        // A refusal that comes back after the screen that sent the request has been collected.
        boolean[] finished = {false};
        // A wrapper nothing else refers to: once sender is nulled, only the weak reference and the
        // running task could hold it, and up to 50 forced collections wait for it to go.
        Context sender = new ContextWrapper(balance);
        WeakReference<Context> collected = new WeakReference<>(sender);
        // phoneSubscribe is called with empty parameter maps; the callback sets the flag when the
        // task finishes.
        new SubscribeAsyncTask(sender, new HashMap<>(), new HashMap<>(), () -> finished[0] = true).phoneSubscribe();
        sender = null;
        for (int i = 0; i < 50 && collected.get() != null; i++) {
            System.gc();
        }
        // Holds only if the running task keeps no strong reference to the context.
        assertNull(collected.get());
        // The callback still runs after the context has been collected.
        AppRun.waitUntil("refused", () -> finished[0]);
        AppRun.settle(100);
    }

    // ----- helpers -----

    /**
     * Starts the app and opens the balance screen from the drawer's credits item.
     */
    private BalanceActivity openBalance() {
        PageActivity page = (PageActivity) AppRun.startApp();
        ListView drawer = (ListView) page.findViewById(R.id.left_drawer);
        SideBarAdapter items = (SideBarAdapter) drawer.getAdapter();
        // -1 means no credits item; with several, the last one wins.
        int position = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) instanceof CreditsItem) {
                position = i;
            }
        }
        assertTrue("the drawer has the credits item", position >= 0);
        // Clicks the row the way the ListView would, with a row view built by the adapter.
        drawer.performItemClick(items.getView(position, null, drawer), position, position);
        // The click only queues an intent; it is checked to target BalanceActivity, then built
        // with setup() through the full lifecycle.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BalanceActivity.class.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(BalanceActivity.class, opened).setup();
        BalanceActivity balance = controller.get();
        // Loading is over when the activity's dialog field is cleared and its pager adapter is
        // set.
        AppRun.waitUntil("balance loaded", () -> balance.dialog == null && balance.adapter != null);
        // Both recharge sections must have views before tests read their lists.
        AppRun.waitUntil("recharge sections", () -> section(balance, InappPurchasesFragment.class) != null
                && section(balance, InappPurchasesFragment.class).getView() != null
                && section(balance, ReverseCoinsViaSmsFragment.class) != null
                && section(balance, ReverseCoinsViaSmsFragment.class).getView() != null);
        return balance;
    }

    private static String amount(BalanceActivity balance) {
        return text(balance.currencyView, R.id.currency_amount);
    }

    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F section(BalanceActivity balance, Class<F> type) {
        List<Fragment> fragments = new ArrayList<>(balance.getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            if (type.isInstance(fragments.get(i))) {
                return (F) fragments.get(i);
            }
            // Appending while walking is why an index loop runs over a copy; a for-each would
            // throw ConcurrentModificationException.
            fragments.addAll(fragments.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    private static ListView list(Fragment section) {
        // The store, reverse-SMS and subscription sections all use the balance_list_view id.
        return (ListView) section.getView().findViewById(R.id.balance_list_view);
    }

    /**
     * The row of the list whose value reads text, built as the list builds it, or null.
     */
    private static View row(ListView list, String value) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds a new row with no view to reuse; tests click these detached rows directly.
            View row = adapter.getView(i, null, list);
            if (value.equals(text(row, R.id.purchase_item_value))) {
                return row;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        // Throws if the view lacks the id or the view found is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int coins() {
        // Reads the shared account object, so it shows the backend's latest write.
        return account.get("coins").getAsInt();
    }

    private JsonArray orders() {
        // Null until the backend records a first order; tests assert null for that case.
        return account.getAsJsonArray("orders");
    }
}
