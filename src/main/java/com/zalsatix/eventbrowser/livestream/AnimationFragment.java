package com.zalsatix.eventbrowser.livestream;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;

/**
 * A page that can open a tile inside itself: the tile slides in over the page's content and back
 * pops it. When its node is a tile list, the content is that list (a TileListFragment given the
 * same arguments). Subclasses with their own layout return their container from
 * getTileContainerId.
 */
public class AnimationFragment extends IliFragment {

    private static final String TAG = "AnimationFragment";
    public static final String TILE_TAG = "ANIMATION_TILE";
    private static final String CONTENT_TAG = "ANIMATION_CONTENT";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.getSerializable("node") != null) {
            node = (Node) args.getSerializable("node");
        }
        super.onCreateEnd(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.animation_fragment, container, false);
        FragmentManager fragmentManager = getChildFragmentManager();
        if (node != null && node.getType() == NodeType.TileList
                && fragmentManager.findFragmentByTag(CONTENT_TAG) == null) {
            Fragment list = IliApplication.getInstance().getDispatcher().getTileListFragmentInstance();
            list.setArguments(new Bundle(getArguments()));
            fragmentManager.beginTransaction().add(getTileContainerId(), list, CONTENT_TAG).commit();
        }
        super.onCreateViewEnd(inflater, view, savedInstanceState);
        return view;
    }

    /**
     * The container the tiles open in.
     */
    protected int getTileContainerId() {
        return R.id.animation_container;
    }

    /**
     * Opens the tile over this page with a slide animation; back closes it again.
     */
    public void openTile(Node tile) {
        if (tile == null || !isAdded()) {
            return;
        }
        Fragment tileFragment = IliApplication.getInstance().getDispatcher().getTileFragmentInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("node", tile);
        tileFragment.setArguments(bundle);
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down,
                        R.anim.slide_in_up, R.anim.slide_out_down)
                .add(getTileContainerId(), tileFragment, TILE_TAG)
                .addToBackStack(TILE_TAG)
                .commit();
    }

    /**
     * Closes the open tile; returns false when none is open.
     */
    public boolean closeTile() {
        if (!isAdded() || getChildFragmentManager().findFragmentByTag(TILE_TAG) == null) {
            return false;
        }
        getChildFragmentManager().popBackStack(TILE_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return true;
    }
}
