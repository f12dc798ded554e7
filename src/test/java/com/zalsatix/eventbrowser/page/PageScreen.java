package com.zalsatix.eventbrowser.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tiledetail.TileActivity;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.Tile;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.ContentRoutes;

/**
 * Drives the page screen as a user would for the main-screen tests: the side drawer's rows, the
 * squares of a page, and the backend's content and accounts.
 */
final class PageScreen {

    static final String LOGIN_ID = "login-c";

    private PageScreen() {
    }

    /**
     * Puts the account into the backend and stores its login in the app, like a returning user.
     */
    static void logIn(BackendServer backend, String accountJson) {
        backend.accounts.put(LOGIN_ID, JsonParser.parseString(accountJson).getAsJsonObject());
        IliPreferencesManager prefs = IliApplication.getInstance().getPreferencesManager();
        prefs.setLoginId(LOGIN_ID);
        prefs.setLoggedIn(true);
    }

    /**
     * A part of the backend's content; a test changes it before the app asks for it.
     */
    static JsonObject content(BackendServer backend, String part) {
        return ContentRoutes.of(backend).content().getAsJsonObject(part);
    }

    /**
     * The titles of the drawer's rows, in order (the header shows the profile name).
     */
    static List<String> drawerTitles(Activity page) {
        ListView list = (ListView) page.findViewById(R.id.left_drawer);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(rowTitle(adapter.getView(i, null, list)));
        }
        return titles;
    }

    /**
     * Opens the drawer with the toolbar icon and taps the row with the given title; returns the row.
     */
    static View tapDrawer(Activity page, String title) {
        page.findViewById(R.id.toolbar_icon_image_view).performClick();
        ListView list = (ListView) page.findViewById(R.id.left_drawer);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(rowTitle(adapter.getView(i, null, list)))) {
                list.setSelection(i);
                idle();
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return row;
            }
        }
        fail("No drawer row " + title + " in " + drawerTitles(page));
        return null;
    }

    private static String rowTitle(View row) {
        TextView title = (TextView) row.findViewById(R.id.title);
        return (title != null ? title : (TextView) row.findViewById(R.id.profile_name)).getText().toString();
    }

    /**
     * The titles of the squares shown in the page view (a page fragment's view), in order.
     */
    static List<String> squareTitles(View pageView) {
        RecyclerView squares = (RecyclerView) pageView.findViewById(R.id.page_squares);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < squares.getAdapter().getItemCount(); i++) {
            titles.add(squareTitle(holderAt(squares, i)));
        }
        return titles;
    }

    /**
     * Taps the square with the given title in the page view.
     */
    static void tapSquare(View pageView, String title) {
        RecyclerView squares = (RecyclerView) pageView.findViewById(R.id.page_squares);
        for (int i = 0; i < squares.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = holderAt(squares, i);
            if (title.equals(squareTitle(holder))) {
                holder.itemView.performClick();
                idle();
                return;
            }
        }
        fail("No square " + title + " in " + squareTitles(pageView));
    }

    private static RecyclerView.ViewHolder holderAt(RecyclerView squares, int position) {
        squares.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = squares.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            fail("Square " + position + " is not laid out");
        }
        return holder;
    }

    private static String squareTitle(RecyclerView.ViewHolder holder) {
        return ((TextView) holder.itemView.findViewById(R.id.square_title)).getText().toString();
    }

    /**
     * Pulls the page screen's content down to refresh it: the spinner shows and the screen's refresh
     * listener runs, as at the end of the gesture.
     */
    static void pullToRefresh(Activity page) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) page.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle();
    }

    /**
     * Types the query into the toolbar's search box.
     */
    static void search(Activity page, String query) {
        ViewGroup toolbar = (ViewGroup) page.findViewById(R.id.my_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof SearchView && toolbar.getChildAt(i).getVisibility() == View.VISIBLE) {
                ((SearchView) toolbar.getChildAt(i)).setQuery(query, false);
                idle();
                return;
            }
        }
        fail("No search box in the toolbar");
    }

    /**
     * The next screen of this app that a screen started, or null; the system's permission prompts
     * are passed over.
     */
    static Intent nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /**
     * Checks that the intent opens the setting with the given title in the tile screen, at its url.
     */
    static void assertOpensSetting(Intent started, String title, String urlEnd) {
        assertEquals(TileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(title, started.getStringExtra("tileTitle"));
        String url = ((Tile) ((Node) started.getSerializableExtra("node")).getModel()).getLinkTo();
        assertTrue(url, url.endsWith(urlEnd));
    }

    /**
     * Runs the main looper, frames included.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
