package com.zalsatix.eventbrowser.page;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.livestream.AnimationFragment;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.eventbrowser.tilelist.TileListFragment;
import com.zalsatix.model.Square;

/**
 * Common base of the activities that show pages of squares. It receives square clicks from its
 * page fragments and tile clicks from tile lists shown as pages, and hands them on.
 */
public abstract class BasePageActivity extends IliActivity implements PageFragment.Callback, TileListFragment.Callback {

    protected ViewPager mViewPager;
    protected PagesAdapter pagesAdapter;

    /**
     * Builds the activity's content once the layout is set.
     */
    abstract void setUpContent();

    /**
     * Opens what a tapped square links to. intentOfTile is the intent built by
     * onItemSelectedCommonBehaviour, null when the target is a page.
     */
    abstract void handleOnItemSelected(Intent intentOfTile, Node nodeToOpen, Square clickedSquare);

    /**
     * Closes the gift (emoticon) panel of the current live stream page. Returns true when a panel
     * was open.
     */
    boolean closeEmoticons() {
        Fragment current = getCurrentPageFragment();
        if (current instanceof LiveStreamFragment) {
            return ((LiveStreamFragment) current).closeEmoticons();
        }
        return false;
    }

    /**
     * Returns the fragment of the page being shown, or null.
     */
    protected Fragment getCurrentPageFragment() {
        return pagesAdapter == null ? null : pagesAdapter.getCurrentFragment();
    }

    @Override
    public void onItemSelected(Node node, Square square) {
        handleOnItemSelected(onItemSelectedCommonBehaviour(node, square), node, square);
    }

    /**
     * A tile tapped in a tile list: a page that holds the list itself (a live stream page) gets
     * it, a page that animates tiles opens it in place, otherwise the tile screen opens.
     */
    @Override
    public void onItemSelected(Node node, String eventUsedId) {
        Fragment current = getCurrentPageFragment();
        if (current instanceof TileListFragment.Callback) {
            ((TileListFragment.Callback) current).onItemSelected(node, eventUsedId);
        } else if (current instanceof AnimationFragment) {
            pagesAdapter.openTile(node, eventUsedId);
        } else {
            Intent intent = getLinkedIntent(node, "tile");
            if (intent.getComponent() != null) {
                IliApplication.getInstance().getNotificationTracker().markVisited(node);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onItemTriggered(Node node, String eventUsedId) {
        Fragment current = getCurrentPageFragment();
        if (current instanceof TileListFragment.Callback) {
            ((TileListFragment.Callback) current).onItemTriggered(node, eventUsedId);
        }
    }

    @Override
    public void onItemDeactivated(Node node, String eventUsedId) {
        Fragment current = getCurrentPageFragment();
        if (current instanceof TileListFragment.Callback) {
            ((TileListFragment.Callback) current).onItemDeactivated(node, eventUsedId);
        }
    }

    @Override
    public void onUpdate(int size, String id) {
        Fragment current = getCurrentPageFragment();
        if (current instanceof TileListFragment.Callback) {
            ((TileListFragment.Callback) current).onUpdate(size, id);
        }
    }
}
