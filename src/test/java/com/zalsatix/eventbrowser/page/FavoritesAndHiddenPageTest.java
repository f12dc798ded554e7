package com.zalsatix.eventbrowser.page;

import static com.zalsatix.eventbrowser.page.PageScreen.nextStarted;
import static com.zalsatix.eventbrowser.page.PageScreen.squareTitles;
import static com.zalsatix.eventbrowser.page.PageScreen.tapDrawer;
import static com.zalsatix.eventbrowser.page.PageScreen.tapSquare;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.zalsatix.AppRun;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tiledetail.TileActivity;
import com.zalsatix.eventbrowser.tilelist.TileListActivity;
import com.zalsatix.model.FavoritesPage;
import com.zalsatix.model.Square;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import backend.BackendServer;

/**
 * The favourites and following overlays of the page screen, and the screen of a page that is not
 * among the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesAndHiddenPageTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static Fragment overlay(PageActivity page, String tag) {
        Fragment fragment = page.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    @Test
    public void favouritesAreFetchedShownSearchedRefreshedAndClosed() throws Exception {
        PageScreen.logIn(backend, "{\"favorites\":[\"event_201\",\"page_102\",\"tile_999\"],\"follows\":[]}");
        final PageActivity page = (PageActivity) AppRun.startApp();
        AppRun.waitUntil("favourites fetched", () -> PageScreen.drawerTitles(page).contains("Favorites"));
        assertEquals(new HashSet<>(Arrays.asList("event_201", "page_102", "tile_999")),
                IliApplication.getInstance().getPreferencesManager().getFavorites());

        tapDrawer(page, "Favorites");
        Fragment favorites = overlay(page, "FAVORITES_TAG_FRAGMENT");
        assertEquals(Arrays.asList("News", "Sports"), squareTitles(favorites.getView()));

        PageScreen.search(page, "spo");
        assertEquals(Arrays.asList("Sports"), squareTitles(favorites.getView()));
        PageScreen.search(page, "");

        backend.accounts.get(PageScreen.LOGIN_ID).getAsJsonArray("favorites").add("tile_301");
        PageScreen.pullToRefresh(page);
        AppRun.waitUntil("refetched", () -> squareTitles(favorites.getView()).size() == 3);
        assertEquals(Arrays.asList("News", "Sports", "Welcome"), squareTitles(favorites.getView()));

        tapSquare(favorites.getView(), "News");
        Intent list = nextStarted();
        assertEquals(TileListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("event201", ((Node) list.getSerializableExtra("node")).getId());

        page.onBackPressed();
        PageScreen.idle();
        assertNull(overlay(page, "FAVORITES_TAG_FRAGMENT"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void followedHiddenPageOpensInItsOwnScreenWithWorkingSquares() {
        PageScreen.logIn(backend, "{\"favorites\":[],\"follows\":[\"page_103\"]}");
        final PageActivity page = (PageActivity) AppRun.startApp();
        AppRun.waitUntil("follows fetched", () -> PageScreen.drawerTitles(page).contains("Following"));

        tapDrawer(page, "Following");
        Fragment following = overlay(page, "FOLLOWING_TAG_FRAGMENT");
        assertEquals(Arrays.asList("Secret"), squareTitles(following.getView()));
        tapSquare(following.getView(), "Secret");

        Intent hiddenIntent = nextStarted();
        assertEquals(HiddenPageActivity.class.getName(), hiddenIntent.getComponent().getClassName());
        HiddenPageActivity hidden = (HiddenPageActivity) AppRun.launch(hiddenIntent);
        assertEquals("Secret", ((TextView) hidden.findViewById(R.id.toolbar_title_text_view)).getText().toString());
        Fragment content = hidden.getCurrentPageFragment();
        assertEquals(Arrays.asList("Offer"), squareTitles(content.getView()));

        tapSquare(content.getView(), "Offer");
        Intent tile = nextStarted();
        assertEquals(TileActivity.class.getName(), tile.getComponent().getClassName());
        assertEquals("tile303", ((Node) tile.getSerializableExtra("node")).getId());
    }

    @Test
    public void squareKeysAreLinkTypeAndIdWithPagesKeyedAsPageAndTakenOnce() {
        AppRun.startApp();
        // "menu" squares answer to "page_<id>"; news 201 is linked from three pages, listed once.
        FavoritesPage favorites = new FavoritesPage(new HashSet<>(Arrays.asList(
                "page_102", "menu_103", "event_201", "tile_302", "tile_301x")));
        List<String> titles = new ArrayList<>();
        for (Square square : favorites.getAllSquares()) {
            titles.add(square.getTitle());
        }
        assertEquals(Arrays.asList("News", "Sports", "Rules"), titles);
        assertTrue(favorites.getNode().getChild("102", "menu") != null);
    }
}
