package com.zalsatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;

import backend.BackendServer;

/**
 * Runs the app for a returning user (the account in the backend stand-in, its login in the app's
 * preferences) and finds what the page screen shows.
 */
public final class UserRun {

    public static final String LOGIN_ID = "login-i";

    private UserRun() {
    }

    /**
     * Puts the account (JSON) into the backend under LOGIN_ID and stores the login; returns the account.
     */
    public static JsonObject logIn(BackendServer backend, String accountJson) {
        JsonObject account = JsonParser.parseString(accountJson).getAsJsonObject();
        backend.accounts.put(LOGIN_ID, account);
        IliPreferencesManager prefs = IliApplication.getInstance().getPreferencesManager();
        prefs.setLoginId(LOGIN_ID);
        prefs.setLoggedIn(true);
        return account;
    }

    /**
     * Logs in with the account and starts the app; returns the page screen.
     */
    public static Activity start(BackendServer backend, String accountJson) {
        logIn(backend, accountJson);
        return AppRun.startApp();
    }

    private static View find(ViewGroup parent, int textId, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (text.equals(((TextView) child.findViewById(textId)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    /**
     * The page screen's tab with the title, or null.
     */
    public static View tab(Activity page, String title) {
        return find((ViewGroup) ((ViewGroup) page.findViewById(R.id.sliding_tabs)).getChildAt(0),
                R.id.tab_view_text_view, title);
    }

    /**
     * The shown square with the title on the page screen, or null.
     */
    public static View square(Activity page, String title) {
        return find((RecyclerView) page.findViewById(R.id.page_squares), R.id.square_title, title);
    }

    /**
     * Taps the "Welcome" tile's square; returns the tile screen.
     */
    public static <A extends Activity> A openTile(Activity page) {
        square(page, "Welcome").performClick();
        return AppRun.next(page);
    }

    /**
     * What the tile screen's web page can call.
     */
    public static TileFragment.PageBridge bridge(Activity tile) {
        WebView web = (WebView) tile.findViewById(R.id.tile_web_view);
        return (TileFragment.PageBridge) shadowOf(web).getJavascriptInterface(TileFragment.JS_BRIDGE);
    }

    /**
     * Taps the page screen's side-bar entry of the given type; returns the screen it opens.
     */
    public static <A extends Activity> A openSideBarItem(Activity page, Class<?> type) {
        ListView drawer = (ListView) page.findViewById(R.id.left_drawer);
        int item = 0;
        while (!type.isInstance(drawer.getAdapter().getItem(item))) {
            item++;
        }
        drawer.performItemClick(drawer.getAdapter().getView(item, null, drawer), item, item);
        return AppRun.next(page);
    }
}
