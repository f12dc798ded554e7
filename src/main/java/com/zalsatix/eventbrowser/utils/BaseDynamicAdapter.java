package com.zalsatix.eventbrowser.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalsatix.datastructure.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager adapter with one fragment per node. Fragments are keyed by their node's id, so after
 * updateNodes and notifyDataSetChanged a node that is still present keeps its fragment (rebound
 * through refreshItem to the new node object, at its new position) and a node that is gone loses
 * it.
 */
public abstract class BaseDynamicAdapter extends FragmentPagerAdapter {

    protected List<Node> currentNodes;
    private final Map<String, Fragment> fragmentsByNodeId = new HashMap<>();
    private Fragment currentFragment;

    public BaseDynamicAdapter(FragmentManager fm, List<Node> nodes) {
        super(fm);
        this.currentNodes = nodes == null ? new ArrayList<Node>() : new ArrayList<>(nodes);
    }

    /**
     * Builds the fragment that shows the given node.
     */
    protected abstract Fragment createFragmentFromNode(Node node);

    /**
     * Returns the node (of this adapter's list) that the given fragment stands for.
     */
    protected abstract Node getNodeFromFragment(Fragment f);

    /**
     * Rebinds a live fragment to the node now at position i.
     */
    protected abstract void refreshItem(Fragment f, int i);

    /**
     * Opens a tile inside the current page, when the current page can do so.
     */
    public abstract void openTile(Node tile, String pageId);

    @Override
    public Fragment getItem(int position) {
        return createFragmentFromNode(currentNodes.get(position));
    }

    @Override
    public int getCount() {
        return currentNodes.size();
    }

    @Override
    public long getItemId(int position) {
        return currentNodes.get(position).getId().hashCode();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentsByNodeId.put(currentNodes.get(position).getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentsByNodeId.values().remove(object);
        if (object == currentFragment) {
            currentFragment = null;
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (Fragment) object;
    }

    /**
     * Finds the fragment's node in the current list: a fragment whose node is gone is dropped,
     * one whose node is still there is rebound to it and keeps its place.
     */
    @Override
    public int getItemPosition(Object object) {
        Fragment fragment = (Fragment) object;
        Node node = getNodeFromFragment(fragment);
        int index = indexOfNode(node);
        if (index < 0) {
            return POSITION_NONE;
        }
        refreshItem(fragment, index);
        return index;
    }

    private int indexOfNode(Node node) {
        if (node == null) {
            return -1;
        }
        for (int i = 0; i < currentNodes.size(); i++) {
            if (currentNodes.get(i).getId().equals(node.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the fragment shown as the pager's current page, or null before the first layout.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Returns the live fragment at the given position, or null when it is not instantiated.
     */
    public Fragment getFragmentInstaceAt(int position) {
        if (position < 0 || position >= currentNodes.size()) {
            return null;
        }
        return fragmentsByNodeId.get(currentNodes.get(position).getId());
    }

    /**
     * Replaces the node list; call notifyDataSetChanged afterwards to rebind the pages.
     */
    public void updateNodes(List<Node> nodes) {
        this.currentNodes = new ArrayList<>(nodes);
    }

    public Node getNodeAt(int position) {
        return currentNodes.get(position);
    }
}
