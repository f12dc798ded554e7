package com.zalsatix.plugins.livestream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.plugins.BaseFragmentPlugin;
import com.zalsatix.view.IliVideoView;

/**
 * Base of the live stream plugins, which add their view to the video's controller bar (the
 * media controller's mediaControllerViewStubLayout).
 */
public abstract class LiveStreamBasePlugin extends BaseFragmentPlugin {

    /**
     * Adds the plugin's view at the end of the controller bar.
     */
    @Override
    public void onCreateView(IliFragment fragment, LayoutInflater inflater, View rootView, Bundle savedInstanceState) {
        onCreateView(fragment, inflater, rootView, -1, savedInstanceState);
    }

    /**
     * Adds the plugin's view to the controller bar at the index, or at the end for -1.
     */
    public void onCreateView(IliFragment fragment, LayoutInflater inflater, View rootView, int index, Bundle savedInstanceState) {
    }

    /**
     * The live stream's video view inside the fragment's root view.
     */
    protected IliVideoView getVideoView(View rootView) {
        return (IliVideoView) rootView.findViewById(LiveStreamFragment.VIDEO_PLAYER_ID);
    }

    /**
     * The controller bar the plugins add their views to.
     */
    protected ViewGroup getControllerBar(View rootView) {
        IliVideoView videoView = getVideoView(rootView);
        if (videoView == null || videoView.getMediaControllers() == null) {
            return null;
        }
        return (ViewGroup) videoView.getMediaControllers().findViewById(R.id.mediaControllerViewStubLayout);
    }

    /**
     * Inflates the layout into the controller bar at the index (-1: at the end) and returns it, or
     * null when there is no bar.
     */
    protected View addToControllerBar(LayoutInflater inflater, View rootView, int layoutRes, int index) {
        ViewGroup bar = getControllerBar(rootView);
        if (bar == null) {
            return null;
        }
        View view = inflater.inflate(layoutRes, bar, false);
        if (index > -1 && index <= bar.getChildCount()) {
            bar.addView(view, index);
        } else {
            bar.addView(view);
        }
        return view;
    }

    /**
     * Removes the plugin's view from its parent.
     */
    protected void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
