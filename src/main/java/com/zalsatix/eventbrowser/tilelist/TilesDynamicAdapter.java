/*
 * Feeds a ViewPager with one TileFragment per tile node on top of IliDynamicAdapter. The
 * constructor pages either one given node or the nodes of a tile list. updateNodes runs under the
 * shared synchronize lock, drops pages whose tiles are gone and prepends pages for tiles that come
 * before the first remaining one. getPageTitle reads each tile's title from its node's model.
 */
package com.zalsatix.eventbrowser.tilelist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.utils.IliDynamicAdapter;
import com.zalsatix.model.Tile;

import java.util.ArrayList;
import java.util.HashSet;

public class TilesDynamicAdapter extends IliDynamicAdapter {

    /**
     * With multiple false only the given node is paged; otherwise each tile's node, in list order.
     */
    private static ArrayList<Node> arrangeNodes(boolean multiple, Node node,
            ArrayList<Tile> tiles) {
        ArrayList<Node> nodes = new ArrayList<Node>();

        if (!multiple) {
            nodes.add(node);
        } else {
            for (Tile t : tiles) {
                nodes.add(t.getNode());
            }
        }

        return nodes;
    }

    public TilesDynamicAdapter(FragmentManager fm, ViewPager pager,
            boolean multiple, Node node, ArrayList<Tile> tiles) {
        super(fm, pager, arrangeNodes(multiple, node, tiles));

        super.initialize();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Tile tile = (Tile) this.getNodes().get(position).getModel();
        return tile.getTitle();
    }

    @Override
    protected Fragment createFragment(Node node) {
        final Bundle args = new Bundle();
        // Uses the same "node" key that TileListFragment's bundles read.
        args.putSerializable("node", node);

        TileFragment fragment = IliApplication.getInstance().getDispatcher().getTileFragmentInstance();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean updateNodes(Node synchronizedNode,
            ArrayList<Node> nodes, ArrayList<String> deactivated) {

        synchronized (synchronize) {

            ArrayList<Tile> newTiles = new ArrayList<Tile>(nodes.size());
            for (Node n : nodes) {
                newTiles.add((Tile) n.getModel());
            }

            // node ids of the tiles, prefixed with "tile"
            HashSet<String> updatedIds = new HashSet<String>();

            for (Tile tile : newTiles) {
                // Existing page nodes carry ids of the form "tile" plus the tile id, so tile id 42
                // matches "tile42".
                updatedIds.add("tile" + tile.getId());
            }

            boolean isNew = false;

            // Removes a node and its fragment at the same index, keeping the two lists aligned.
            for (int i = 0; i < changedNodes.size(); i++) {
                if (!updatedIds.contains(changedNodes.get(i).getId())) {
                    changedNodes.remove(i);
                    changedFragments.remove(i);
                    i--;
                    isNew = true;
                }
            }

            // Defaults to the full size, so when no page remains every new tile is prepended.
            int index = newTiles.size();

            if (changedNodes.size() > 0) {
                Node existing = changedNodes.get(0);

                for (int i = 0; i < newTiles.size(); i++) {
                    // Example: new tiles [X,Y,Z] with Y as the first remaining page gives index 1,
                    // so only X is prepended.
                    if (existing.getId().equals("tile" + newTiles.get(i).getId())) {
                        index = i;
                        break;
                    }
                }
            }

            // prepend the tiles that come before the first existing node
            for (int i = index - 1; i >= 0; i--) {
                // Walking backwards while inserting at 0 keeps the tiles in their list order.
                Node node = newTiles.get(i).getNode();
                changedNodes.add(0, node);
                changedFragments.add(0, this.createFragment(node));
                isNew = true;
            }

            // True when any page was removed or added.
            return isNew;
        }
    }

    @Override
    protected IliDynamicAdapter instance() {
        // A fresh multi-page instance with no nodes.
        return new TilesDynamicAdapter(fm, pager, true, null, new ArrayList<Tile>());
    }
}
