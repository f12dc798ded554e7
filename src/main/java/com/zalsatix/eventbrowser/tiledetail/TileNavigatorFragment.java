package com.zalsatix.eventbrowser.tiledetail;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tilelist.TilesDynamicAdapter;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Tile;

import java.util.ArrayList;

/**
 * Swipeable pager over the tiles of a list, opened on the selected one (arguments "node" = the
 * selected tile's node, "tiles" = the list's tiles, "mainTitle"). The host is told which tile is
 * shown after each swipe.
 */
public class TileNavigatorFragment extends Fragment implements TileFragment.LiveStreamListener {

    /**
     * Told the node id of the tile shown after a page change.
     */
    public interface Callback {
        void onTileChanged(String nodeId);
    }

    private ViewPager pager;
    private TilesDynamicAdapter adapter;
    private Callback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callback) {
            callback = (Callback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tile_navigator_fragment, container, false);
        pager = (ViewPager) view.findViewById(R.id.tile_navigator_pager);

        Node selected = (Node) getArguments().getSerializable("node");
        ArrayList<Tile> tiles = (ArrayList<Tile>) getArguments().getSerializable("tiles");
        if (tiles == null) {
            tiles = new ArrayList<>();
        }
        attachNodes(tiles);

        adapter = new TilesDynamicAdapter(getChildFragmentManager(), pager, true, selected, tiles);
        pager.setAdapter(adapter);
        int start = indexOf(selected);
        if (start > 0) {
            pager.setCurrentItem(start, false);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Node node = adapter.getNodes().get(position);
                for (int i = 0; i < adapter.getCount(); i++) {
                    Fragment fragment = adapter.getFragmentAt(i);
                    if (fragment instanceof TileFragment) {
                        ((TileFragment) fragment).onTileFocused(i == position);
                    }
                }
                if (callback != null) {
                    callback.onTileChanged(node.getId());
                }
            }
        });
        return view;
    }

    /**
     * Tiles that arrive without their node (e.g. copies) get a tile node, as the pager needs one
     * per tile.
     */
    private static void attachNodes(ArrayList<Tile> tiles) {
        for (Tile tile : tiles) {
            if (tile.getNode() == null) {
                new Node(tile.getId(), "tile", tile);
            }
        }
    }

    private int indexOf(Node node) {
        if (node == null) {
            return -1;
        }
        for (int i = 0; i < adapter.getNodes().size(); i++) {
            if (adapter.getNodes().get(i).getId().equals(node.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Merges the list's refreshed tiles into the pager: new tiles are added, removed ones dropped.
     */
    public void updateTiles(ArrayList<Tile> tiles) {
        if (adapter == null || tiles == null) {
            return;
        }
        attachNodes(tiles);
        ArrayList<Node> nodes = new ArrayList<>();
        for (Tile tile : tiles) {
            nodes.add(tile.getNode());
        }
        adapter.update(null, nodes, new ArrayList<String>());
    }

    /**
     * Plays the stream in the tile being shown.
     */
    @Override
    public void onClickStreamListener(LiveStream livestream) {
        if (adapter == null) {
            return;
        }
        Fragment current = adapter.getFragmentAt(pager.getCurrentItem());
        if (current instanceof TileFragment) {
            ((TileFragment) current).startNewLiveStream(livestream);
        }
    }
}
