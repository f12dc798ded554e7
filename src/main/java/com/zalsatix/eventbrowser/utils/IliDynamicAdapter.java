package com.zalsatix.eventbrowser.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.zalsatix.datastructure.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of nodes whose fragments are built up front and kept in a list
 * parallel to the nodes. Subclasses merge updates into both lists in updateNodes.
 */
public abstract class IliDynamicAdapter extends FragmentPagerAdapter {

    protected FragmentManager fm;
    protected ViewPager pager;
    protected final Object synchronize = new Object();
    protected ArrayList<Node> changedNodes;
    protected ArrayList<Fragment> changedFragments;

    public IliDynamicAdapter(FragmentManager fm, ViewPager pager, ArrayList<Node> nodes) {
        super(fm);
        this.fm = fm;
        this.pager = pager;
        this.changedNodes = new ArrayList<>(nodes);
        this.changedFragments = new ArrayList<>();
    }

    /**
     * Builds one fragment per node. Subclasses call it once their constructor has run.
     */
    protected void initialize() {
        synchronized (synchronize) {
            changedFragments.clear();
            for (Node node : changedNodes) {
                changedFragments.add(createFragment(node));
            }
        }
    }

    /**
     * Builds the fragment for one node.
     */
    protected abstract Fragment createFragment(Node node);

    /**
     * Merges new nodes and deactivated ids into changedNodes/changedFragments. Returns true when
     * pages were added or removed.
     */
    protected abstract boolean updateNodes(Node synchronizedNode, ArrayList<Node> nodes, ArrayList<String> deactivated);

    /**
     * Returns a new empty adapter of the same kind.
     */
    protected abstract IliDynamicAdapter instance();

    /**
     * Merges an update and refreshes the pager when pages were added or removed.
     */
    public void update(Node synchronizedNode, ArrayList<Node> nodes, ArrayList<String> deactivated) {
        if (updateNodes(synchronizedNode, nodes, deactivated)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the nodes currently shown, one per page.
     */
    public List<Node> getNodes() {
        return changedNodes;
    }

    /**
     * Returns the fragment of the given page, or null when out of range.
     */
    public Fragment getFragmentAt(int position) {
        if (position < 0 || position >= changedFragments.size()) {
            return null;
        }
        return changedFragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return changedFragments.get(position);
    }

    @Override
    public int getCount() {
        return changedNodes.size();
    }

    @Override
    public long getItemId(int position) {
        return changedNodes.get(position).getId().hashCode();
    }

    @Override
    public int getItemPosition(Object object) {
        int index = changedFragments.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }
}
