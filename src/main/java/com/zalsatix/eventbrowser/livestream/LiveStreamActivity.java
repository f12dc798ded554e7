/*
 * Hosts a live-stream screen: onCreate sets the toolbar from the "title" extra, restores the node
 * through initNode and adds a single LiveStreamFragment under a fixed tag, or closes the screen
 * when no node is available. Every later step finds that fragment again by the same tag. The back
 * key and each page, tile-list and tile callback are passed to it. A callback that arrives while
 * no fragment is attached is dropped.
 */
package com.zalsatix.eventbrowser.livestream;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageFragment;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tilelist.TileListFragment;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Square;

/**
 * Shows a live stream (extras "node", a LiveStream node, and "title") on its own screen. The
 * callbacks of the pages under the video reach this activity and are handed to the fragment.
 */
public class LiveStreamActivity extends IliActivity
        implements TileListFragment.Callback, PageFragment.Callback, TileFragment.LiveStreamListener {

    private static final String TAG = "LiveStreamActivity";
    /**
     * Used both to add the fragment and to look it up again, so the two uses must keep the same
     * tag.
     */
    private static final String LIVE_STREAM_FRAGMENT_TAG = "LIVE_STREAM_FRAGMENT";
    public static final String INTENT_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livestream);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setToolbar(toolbar, getIntent().getStringExtra(INTENT_TITLE));
        super.styleActionBar();

        // initNode fills the inherited node field from the saved state or the intent. With no node
        // the activity finishes before any fragment is added, and the return keeps the rest of
        // onCreate from running.
        super.initNode(savedInstanceState);
        if (node == null) {
            finish();
            return;
        }

        // After recreation the fragment manager restores the earlier fragment under its tag.
        // Creating one only when the lookup is empty keeps a second copy out of the container.
        if (getLiveStreamFragment() == null) {
            LiveStreamFragment fragment = IliApplication.getInstance().getDispatcher().getLiveStreamFragmentInstance();
            Bundle bundle = new Bundle();
            // The fragment reads its stream from the "node" argument, the same key the pager
            // adapter uses for its pages.
            bundle.putSerializable("node", node);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.livestream_container, fragment, LIVE_STREAM_FRAGMENT_TAG)
                    .commit();
        }
    }

    private LiveStreamFragment getLiveStreamFragment() {
        return (LiveStreamFragment) getSupportFragmentManager().findFragmentByTag(LIVE_STREAM_FRAGMENT_TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the node under INTENT_NODE puts it in the bundle that onCreate later hands to
        // initNode.
        outState.putSerializable(INTENT_NODE, node);
    }

    /**
     * Back first closes the gift panel, then a tile opened inside the current page, and only then
     * leaves.
     */
    @Override
    public void onBackPressed() {
        LiveStreamFragment fragment = getLiveStreamFragment();
        if (fragment != null) {
            // closeEmoticons returns true when it closed the panel, and that consumes this back
            // press.
            if (fragment.closeEmoticons()) {
                return;
            }
            LiveStreamAdapter adapter = fragment.getLiveStreamAdapter();
            if (adapter != null) {
                Fragment current = adapter.getCurrentFragment();
                // A back press is consumed only when the current page is an AnimationFragment and
                // closeTile reports that it closed a tile. Any other page falls through to the
                // default back handling.
                if (current instanceof AnimationFragment && ((AnimationFragment) current).closeTile()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onItemSelected(Node node, String eventUsedId) {
        // The lookup runs on each call, so an event that arrives before the fragment is added, or
        // after it is removed, is ignored.
        LiveStreamFragment fragment = getLiveStreamFragment();
        if (fragment != null) {
            fragment.onItemSelected(node, eventUsedId);
        }
    }

    @Override
    public void onItemTriggered(Node node, String eventUsedId) {
        LiveStreamFragment fragment = getLiveStreamFragment();
        if (fragment != null) {
            fragment.onItemTriggered(node, eventUsedId);
        }
    }

    @Override
    public void onItemDeactivated(Node node, String eventUsedId) {
        LiveStreamFragment fragment = getLiveStreamFragment();
        if (fragment != null) {
            fragment.onItemDeactivated(node, eventUsedId);
        }
    }

    @Override
    public void onUpdate(int size, String id) {
        LiveStreamFragment fragment = getLiveStreamFragment();
        if (fragment != null) {
            fragment.onUpdate(size, id);
        }
    }

    @Override
    public void onItemSelected(Node node, Square square) {
        LiveStreamFragment fragment = getLiveStreamFragment();
        if (fragment != null) {
            fragment.onItemSelected(node, square);
        }
    }

    @Override
    public void onClickStreamListener(LiveStream liveStream) {
        LiveStreamFragment fragment = getLiveStreamFragment();
        if (fragment != null) {
            fragment.onClickStreamListener(liveStream);
        }
    }
}
