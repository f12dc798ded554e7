/*
 * Shows a list of tiles taken from a serialized Node's model and keeps it current by polling the
 * server or by applying pushed updates. loadBundle fills the state once, from the arguments or
 * from saved state, and the first bundle with a node wins. onResume starts a Timer whose ticks
 * call loadTilesFromServer. Each response is merged by handleUpdate into currentTiles and into the
 * node's children, then search reapplies the last filter and reloadTiles rebuilds the adapter.
 * currentTiles is what is shown, while tiles holds the full list. The host activity must implement
 * Callback and is told of selections, insertions, removals and the shown count.
 */
package com.zalsatix.eventbrowser.tilelist;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.haarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.page.IliNodeHelper;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A list fragment representing a list of tiles. In two-pane mode list items
 * are given an 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callback}
 * interface.
 */
public class TileListFragment extends ListFragment implements IliNodeHelper {

    /**
     * Polling periods in milliseconds for startTimer; 10000 means one server query every ten
     * seconds.
     */
    public static final int QUERY_SERVER_FOREGROUND = 10000;
    public static final int QUERY_SERVER_BACKGROUND = 15000;

    // intent extras
    private static final String INTENT_MODEL = "model";

    public static final String INTENT_NONE = "none";
    public static final String INTENT_TWO_PANE_MODE = "twoPane";

    /**
     * Rebuilt by reloadTiles and onResume; onListItemClick reads tiles from it by position.
     */
    private TileAdapter adapter;

    private Node node;

    /**
     * Clone of the node's Tiles model; it holds the full, unfiltered list that search filters from
     * and that handleUpdate writes back to.
     */
    private Tiles tiles;

    /**
     * Last query given to search, reapplied after each server response so new tiles respect the
     * filter.
     */
    private String lastSearch;

    /**
     * Tiles currently shown, either the full list from tiles or a filtered result built by search.
     */
    private ArrayList<Tile> currentTiles;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callback mCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    private boolean inTwoPane;

    private boolean isUpdating = false;

    private Timer timer;

    private boolean isStaticList;

    private boolean isCatList;

    private boolean isLivestreamEvent;

    private boolean isNone;

    /**
     * Set to the same reference as tiles in loadBundle and handed to each new TileAdapter.
     */
    private Tiles mTiles;

    /**
     * Reset to true after every reloadTiles, so setAnimate(false) affects only the next reload.
     */
    private boolean animate = true;

    private boolean straightFromPage;

    private boolean isEvent;

    /**
     * True until the first reloadTiles; while set, requiresUpdate holds and empty server responses
     * are still applied.
     */
    private boolean firstTime = true;

    /**
     * Server time of the last response, passed to getEvents; null until a response arrives.
     */
    private Date lastUpdate = null;

    private ArrayList<Tile> newTiles;

    private ArrayList<String> newDeactivated;

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    /**
     * Event lists poll for as long as the fragment is resumed; category and static lists poll only
     * until the first reload clears firstTime.
     */
    public boolean requiresUpdate() {
        return isEvent || firstTime;
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement.
     */
    public interface Callback {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(Node node, String eventUsedId);

        public void onItemTriggered(Node node, String eventUsedId);

        public void onItemDeactivated(Node node, String eventUsedId);

        public void onUpdate(int size, String id);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Loading here means the fields are set before onCreate, which then finds node non-null
        // and skips its own load.
        loadBundle(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.getSerializable("node") != null) {
            loadBundle(savedInstanceState);
        }
    }

    private void loadBundle(Bundle inBundle) {

        // Once node is set, later calls from onCreate or onViewCreated change nothing, so the
        // first bundle wins.
        if (node != null) {
            return;
        }

        node = (Node) inBundle.getSerializable("node");
        // A bundle without a "node" entry leaves node null and throws a NullPointerException here.
        tiles = ((Tiles) node.getModel()).clone();
        mTiles = tiles;
        inTwoPane = inBundle.getBoolean(INTENT_TWO_PANE_MODE, false);
        isCatList = inBundle.getBoolean("categories_list", false);
        isStaticList = inBundle.getBoolean("static_list", false);
        isLivestreamEvent = inBundle.getBoolean("livestream_event", false);
        isNone = inBundle.getBoolean(INTENT_NONE, false);
        straightFromPage = inBundle.getBoolean("straightFromPage");

        // With all four flags false the list counts as an event and is refreshed incrementally
        // through getEvents.
        isEvent = !isCatList && !isStaticList && !isLivestreamEvent && !isNone;

        // Lists in none mode, or opened straight from a page, show the node's tiles at once; the
        // others start empty and fill from the server.
        if ((isNone || straightFromPage)) {
            currentTiles = tiles.getTilesList();
        } else {
            // init for searches etc.
            currentTiles = new ArrayList<Tile>();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            loadBundle(savedInstanceState);
        }

        if (inTwoPane) {
            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            setActivateOnItemClick(true);
        }

        tiles.setTilesList(tiles.getTilesList());
        // Each time the view is built, the deactivated ids start as an empty list.
        tiles.setDeactivatedTiles(new ArrayList<String>());

        // remove divider
        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        // None-mode lists never poll, because onResume returns early, so they are drawn once here.
        if (isNone) {
            reloadTiles();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();

    }

    @Override
    public void onResume() {
        super.onResume();

        if (isNone) {
            return;
        }

        // On later resumes of an event list, a fresh adapter over mTiles is set before polling
        // restarts; on the first resume the first response builds the list.
        stopTimer();
        if (requiresUpdate()) {
            if (!firstTime) {
                adapter = new TileAdapter(getActivity(), android.R.layout.simple_list_item_activated_1,
                        android.R.id.text1, mTiles);
                setListAdapter(adapter);
            }
            startTimer(QUERY_SERVER_FOREGROUND);
        } else {
            reloadTiles();
        }

        // required for searches
        if (getActivity() != null) {
            ((IliActivity) getActivity()).activateSearchFeature(true);
        }

    }

    public void startTimer(int time) {

        // Cancelling first keeps at most one Timer running per fragment.
        stopTimer();

        if (!requiresUpdate()) {
            return;
        }

        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                // Skips a tick while a request is outstanding, so responses never overlap;
                // handleTilesResponse clears isUpdating.
                if (isUpdating || (!requiresUpdate())) {
                    return;
                }

                loadTilesFromServer();
            }
        };

        // Delay 0 fires the first query at once, then every time ms on the Timer's own thread.
        timer.schedule(timerTask, 0, time);

    }

    private void loadTilesFromServer() {
        // With no response yet the list is rebuilt from empty; afterwards changes merge into the
        // full list rather than into a filtered one.
        if (lastUpdate == null) {
            currentTiles = new ArrayList<Tile>();
        } else {
            currentTiles = tiles.getTilesList();
        }
        isUpdating = true;
        // Only events send lastUpdate to ask for changes since then; category and static lists
        // fetch the whole list on each tick.
        if (isEvent) {
            IliApplication.getInstance().getIliRequester()
                    .getEvents(tiles.getId(), lastUpdate, new NetworkResponseHandler<Tiles>() {

                        @Override
                        public void onSuccess(Tiles response) {
                            handleTilesResponse(response, null);
                        }

                        @Override
                        public void handleCommonErrorBehaviour() {
                            handleTilesResponse(null, "Error updating event");
                        }

                        @Override
                        public void onRequestAddedToQueue(int position) {
                        }
                    });
        } else if (isCatList) {
            IliApplication.getInstance().getIliRequester()
                    .getCatList(tiles.getId(), new NetworkResponseHandler<Tiles>() {

                        @Override
                        public void onSuccess(Tiles tiles) {
                            handleTilesResponse(tiles, null);
                        }

                        @Override
                        public void handleCommonErrorBehaviour() {
                            handleTilesResponse(null, "Error getting catlist event");
                        }

                        @Override
                        public void onRequestAddedToQueue(int position) {
                        }
                    });
        } else if (isStaticList) {
            IliApplication.getInstance().getIliRequester()
                    .getStaticList(tiles.getId(), new NetworkResponseHandler<Tiles>() {

                        @Override
                        public void onSuccess(Tiles response) {
                            handleTilesResponse(response, null);
                        }

                        @Override
                        public void handleCommonErrorBehaviour() {
                            handleTilesResponse(null, "Error updating static list event");
                        }

                        @Override
                        public void onRequestAddedToQueue(int position) {
                        }
                    });
        }
    }

    private void handleTilesResponse(Tiles response, String error) {

        // Cleared before the error check so the next tick can retry after a failure.
        isUpdating = false;

        // Errors are dropped and the list keeps its content until a later tick succeeds.
        if (error != null) {
            return;
        }

        newTiles = response.getTilesList();
        newDeactivated = response.getDeactivatedList();
        lastUpdate = response.getServerTime();

        // neither updated nor deactivated
        if (newTiles.size() == 0 && newDeactivated.size() == 0 && !firstTime) {
            isUpdating = false;
            return;
        }

        // No reload here because search, just below, reloads with the last filter applied.
        handleUpdate(newTiles, newDeactivated, false);

        search(lastSearch);
    }

    public void stopTimer() {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Throwable t) {
                Log.e("TIMER", "Exception", t);
            }
        }
        // Nulled even if cancel threw, so startTimer always creates a new Timer.
        timer = null;
    }

    /**
     * Reloads the tiles for the given node, animating the list unless
     * animation was disabled through {@link #setAnimate(boolean)}.
     */
    public void reloadTiles() {
        if (currentTiles == null) {
            currentTiles = new ArrayList<Tile>();
        }

        // getActivity() may be null if the fragment is not attached yet
        if (getActivity() == null)
            return;

        adapter = new TileAdapter(getActivity(), android.R.layout.simple_list_item_activated_1,
                android.R.id.text1, mTiles);
        // Shows the current (possibly filtered) tiles, not the full list.
        adapter.setTiles(currentTiles);

        // getListView throws IllegalStateException when the content view is not created; that is
        // swallowed and the previous adapter stays.
        try {

            // Wraps the adapter so rows swing in from the bottom, starting after 600 ms.
            SwingBottomInAnimationAdapter tempAdapter = new SwingBottomInAnimationAdapter(
                    adapter);

            tempAdapter.setInitialDelayMillis(600);

            tempAdapter.setAbsListView(getListView());

        setListAdapter(animate ? tempAdapter : adapter);
        setListShown(true);

        animate = true;
        } catch (IllegalStateException e) {
        }
        // Set even when the try block failed; this ends polling for non-event lists.
        if (firstTime) {
            firstTime = false;
        }

        if (mCallbacks != null) {
            // Reports the shown count: a search matching 3 of 10 tiles reports 3.
            mCallbacks.onUpdate(currentTiles.size(), node.getId());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callback)) {
            // Failing at attach surfaces a missing Callback implementation before any list events
            // are sent.
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clear the active callbacks interface.
        mCallbacks = null;
        // Polling stops on detach as well as on pause, so no ticks run without an activity.
        stopTimer();
    }

    @Override
    public void setNode(Node node) {
        this.node = node;
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
            long id) {
        super.onListItemClick(listView, view, position, id);

        Tile tile = adapter.getItem(position);
        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.

        Node tileNode = this.node.getChild(tile.getId(), "tile");

        // Falls back to a new Tile-typed node wrapping the tile when the list node has no child
        // with that id.
        if (tileNode == null) {
            tileNode = new Node(tile.getId(), NodeType.Tile.name(), tile);
        }

        // The visit is recorded against the tile's own node, not against tileNode.
        Node target = tile.getNode();
        IliApplication.getInstance().getNotificationTracker()
                .markVisited(target);

        if (mCallbacks != null) {
            mCallbacks.onItemSelected(tileNode, this.node.getId());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("node", node);
        // straightFromPage is not saved, so a restored fragment starts empty unless it is in none
        // mode.
        outState.putBoolean(INTENT_TWO_PANE_MODE, inTwoPane);
        outState.putBoolean("categories_list", isCatList);
        outState.putBoolean("static_list", isStaticList);
        outState.putBoolean("livestream_event", isLivestreamEvent);
        outState.putBoolean(INTENT_NONE, isNone);
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Needs the list view to exist, so it can only be called once the view is created.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            // Clearing unchecks the previously activated row.
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    public void handleUpdate(ArrayList<Tile> updated,
            ArrayList<String> deactivated) {
        // This public overload redraws at once; the server path passes false and redraws through
        // search.
        handleUpdate(updated, deactivated, true);
    }

    public void handleUpdate(ArrayList<Tile> updated,
            ArrayList<String> deactivated, boolean reload) {

        // After the first load, an update with no changes leaves the list and the callbacks
        // untouched.
        if (deactivated.isEmpty() && updated.isEmpty() && !firstTime) {
            return;
        }

        // Set of updated ids for quick lookup inside the removal loop.
        HashSet<String> updatedSet = new HashSet<String>();

        for (Tile t : updated) {
            updatedSet.add(t.getId());
        }

        // remove deactivated and updated tiles
        for (int i = 0; i < currentTiles.size(); i++) {
            Tile t = currentTiles.get(i);
            // An updated tile is removed too and re-added at the front below; the callback gets
            // the old child node before removeChild drops it.
            if (deactivated.contains(t.getId()) || updatedSet.contains(t.getId())) {
                if (mCallbacks != null) {
                    mCallbacks.onItemDeactivated(
                            this.node.getChild(t.getId(), "tile"), this.node.getId());
                }
                currentTiles.remove(i);
                this.node.removeChild(t.getId(), "tile");
                // Steps back because remove shifted the next tile into index i.
                i--;
            }
        }

        // add updated tiles at the beginning, keeping their order

        for (int i = 0; i < updated.size(); ++i) {
            Tile t = updated.get(i);
            Node toPut = new Node(t.getId(), "tile", t);
            this.node.addChild(toPut);
            // Inserting at i keeps the server's order: updated [A,B] onto [C,D] gives [A,B,C,D].
            currentTiles.add(i, t);
            if (mCallbacks != null) {
                mCallbacks.onItemTriggered(toPut, this.node.getId());
            }
        }

        // The merged list becomes the full list that search and later polls start from.
        tiles.setTilesList(currentTiles);

        if (reload) {
            reloadTiles();
        }

    }

    public void search(String query) {

        lastSearch = query;

        // Before loadBundle there is nothing to filter; reloadTiles copes with a null
        // currentTiles.
        if (tiles == null || currentTiles == null) {
            reloadTiles();
            return;
        }

        // A null or blank query restores the full list.
        if (query == null || query.trim().isEmpty()) {
            currentTiles = tiles.getTilesList();
            reloadTiles();
        } else {
            ArrayList<Tile> result = new ArrayList<Tile>();

            ArrayList<Tile> tempTiles = tiles.getTilesList();
            for (int i = 0; i < tempTiles.size(); i++) {
                // Case-insensitive substring match on the title: "rock" matches "Hard Rock Night".
                if (tempTiles.get(i).getTitle().toLowerCase().contains(query.toLowerCase())) {
                    result.add(tempTiles.get(i));
                }
            }
            currentTiles = result;
            reloadTiles();
        }
    }

    public void clearSearch() {
        // The empty string takes the full-list branch of search.
        search("");
    }

    public ArrayList<Tile> getCurrentTiles() {
        return currentTiles;
    }

    public void setCurrentTiles(ArrayList<Tile> currentTiles) {
        this.currentTiles = currentTiles;
        reloadTiles();
    }

    public void updateStateless(final ArrayList<Tile> tilesToShow) {

        // Changes only what the adapter shows, not currentTiles or tiles; adapter must already be
        // built. The redraw is posted to the UI thread.
        adapter.setTiles(tilesToShow);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

    }
}
