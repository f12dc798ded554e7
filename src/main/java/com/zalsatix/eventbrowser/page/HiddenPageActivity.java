/*
 * Opens a single page that has no tab, taking its node from the intent extra. The shortcut node
 * from the extra is swapped for the page's full node in the cached tree when there is one. The
 * toolbar and backgrounds are set up before one PageFragment is added under a fixed tag. The tag
 * is also used to look up the current page, so search, tile callbacks and the emoticon panel go to
 * that fragment. Square taps come in through handleOnItemSelected.
 */
package com.zalsatix.eventbrowser.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Page;
import com.zalsatix.model.Square;

/**
 * Shows one page that is not among the tabs (extras "hiddenNode" and "hiddenTitle") under a
 * toolbar with its title and a back button.
 */
public class HiddenPageActivity extends BasePageActivity {

    public static final String EXTRA_HIDDEN_NODE = "hiddenNode";
    public static final String EXTRA_HIDDEN_TITLE = "hiddenTitle";
    /**
     * The same tag is used to add the fragment and to find it again.
     */
    private static final String PAGE_FRAGMENT_TAG = "HIDDEN_PAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        node = (Node) getIntent().getSerializableExtra(EXTRA_HIDDEN_NODE);
        // Without a node there is nothing to show, so the screen closes before any layout is set.
        if (node == null) {
            finish();
            return;
        }
        // A square's link to a page is a shortcut node without the page's squares; the page's own
        // node in the tree holds them.
        Node pageNode = IliApplication.getInstance().getCacheTree() == null ? null
                : IliApplication.getInstance().getCacheTree().getNode(((Page) node.getModel()).getId(), "page");
        // When the tree lacks the page, the shortcut node from the extra is shown as it is.
        if (pageNode != null) {
            node = pageNode;
        }
        setContentView(R.layout.hidden_page_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The action bar's own title is turned off; the title from the extra goes to
            // setToolbar instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        setToolbar(toolbar, getIntent().getStringExtra(EXTRA_HIDDEN_TITLE));
        styleActionBar((Page) node.getModel());
        setupBackgrounds();

        setUpContent();
        toolBarController(true);
        super.onCreateEnd(savedInstanceState);
    }

    @Override
    void setUpContent() {
        // After a recreation the fragment manager restores the tagged fragment, so adding it again
        // would stack a second page.
        if (getSupportFragmentManager().findFragmentByTag(PAGE_FRAGMENT_TAG) == null) {
            Bundle args = new Bundle();
            args.putSerializable("node", node);
            PageFragment fragment = IliApplication.getInstance().getDispatcher().getPageFragmentInstance();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.hidden_page_container, fragment, PAGE_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected Fragment getCurrentPageFragment() {
        // This screen has no pages adapter, so the base lookup would give null.
        return getSupportFragmentManager().findFragmentByTag(PAGE_FRAGMENT_TAG);
    }

    /**
     * Starts the square's target. A page target goes to its tab in the page activity, or to
     * another hidden page screen.
     */
    @Override
    void handleOnItemSelected(Intent intentOfTile, Node nodeToOpen, Square clickedSquare) {
        Intent intent = intentOfTile;
        if (intent == null) {
            // With no intent, only a page node is opened; anything else is ignored.
            if (nodeToOpen == null || nodeToOpen.getType() != NodeType.Page) {
                return;
            }
            // "menu" is the server type for pages.
            intent = getLinkedIntent(nodeToOpen, "menu");
        } else if ("emptyLink".equals(intent.getStringExtra("tile"))) {
            return;
        }
        IliActivity.addNotificationMark(intent, clickedSquare.getLinkto(), clickedSquare.getLinkId());
        IliApplication.getInstance().getNotificationTracker().markVisited(nodeToOpen);
        startActivity(intent);
    }

    @Override
    protected void search(String query) {
        Fragment fragment = getCurrentPageFragment();
        if (fragment instanceof PageFragment) {
            ((PageFragment) fragment).search(query);
        }
    }
}
