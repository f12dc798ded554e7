package com.zalsatix.eventbrowser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.page.IliNodeHelper;
import com.zalsatix.plugins.IFragmentPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's fragments: holds the content node the fragment shows, offers the search
 * hooks of the page screen and carries plugins, to which the subclass forwards its lifecycle by
 * calling the matching *End method (mirrors IliActivity's plugin support).
 */
public abstract class IliFragment extends Fragment implements IliNodeHelper {

    /** The node this fragment shows; set by the subclass (usually from the "node" argument). */
    protected Node node;

    private final ArrayList<IFragmentPlugin> pluginList = new ArrayList<>();

    /**
     * Returns the node this fragment shows, or null when none was set yet.
     */
    @Override
    public Node getNode() {
        return node;
    }

    /**
     * Binds this fragment to another node.
     */
    @Override
    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * Whether the page screen should offer its search field for this fragment. None by default.
     */
    public boolean supportsSearch() {
        return false;
    }

    /**
     * Filters the fragment's content by the query. Does nothing by default.
     */
    public void search(String query) {
    }

    /**
     * Drops any search filter. Does nothing by default.
     */
    public void clearSearch() {
    }

    /*************Plugin Support**************/

    /**
     * Whether the plugin may be added; all are by default.
     */
    protected boolean acceptsPlugin(IFragmentPlugin plugin) {
        return true;
    }

    /**
     * Adds the plugin once its onAddPlugin completes; a plugin whose onAddPlugin throws is logged
     * and dropped.
     */
    protected void addPlugin(IFragmentPlugin plugin) {
        if (acceptsPlugin(plugin)) {
            try {
                plugin.onAddPlugin(this, node);
            } catch (Exception e) {
                Log.e("PLUGIN ERROR", e.toString(), e);
                return;
            }
            pluginList.add(plugin);
        }
    }

    /**
     * Removes the plugin, calling its onRemovePlugin when it was added.
     */
    protected boolean removePlugin(IFragmentPlugin plugin) {
        if (pluginList.contains(plugin)) {
            plugin.onRemovePlugin(this);
        }
        return pluginList.remove(plugin);
    }

    /**
     * The plugins, in the order they were added.
     */
    protected List<IFragmentPlugin> getPluginList() {
        return pluginList;
    }

    protected void onCreateEnd(Bundle savedInstanceState) {
        for (IFragmentPlugin p : pluginList) {
            p.onCreate(this, savedInstanceState);
        }
    }

    protected void onCreateViewEnd(LayoutInflater inflater, View rootView, Bundle savedInstanceState) {
        for (IFragmentPlugin p : pluginList) {
            p.onCreateView(this, inflater, rootView, savedInstanceState);
        }
    }

    protected void onViewCreatedEnd(View view, Bundle savedInstanceState) {
        for (IFragmentPlugin p : pluginList) {
            p.onViewCreated(this, view, savedInstanceState);
        }
    }

    protected void onResumeEnd() {
        for (IFragmentPlugin p : pluginList) {
            p.onResume(this);
        }
    }

    protected void onPauseEnd() {
        for (IFragmentPlugin p : pluginList) {
            p.onPause(this);
        }
    }

    protected void onSaveInstanceStateEnd(Bundle outState) {
        for (IFragmentPlugin p : pluginList) {
            p.onSaveInstanceState(this, outState);
        }
    }

    protected void onStopEnd() {
        for (IFragmentPlugin p : pluginList) {
            p.onStop(this);
        }
    }

    protected void onDestroyEnd() {
        for (IFragmentPlugin p : pluginList) {
            p.onDestroy(this);
        }
    }
}
