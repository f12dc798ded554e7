package com.zalsatix.eventbrowser.tilelist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.zalsatix.AppRun;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Tile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the tile screens as a user would for the tile tests: squares of the home page, the rows
 * of a tile list, its search box and the page a tile shows.
 */
public final class TileRun {

    private TileRun() {
    }

    /**
     * Taps the square with the given title on the page screen's home page and returns the screen
     * it opens, with its controller (so a test can leave the screen and come back).
     */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> ActivityController<A> tapSquare(FragmentActivity page, String title) {
        View home = null;
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IliFragment && ((IliFragment) fragment).getNode() != null
                    && "page101".equals(((IliFragment) fragment).getNode().getId())) {
                home = fragment.getView();
            }
        }
        assertNotNull("home page shown", home);
        RecyclerView squares = (RecyclerView) home.findViewById(R.id.page_squares);
        for (int i = 0; i < squares.getAdapter().getItemCount(); i++) {
            squares.scrollToPosition(i);
            AppRun.settle(0);
            RecyclerView.ViewHolder holder = squares.findViewHolderForAdapterPosition(i);
            TextView text = (TextView) holder.itemView.findViewById(R.id.square_title);
            if (title.equals(text.getText().toString())) {
                holder.itemView.performClick();
                return (ActivityController<A>) next();
            }
        }
        fail("No square " + title);
        return null;
    }

    /**
     * Waits for the next screen any screen started and creates, starts and resumes it.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> next() {
        final Intent[] started = new Intent[1];
        AppRun.waitUntil("a screen started", () -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        });
        try {
            Class<Activity> type = (Class<Activity>) Class.forName(started[0].getComponent().getClassName());
            return Robolectric.buildActivity(type, started[0]).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The list view of the given tile list fragment.
     */
    public static ListView list(Fragment listFragment) {
        return (ListView) listFragment.getView().findViewById(android.R.id.list);
    }

    /**
     * The tile list screen's list view.
     */
    public static ListView list(FragmentActivity screen) {
        return list(screen.getSupportFragmentManager().findFragmentByTag("TILE_LIST"));
    }

    /**
     * The tiles the list shows, by their own titles, in order.
     */
    public static List<String> tiles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((Tile) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Waits until the list shows the tiles with the given titles, in that order.
     */
    public static void waitForTiles(final ListView list, final String... titles) {
        final List<String> expected = java.util.Arrays.asList(titles);
        AppRun.waitUntil("tiles " + expected + " (shown: " + tiles(list) + ")", () -> expected.equals(tiles(list)));
    }

    /**
     * The row the list shows for the tile at the position.
     */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Taps the row at the position.
     */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        AppRun.settle(100);
    }

    /**
     * Types the text into the toolbar's search box.
     */
    public static void search(Activity screen, String text) {
        SearchView box = find((ViewGroup) screen.findViewById(R.id.my_toolbar), SearchView.class);
        assertNotNull("search box in the toolbar", box);
        box.setQuery(text, false);
        AppRun.settle(50);
    }

    /**
     * The web view of a tile fragment's page.
     */
    public static WebView page(Fragment tileFragment) {
        return (WebView) tileFragment.getView().findViewById(R.id.tile_web_view);
    }

    private static <V> V find(ViewGroup group, Class<V> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                V found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
