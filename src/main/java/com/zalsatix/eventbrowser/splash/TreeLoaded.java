package com.zalsatix.eventbrowser.splash;

/**
 * Told when IliApplication.loadTree has finished, whether the tree was refreshed or the load
 * failed (the cached tree, if any, is then kept).
 */
public interface TreeLoaded {

    void onTreeLoaded();
}
