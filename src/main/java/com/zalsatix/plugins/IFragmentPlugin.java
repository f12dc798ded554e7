package com.zalsatix.plugins;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliFragment;

/**
 * A plugin attached to an IliFragment. The fragment forwards its lifecycle to each plugin through
 * its matching *End methods, in the order the plugins were added.
 */
public interface IFragmentPlugin {

    /**
     * Called when the plugin is added to the fragment, with the fragment's node (may be null).
     */
    void onAddPlugin(IliFragment fragment, Node node);

    /**
     * Called when the plugin is removed from the fragment.
     */
    void onRemovePlugin(IliFragment fragment);

    void onCreate(IliFragment fragment, Bundle savedInstanceState);

    /**
     * Called once the fragment has inflated its root view.
     */
    void onCreateView(IliFragment fragment, LayoutInflater inflater, View rootView,
                      Bundle savedInstanceState);

    void onViewCreated(IliFragment fragment, View view, Bundle savedInstanceState);

    void onResume(IliFragment fragment);

    void onPause(IliFragment fragment);

    void onSaveInstanceState(IliFragment fragment, Bundle outState);

    void onStop(IliFragment fragment);

    void onDestroy(IliFragment fragment);
}
