/*
 * Runs the whole app under Robolectric against a local backend to check how tile lists load,
 * refresh, filter and open tiles. Each test gets a fresh backend in setUp, reached through two
 * handles: the server itself for account data, and TileRoutes over it to change a list's tiles and
 * count the requests per list id. tearDown stops the backend. A test starts the app with start(),
 * or with startWithNews() for a logged-in user with badges, and uses TileRun to tap a home square
 * and wait until the list shows given titles. It then changes the backend and, for the event list,
 * pauses and resumes the screen so the list asks again.
 */
package com.zalsatix.eventbrowser.tilelist;

import static com.zalsatix.eventbrowser.tilelist.TileRun.list;
import static com.zalsatix.eventbrowser.tilelist.TileRun.row;
import static com.zalsatix.eventbrowser.tilelist.TileRun.search;
import static com.zalsatix.eventbrowser.tilelist.TileRun.tapRow;
import static com.zalsatix.eventbrowser.tilelist.TileRun.tapSquare;
import static com.zalsatix.eventbrowser.tilelist.TileRun.tiles;
import static com.zalsatix.eventbrowser.tilelist.TileRun.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalsatix.AppRun;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tiledetail.TileNavigatorFragment;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.Tile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import backend.TileRoutes;

/**
 * Tile lists from the app's start: the event list that polls the backend, static, category and
 * page lists that load once, the search box, and opening tiles in one or two panes.
 */
@RunWith(RobolectricTestRunner.class)
public class TileListTest {

    /**
     * Key of the account in backend.accounts and also the login id written to the preferences, so
     * badges() reads back the same account the app uses.
     */
    private static final String LOGIN_ID = "login-d";
    private BackendServer backend;
    /**
     * Built over the same backend as the field above; tests address lists by id ("201" news, "202"
     * videos, "203" categories, "205" schedule) when they change tiles or count requests.
     */
    private TileRoutes lists;
    /**
     * Set only by start(); the cast lets TileRun search the page screen's support fragments for
     * the home page.
     */
    private FragmentActivity page;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.startBackend();
        lists = TileRoutes.of(backend);
    }

    /**
     * Starts the app for a returning user who has news about two tiles of the event list.
     */
    private void startWithNews() {
        // The two badges name tiles 311 and 312, the ids of the news list's two tiles, so their
        // rows can show the notification icon.
        backend.accounts.put(LOGIN_ID, JsonParser.parseString("{\"_id\":\"u-d\",\"name\":\"Dana\",\"badges\":"
                + "[{\"type\":\"tile\",\"value\":\"311\"},{\"type\":\"tile\",\"value\":\"312\"}]}").getAsJsonObject());
        // The login id and logged-in flag are written before start() so the app that starts next
        // sees a logged-in user.
        IliPreferencesManager prefs = IliApplication.getInstance().getPreferencesManager();
        prefs.setLoginId(LOGIN_ID);
        prefs.setLoggedIn(true);
        start();
    }

    private void start() {
        page = (FragmentActivity) AppRun.startApp();
    }

    /**
     * The ids of the tiles the user still has news about, as the backend keeps them.
     */
    private String badges() {
        // Returns the badge array as JSON text, so tests check for an id with contains(); visiting
        // a tile removes its entry from the backend, which tests wait for.
        return backend.accounts.get(LOGIN_ID).get("badges").toString();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Builds a minimal tile JSON with _id, title and linkTo; id and title are pasted in unescaped,
     * so callers pass no quotes or backslashes.
     */
    private static JsonObject tile(String id, String title) {
        return JsonParser.parseString("{\"_id\":\"" + id + "\",\"title\":\"" + title
                + "\",\"linkTo\":\"http://localhost/tiles/" + id + "\"}").getAsJsonObject();
    }

    @Test
    public void eventListShowsItsTilesAndPollsTheBackend() {
        // Logged in with badges, so row 1 (tile 312) carries the notification icon checked below.
        startWithNews();
        ActivityController<TileListActivity> screen = tapSquare(page, "News");
        TileListActivity news = screen.get();
        assertEquals("News", ((TextView) news.findViewById(R.id.toolbar_title_text_view)).getText().toString());
        ListView list = list(news);
        waitForTiles(list, "Match report", "Transfer news");
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.tile_item_notification_imageView).getVisibility());

        // A tile with an activity date: the calendar design with date, short description and the
        // activity title; the list's title colour.
        View calendar = row(list, 0);
        assertTrue(((TextView) calendar.findViewById(R.id.calendar_date)).getText().toString().contains("May 2030"));
        assertEquals("Two goals in the second half",
                ((TextView) calendar.findViewById(R.id.calendar_description)).getText().toString());
        TextView title = (TextView) calendar.findViewById(R.id.title);
        assertEquals("Kick-off", title.getText().toString());
        // The title colour the news list defines, compared as a parsed int against the TextView's
        // current colour.
        assertEquals(Color.parseColor("#FFEB3B"), title.getCurrentTextColor());
        View plain = row(list, 1);
        // The plain row is inflated from another layout: it has no calendar_date view at all,
        // rather than a hidden one.
        assertNull(plain.findViewById(R.id.calendar_date));
        assertEquals(View.VISIBLE, plain.findViewById(R.id.title).getVisibility());
        assertEquals("Transfer news", ((TextView) plain.findViewById(R.id.title)).getText().toString());
        // The list puts its texts on the leading side.
        assertEquals(Gravity.START, ((LinearLayout) plain.findViewById(R.id.linearLayout_textBackground)).getGravity()
                & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);

        // Refreshed with other tiles, the row handed back for a position shows that position's new tile.
        TileListFragment fragment = (TileListFragment) news.getSupportFragmentManager().findFragmentByTag("TILE_LIST");
        // Uses the app's own Gson so the tile is read the way list answers are.
        Tile other = IliApplication.gson().fromJson(tile("317", "Press conference"), Tile.class);
        // Replaces the list with the old first tile and the new tile 317, so position 1 now holds
        // "Press conference" instead of "Transfer news".
        fragment.updateStateless(new java.util.ArrayList<>(java.util.Arrays.asList(fragment.getCurrentTiles().get(0), other)));
        // Passing the earlier row as convertView makes the adapter reuse it; the assertion checks
        // that a recycled row is rebound to the new tile.
        View reused = list.getAdapter().getView(1, plain, list);
        assertEquals("Press conference", ((TextView) reused.findViewById(R.id.title)).getText().toString());

        // While shown the list asks again every 10 s and shows what changed.
        lists.updateTile("201", tile("313", "Final whistle"));
        lists.deactivateTile("201", "312");
        waitForTiles(list, "Final whistle", "Match report");
    }

    @Test
    public void staticCategoryAndPageListsLoadOnce() {
        // Not logged in; these lists do not depend on an account.
        start();
        ActivityController<TileListActivity> videos = tapSquare(page, "Videos");
        waitForTiles(list(videos.get()), "Best goals", "Interviews");
        lists.updateTile("202", tile("323", "Bloopers"));
        // Leaving and re-entering the screen would make an event list poll, but this list must not
        // ask again.
        videos.pause().resume();
        // Gives any stray request a second to arrive before the count is checked.
        AppRun.settle(1000);
        assertEquals(1, lists.requests("202"));
        // "Bloopers" was added after the first load and must not appear.
        assertEquals(java.util.Arrays.asList("Best goals", "Interviews"), tiles(list(videos.get())));

        // A tile image without an extension gets the screen width at its end.
        JsonObject football = tile("331", "Football");
        // An image URL without a file extension, to trigger the width suffix.
        football.addProperty("image", backend.url() + "img/football");
        lists.updateTile("203", football);
        ActivityController<TileListActivity> categories = tapSquare(page, "Categories");
        waitForTiles(list(categories.get()), "Football", "Basketball");
        // Worked example: backend.url()+"img/football" becomes backend.url()+"img/football_320x",
        // 320 being the width of the test screen.
        assertEquals(backend.url() + "img/football_320x", ((Tile) list(categories.get()).getItemAtPosition(0)).getImageUrl());
        categories.pause().resume();
        AppRun.settle(1000);
        assertEquals(1, lists.requests("203"));

        // The single-item page "Schedule" (the third tab, built with the first) holds a list of
        // kind "none": its own tiles, no request.
        Fragment schedule = null;
        // Keeps the last TileListFragment among the page screen's fragments; the schedule page is
        // expected to be the one held there.
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TileListFragment) {
                schedule = fragment;
            }
        }
        assertNotNull(schedule);
        waitForTiles(list(schedule), "Evening show", "Morning show");
        // Tiles of a list of kind "none" come with the page, so list 205 is never asked for.
        assertEquals(0, lists.requests("205"));
    }

    @Test
    public void searchFiltersTheTilesByTitle() {
        start();
        ActivityController<TileListActivity> screen = tapSquare(page, "News");
        ListView list = list(screen.get());
        waitForTiles(list, "Match report", "Transfer news");
        // "TRANS" matches "Transfer news" only, so matching ignores case.
        search(screen.get(), "TRANS");
        waitForTiles(list, "Transfer news");

        // A poll while filtering keeps the filter on the merged tiles.
        lists.updateTile("201", tile("315", "Transfer window"));
        screen.pause().resume();
        waitForTiles(list, "Transfer window", "Transfer news");
        // An empty query clears the filter and shows every merged tile, with the new one first.
        search(screen.get(), "");
        waitForTiles(list, "Transfer window", "Match report", "Transfer news");
    }

    @Test
    public void eventPollMovesUpdatedTilesFirstAndDropsDeactivatedOnes() {
        start();
        ActivityController<TileListActivity> screen = tapSquare(page, "News");
        ListView list = list(screen.get());
        waitForTiles(list, "Match report", "Transfer news");

        // Updated tiles replace their old version at the front, in the backend's order; a
        // deactivated tile goes.
        lists.updateTile("201", tile("311", "Match report, updated"));
        lists.updateTile("201", tile("314", "Breaking"));
        lists.deactivateTile("201", "312");
        screen.pause().resume();
        waitForTiles(list, "Breaking", "Match report, updated");

        // Nothing changed: the list stays as it is.
        int asked = lists.requests("201");
        screen.pause().resume();
        AppRun.waitUntil("another poll", () -> lists.requests("201") > asked);
        // Lets that poll's answer be applied before the list is compared.
        AppRun.settle(200);
        assertEquals(java.util.Arrays.asList("Breaking", "Match report, updated"), tiles(list));

        // A deactivated tile that comes back is shown first again.
        lists.updateTile("201", tile("312", "Transfer news"));
        screen.pause().resume();
        waitForTiles(list, "Transfer news", "Breaking", "Match report, updated");

        // A calendar tile without a title of its own shows its activity title.
        JsonObject derby = tile("317", "");
        derby.addProperty("activityDate", "2030-05-03T20:00:00");
        derby.addProperty("activityTitle", "Derby");
        lists.updateTile("201", derby);
        screen.pause().resume();
        waitForTiles(list, "", "Transfer news", "Breaking", "Match report, updated");
        TextView title = (TextView) row(list, 0).findViewById(R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Derby", title.getText().toString());
    }

    @Test
    public void openingATilePagesThroughTheListAndBackReturnsToIt() {
        startWithNews();
        ActivityController<TileListActivity> screen = tapSquare(page, "News");
        TileListActivity news = screen.get();
        waitForTiles(list(news), "Match report", "Transfer news");
        // Opens tile 312 by tapping row 1.
        tapRow(list(news), 1);
        // Opening a tile tells the backend it was visited, which removes its badge; 311 keeps its
        // badge until it is shown.
        AppRun.waitUntil("tile 312 visited", () -> !badges().contains("312"));
        assertTrue(badges().contains("311"));

        TileNavigatorFragment navigator = (TileNavigatorFragment) news.getSupportFragmentManager()
                .findFragmentByTag(TileListActivity.TILE_NAVIGATOR_TAG);
        assertNotNull("the tile replaces the list", navigator);
        // The list fragment stays in the manager, but without a view while the navigator replaces
        // it.
        assertNull(news.getSupportFragmentManager().findFragmentByTag("TILE_LIST").getView());
        ViewPager pager = (ViewPager) navigator.getView();
        // One page per list tile, opened at the index of the tapped row.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The page loads the tile's address under the backend URL, not the linkTo host given in
        // the tile JSON.
        assertEquals(backend.url() + "tiles/312",
                shadowOf(TileRun.page(current(navigator, pager))).getLastLoadedUrl());
        pager.setCurrentItem(0);
        // The fragment for the new position may not exist yet or may have no view, hence the null
        // checks before reading its web view.
        AppRun.waitUntil("tile 311 shown", () -> current(navigator, pager) != null && current(navigator, pager).getView() != null
                && (backend.url() + "tiles/311").equals(shadowOf(TileRun.page(current(navigator, pager))).getLastLoadedUrl()));
        assertEquals(backend.url() + "tiles/311", shadowOf(TileRun.page(current(navigator, pager))).getLastLoadedUrl());
        AppRun.waitUntil("tile 311 visited", () -> !badges().contains("311"));

        // A poll while a tile is open reaches the pages: new tiles before the shown ones, gone
        // tiles dropped.
        lists.updateTile("201", tile("316", "Line-ups"));
        lists.deactivateTile("201", "312");
        screen.pause().resume();
        AppRun.waitUntil("pages follow the poll", () -> pager.getAdapter().getCount() == 2
                && "tile316".equals(((TilesDynamicAdapter) pager.getAdapter()).getNodes().get(0).getId()));
        // Page nodes use "tile" plus the tile id as their id.
        assertEquals("tile311", ((TilesDynamicAdapter) pager.getAdapter()).getNodes().get(1).getId());

        news.onBackPressed();
        AppRun.waitUntil("the list back", () -> news.getSupportFragmentManager()
                .findFragmentByTag(TileListActivity.TILE_NAVIGATOR_TAG) == null);
        assertNull(news.getSupportFragmentManager().findFragmentByTag(TileListActivity.TILE_NAVIGATOR_TAG));
        // Back shows the list again with the same merged tiles.
        waitForTiles(list(news), "Line-ups", "Match report");
        // Tile 311 was visited while paging, so its row no longer shows the notification icon.
        assertEquals(View.GONE, row(list(news), 1).findViewById(R.id.tile_item_notification_imageView).getVisibility());
    }

    private static Fragment current(TileNavigatorFragment navigator, ViewPager pager) {
        // The fragment the adapter holds for the current position; it can be null until the pager
        // creates it.
        return ((TilesDynamicAdapter) pager.getAdapter()).getFragmentAt(pager.getCurrentItem());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onALargeScreenTheTileOpensBesideTheList() {
        start();
        ActivityController<TileListActivity> screen = tapSquare(page, "News");
        TileListActivity news = screen.get();
        waitForTiles(list(news), "Match report", "Transfer news");
        // The first tile is shown beside the list until another is picked.
        AppRun.waitUntil("first tile beside the list",
                () -> news.getSupportFragmentManager().findFragmentByTag("tile311") != null);
        tapRow(list(news), 1);
        AppRun.waitUntil("tile 312 beside the list", () -> news.getSupportFragmentManager()
                .findFragmentById(R.id.tile_detail_container) != null && "tile312".equals(news.getSupportFragmentManager()
                .findFragmentById(R.id.tile_detail_container).getTag()));
        Fragment detail = news.getSupportFragmentManager().findFragmentById(R.id.tile_detail_container);
        assertTrue(detail instanceof TileFragment);
        assertEquals("tile312", detail.getTag());
        assertEquals(backend.url() + "tiles/312", shadowOf(TileRun.page(detail)).getLastLoadedUrl());
        // Opening a tile here keeps the list visible, unlike on a small screen.
        assertTrue(list(news).isShown());

        // When the shown tile is deactivated, the first tile is shown instead.
        lists.deactivateTile("201", "312");
        screen.pause().resume();
        AppRun.waitUntil("first tile shown again", () -> "tile311".equals(news.getSupportFragmentManager()
                .findFragmentById(R.id.tile_detail_container).getTag()));
    }
}
