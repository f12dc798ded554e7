/*
 * Lets a fragment plugin implement IFragmentPlugin while overriding only some hooks: the fragment
 * can call any of the ten hooks, in any order, on a subclass, and the hooks it does not override
 * have no effect and keep no state.
 */
package com.zalsatix.plugins;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliFragment;

/**
 * Fragment plugin with empty bodies for every hook, so subclasses override only the ones they
 * need.
 */
public abstract class BaseFragmentPlugin implements IFragmentPlugin {

    /**
     * The node may be null, and nothing here keeps it; a subclass that needs it must store it
     * itself.
     */
    @Override
    public void onAddPlugin(IliFragment fragment, Node node) {
    }

    @Override
    public void onRemovePlugin(IliFragment fragment) {
    }

    @Override
    public void onCreate(IliFragment fragment, Bundle savedInstanceState) {
    }

    @Override
    public void onCreateView(IliFragment fragment, LayoutInflater inflater, View rootView,
                             Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(IliFragment fragment, View view, Bundle savedInstanceState) {
    }

    @Override
    public void onResume(IliFragment fragment) {
    }

    @Override
    public void onPause(IliFragment fragment) {
    }

    @Override
    public void onSaveInstanceState(IliFragment fragment, Bundle outState) {
    }

    @Override
    public void onStop(IliFragment fragment) {
    }

    @Override
    public void onDestroy(IliFragment fragment) {
    }
}
