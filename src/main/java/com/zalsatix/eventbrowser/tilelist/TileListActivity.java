/*
 * Shows a tile list fragment and opens a selected tile in one of two ways. In two-pane layouts,
 * which contain tile_detail_container, it opens in a side detail fragment; otherwise a
 * TileNavigatorFragment replaces the list and is pushed on the back stack. The activity's node and
 * the selected child id, currentNodeId, are kept across recreation, and a back-stack listener
 * clears the id once no navigator entry remains. Callbacks from the list fragment add or remove
 * the node's children, and after refreshes they keep the selection in line with the current tiles.
 * The list fragment's polling timer is started in onResume at a foreground or background period
 * and stopped in onPause and onDestroy.
 */
package com.zalsatix.eventbrowser.tilelist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tiledetail.TileNavigatorFragment;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Tile;

import java.util.ArrayList;

/**
 * An activity representing a list of tiles. On single-pane devices,
 * selecting a tile replaces the list with a {@link TileNavigatorFragment}.
 * In two-pane mode, the list is shown on the left and the selected
 * tile's details on the right.
 */
public class TileListActivity extends IliActivity implements TileListFragment.Callback, TileNavigatorFragment.Callback, TileFragment.LiveStreamListener {

    /**
     * Used both as the navigator's fragment tag and as its back-stack entry name; the back-stack
     * listener matches on the name.
     */
    public static final String TILE_NAVIGATOR_TAG = "TILE_NAVIGATOR";
    public static final String SELECTED_CHILD_NODE = "selectedChildNode";
    public static final String SELECTED_ID = "SELECTED_ID";
    public static final String INTENT_CATEGORIES_LIST = "categories_list";
    public static final String INTENT_STATIC_LIST = "static_list";
    public static final String INTENT_TITLE = "title";
    public static final String INTENT_LIVESTREAM_EVENT = "livestream_event";
    /**
     * When this intent flag is true, back finishes the activity instead of popping fragments. The
     * flag is read from the intent each time and is never saved.
     */
    public static final String FROM_PAGE = "straightFromPage";
    private static final String TILE_LIST_TAG = "TILE_LIST";

    private boolean mTwoPane;
    private boolean categoriesList;
    private boolean staticList;
    /**
     * Id of the selected child node, or null while only the list is shown. In two-pane mode it is
     * also the tag of the detail fragment.
     */
    private String currentNodeId;
    private TileNavigatorFragment navigatorFragment;
    private String title;

    /**
     * Taken from the dispatcher on each onCreate, then replaced by the restored fragment if one
     * exists, so timer and search calls reach the fragment that is attached.
     */
    private TileListFragment listFragment;
    private boolean straightFromPage = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tile_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);


        title = getIntent().getStringExtra(INTENT_TITLE);
        setSupportActionBar(toolbar);
        setToolbar(toolbar, title);
        super.styleActionBar();
        super.toolBarController(true);

        // On a fresh start the node's children are cleared. After that, onItemTriggered adds
        // children and onItemDeactivated removes them.
        super.initNode(savedInstanceState);
        if (savedInstanceState == null) {
            this.node.removeChildren();
        }


        IliApplication iliApplication = IliApplication.getInstance();
        listFragment = iliApplication.getDispatcher().getTileListFragmentInstance();

        if (findViewById(R.id.tile_detail_container) != null) {
            // The detail container view is only present in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }

        // Saved state takes precedence over the intent. The selected id is only ever restored from
        // saved state.
        if (savedInstanceState != null) {
            this.categoriesList = savedInstanceState.getBoolean(INTENT_CATEGORIES_LIST, false);
            this.staticList = savedInstanceState.getBoolean(INTENT_STATIC_LIST, false);
            this.currentNodeId = savedInstanceState.getString(SELECTED_ID);
        } else {
            this.categoriesList = getIntent().getBooleanExtra(INTENT_CATEGORIES_LIST, false);
            this.staticList = getIntent().getBooleanExtra(INTENT_STATIC_LIST, false);
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {

                straightFromPage = data.getBoolean(FROM_PAGE, false);
            }
        }

        // When no back-stack entry is named TILE_NAVIGATOR_TAG, for example after back pops the
        // navigator, the selection is cleared.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean isList = true;
                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                    String name = getSupportFragmentManager().getBackStackEntryAt(i).getName();
                    if (name.equals(TILE_NAVIGATOR_TAG)) {
                        isList = false;
                        break;
                    }
                }
                if (isList) {
                    TileListActivity.this.currentNodeId = null;
                }
            }
        });

        // Finding a fragment by this tag means it was restored with the activity. Only when it is
        // absent is the dispatcher's fragment configured and added.
        Fragment listFragment = getSupportFragmentManager().findFragmentByTag(TILE_LIST_TAG);
        if (listFragment == null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("node", this.node);
            arguments.putBoolean("twoPane", mTwoPane);
            arguments.putBoolean(INTENT_CATEGORIES_LIST, this.categoriesList);
            arguments.putBoolean(INTENT_STATIC_LIST, this.staticList);
            arguments.putBoolean(FROM_PAGE, straightFromPage);
            // Arguments must be set before the fragment is committed into the container.
            this.listFragment.setArguments(arguments);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.tile_list_container, this.listFragment, TILE_LIST_TAG);
            transaction.commit();


            // The saved selection is reopened first; otherwise the child passed in the intent
            // extras is opened, if there is one.
            if (currentNodeId != null) {
                Node selectedNode = this.node.getChild(currentNodeId);
                onItemSelected(selectedNode, this.node.getId());
            } else if (intent != null) {
                Bundle data = intent.getExtras();
                if (data != null) {
                    Node selectedChild = (Node) data.getSerializable(SELECTED_CHILD_NODE);
                    if (selectedChild != null) {
                        onItemSelected(selectedChild, this.node.getId());
                    }
                }
            }
        } else {
            this.listFragment = (TileListFragment) listFragment;
            if (currentNodeId != null) {
                // A navigator brought back is kept in the field, where onClickStreamListener finds
                // it.
                navigatorFragment = (TileNavigatorFragment) getSupportFragmentManager().findFragmentByTag(TILE_NAVIGATOR_TAG);
                // When no navigator came back with the saved state, the saved selection is shown
                // again through onItemSelected.
                if (navigatorFragment == null){
                    Node selectedNode = this.node.getChild(currentNodeId);
                    onItemSelected(selectedNode, this.node.getId());
                }

            }
        }
        super.styleActionBar();
        super.onCreateEnd(savedInstanceState);

    }

    @Override
    public void onBackPressed() {
        if (straightFromPage) {
            finish();
        } else {
            super.onBackPressed();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the node, the two list flags and the selection, which onCreate reads back.
        outState.putSerializable("node", this.node);
        outState.putBoolean(INTENT_CATEGORIES_LIST, this.categoriesList);
        outState.putBoolean(INTENT_STATIC_LIST, this.staticList);
        outState.putString(SELECTED_ID, this.currentNodeId);
        super.onSaveInstanceStateEnd(outState);
    }

    /** Stop timer for this activity */
    @Override
    protected void onPause() {
        if (this.listFragment != null) {
            this.listFragment.stopTimer();
        }
        super.onPause();
        super.onPauseEnd();
    }

    /**
     * Starts the list timer and sets the activity title to the one
     * passed in the intent.
     */
    @Override
    protected void onResume() {
        int period;
        // The foreground period is used when the fragment manager finds the list by its tag, and
        // the background period otherwise.
        if (getSupportFragmentManager().findFragmentByTag(TILE_LIST_TAG) != null) {
            period = TileListFragment.QUERY_SERVER_FOREGROUND;
        } else {
            period = TileListFragment.QUERY_SERVER_BACKGROUND;
        }
        if (this.listFragment != null) {
            this.listFragment.startTimer(period);
        }

        if (title != null) {
            setTitle(title);
        }
        super.onResume();
        super.onResumeEnd();
    }

    /** Removes all views from the window and stops the list timer. */
    @Override
    protected void onDestroy() {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        if (this.listFragment != null) {
            this.listFragment.stopTimer();
        }
        super.onDestroy();
        super.onDestroyEnd();
    }

    @Override
    protected void search(String title) {
        if (listFragment != null) {
            listFragment.search(title);
        }
    }

    /**
     * Marks the selected node as visited and shows its details, either in the
     * detail pane or in a navigator fragment replacing the list.
     */
    @Override
    public void onItemSelected(Node selectedNode, String previousNodeId) {
        // The id is set before any fragment is shown, so saved state and the back-stack listener
        // see the new selection.
        this.currentNodeId = selectedNode.getId();
        IliApplication.getInstance().getNotificationTracker().markVisited(selectedNode);

        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            IliApplication iliApplication = IliApplication.getInstance();
            // The detail fragment is tagged with the node id, which lets onUpdate and
            // onClickStreamListener find it through currentNodeId.
            TileFragment fragment = iliApplication.getDispatcher().getTileFragmentInstance();

            Bundle arguments = new Bundle();
            arguments.putSerializable("node", selectedNode);
            arguments.putString("visibility", "true");
            arguments.putBoolean("mtwopane", mTwoPane);

            fragment.setArguments(arguments);


            getSupportFragmentManager().beginTransaction().replace(R.id.tile_detail_container, fragment, selectedNode.getId()).commit();

        } else {
            Bundle arguments = new Bundle();
            arguments.putSerializable("node", selectedNode);
            // The navigator gets the list's current tiles, and onUpdate later passes it refreshed
            // ones.
            arguments.putSerializable("tiles", this.listFragment.getCurrentTiles());
            arguments.putSerializable("mainTitle", this.title);
            this.navigatorFragment = new TileNavigatorFragment();
            this.navigatorFragment.setArguments(arguments);
            // The back-stack entry's name matches the tag, so the listener sees the navigator
            // until back pops it and the list returns.
            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.card_flip_left_in, R.anim.card_flip_left_out,
                    R.anim.card_flip_left_in, R.anim.card_flip_left_out)
                    .replace(R.id.tile_list_container, navigatorFragment, TILE_NAVIGATOR_TAG)
                    .addToBackStack(TILE_NAVIGATOR_TAG)
                    .commit();
            Handler handler = new Handler();
            // The switch to the background polling period is posted to this thread's looper, so it
            // runs after onItemSelected returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TileListActivity.this.listFragment.startTimer(TileListFragment.QUERY_SERVER_BACKGROUND);
                }
            });
        }
    }

    @Override
    public void onItemTriggered(Node n, String previousNodeId) {
        this.node.addChild(n);
    }

    @Override
    public void onUpdate(int pageID, String title) {
        // In two-pane mode an empty tile list removes the detail fragment and clears the
        // selection. If the selected node is missing from the refreshed tiles, the first tile is
        // selected instead.
        if (mTwoPane) {
            ArrayList<Tile> tiles = this.listFragment.getCurrentTiles();
            if (tiles == null || tiles.size() == 0) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(this.currentNodeId);
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
                this.currentNodeId = null;
                return;
            }
            boolean found = false;
            for (Tile tile : tiles) {
                // Node ids are "tile" followed by the tile id, so a tile with id 42 matches the
                // node id "tile42".
                String nodeId = "tile" + tile.getId();
                if (nodeId.equals(this.currentNodeId)) {
                    found = true;
                }
            }
            if (!found && tiles.size() > 0) {
                Tile tile = tiles.get(0);
                Node child = this.node.getChild(tile.getId(), "tile");
                onItemSelected(child, this.node.getId());
            }
        } else {
            // In single-pane mode the open navigator, if any, is given the refreshed tiles.
            TileNavigatorFragment navigatorFragment = (TileNavigatorFragment) getSupportFragmentManager().findFragmentByTag(TILE_NAVIGATOR_TAG);
            if (navigatorFragment != null) {
                navigatorFragment.updateTiles(this.listFragment.getCurrentTiles());
            }
        }
    }

    @Override
    public void onItemDeactivated(Node n, String previousNodeId) {
        this.node.removeChild(n);
    }

    @Override
    public void onTileChanged(String nodeId) {
        // Called when the navigator moves to another tile. The selection follows, and the new node
        // is marked visited.
        this.currentNodeId = nodeId;
        Node newNode = this.node.getChild(this.currentNodeId);
        IliApplication.getInstance().getNotificationTracker().markVisited(newNode);
    }

    @Override
    public void onClickStreamListener(LiveStream livestream) {
        // A navigator takes priority. Otherwise, in two-pane mode, the detail fragment tagged with
        // the selected id starts the stream.
        if (this.navigatorFragment != null) {
            this.navigatorFragment.onClickStreamListener(livestream);
        } else if (mTwoPane) {
            TileFragment tileFragment = (TileFragment) getSupportFragmentManager().findFragmentByTag(this.currentNodeId);
            if (tileFragment != null) {
                tileFragment.startNewLiveStream(livestream);
            }
        }
    }
}
