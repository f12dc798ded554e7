package com.zalsatix.plugins;

import android.os.Bundle;
import android.view.Menu;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;

/**
 * A plugin attached to an IliActivity. The activity forwards its lifecycle to each plugin through
 * its matching *End methods, in the order the plugins were added.
 */
public interface IActivityPlugin {

    /**
     * Called when the plugin is added, with the activity's node (may be null). Throwing here keeps
     * the plugin out of the activity.
     */
    void onAddPlugin(IliActivity activity, Node node);

    void onRemovePlugin(IliActivity activity);

    void onCreate(IliActivity activity, Bundle savedInstanceState);

    void onStart(IliActivity activity);

    void onResume(IliActivity activity);

    void onCreateOptionsMenu(IliActivity activity, Menu menu);

    void onPrepareOptionsMenu(IliActivity activity);

    void onPause(IliActivity activity);

    void onSaveInstanceState(IliActivity activity, Bundle outState);

    void onStop(IliActivity activity);

    void onRestart(IliActivity activity);

    void onDestroy(IliActivity activity);
}
