package com.zalsatix.eventbrowser.livestream;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.IliNodeHelper;
import com.zalsatix.eventbrowser.tilelist.TileListActivity;
import com.zalsatix.eventbrowser.utils.BaseDynamicAdapter;
import com.zalsatix.eventbrowser.utils.IliDispatcher;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Page;
import com.zalsatix.model.Square;
import com.zalsatix.model.Tile;

import java.util.List;

/**
 * Pager adapter of the pages under a live stream's video: the chat, the stream squares' targets
 * (pages, tile lists, tiles) and the tiles that open in their own tab.
 */
public class LiveStreamAdapter extends BaseDynamicAdapter {

    private static final String TAG = "LiveStreamAdapter";

    private final LiveStream liveStream;

    public LiveStreamAdapter(FragmentManager fragmentManager, LiveStream liveStream, List<Node> nodes) {
        super(fragmentManager, nodes);
        this.liveStream = liveStream;
    }

    /**
     * Chat → chat fragment, Tile → tile fragment, Page → page fragment, TileList → an
     * AnimationFragment holding the list (so a tile picked from it opens in place), anything else
     * an empty AnimationFragment; each gets the node under "node".
     */
    @Override
    protected Fragment createFragmentFromNode(Node node) {
        IliDispatcher dispatcher = IliApplication.getInstance().getDispatcher();
        Bundle bundle = new Bundle();
        bundle.putSerializable("node", node);
        Fragment fragment;
        NodeType type = node.getType();
        if (type == NodeType.Chat) {
            fragment = dispatcher.getChatFragmentInstance();
        } else if (type == NodeType.Tile) {
            fragment = dispatcher.getTileFragmentInstance();
        } else if (type == NodeType.TileList) {
            bundle.putBoolean(TileListActivity.INTENT_LIVESTREAM_EVENT, true);
            fragment = dispatcher.getAnimationFragmentInstance();
        } else if (type == NodeType.Page) {
            fragment = dispatcher.getPageFragmentInstance();
        } else {
            // No page kind for other targets: an empty page keeps the tab.
            fragment = dispatcher.getAnimationFragmentInstance();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected Node getNodeFromFragment(Fragment fragment) {
        if (!(fragment instanceof IliNodeHelper)) {
            return null;
        }
        return ((IliNodeHelper) fragment).getNode();
    }

    @Override
    protected void refreshItem(Fragment fragment, int position) {
        if (fragment instanceof IliNodeHelper && position >= 0 && position < currentNodes.size()) {
            ((IliNodeHelper) fragment).setNode(currentNodes.get(position));
        }
    }

    /**
     * Titles: the title of the stream square the page came from; for the stream's own chat page the
     * chat title, for a tile in its own tab the tile's title, otherwise the page's own title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        Node node = currentNodes.get(position);
        NodeType type = node.getType();
        // The square whose target (looked up as LiveStreamFragment does) is this page; a polled page
        // hangs under the polled stream, whose squares may differ from the first one's.
        boolean polled = node.getParent() != null && node.getParent().getModel() instanceof LiveStream;
        LiveStream stream = polled ? (LiveStream) node.getParent().getModel() : liveStream;
        Node streamNode = polled ? node.getParent() : stream == null ? null : stream.getNode();
        Square[] squares = stream == null ? null : stream.getStreamSquares();
        if (streamNode != null && squares != null) {
            for (Square square : squares) {
                String squareId = square.getId();
                if (squareId == null) {
                    continue;
                }
                if (squareId.indexOf('_') != -1) {
                    squareId = squareId.substring(0, squareId.indexOf('_'));
                }
                Node target = streamNode.getChild(squareId, square.getLinkto());
                if (target != null && target.getId().equals(node.getId()) && square.getTitle() != null) {
                    return square.getTitle();
                }
            }
        }
        if (type == NodeType.Chat) {
            return IliApplication.getInstance().getString(R.string.chat_tab_title);
        }
        String title = null;
        if (type == NodeType.Tile) {
            title = ((Tile) node.getModel()).getTitle();
        } else if (node.getModel() instanceof Page) {
            title = ((Page) node.getModel()).getTitle();
        }
        return title == null ? "" : title;
    }

    /**
     * Opens the tile inside the current page when that page is an AnimationFragment.
     */
    @Override
    public void openTile(Node tile, String filterId) {
        Fragment current = getCurrentFragment();
        if (current instanceof AnimationFragment) {
            ((AnimationFragment) current).openTile(tile);
        }
    }

    /**
     * The chat page's node, or null when the stream has no chat page.
     */
    public Node getChatNodeInAdapter() {
        if (currentNodes == null) {
            return null;
        }
        for (Node node : currentNodes) {
            if (node.getType() == NodeType.Chat) {
                return node;
            }
        }
        return null;
    }
}
