/*
 * Live stream screen for this app. It turns the sliding tab text, indicators and dividers white
 * and hides the drag video. It adds four live stream plugins and fixes the video controllers on
 * unlock. The controller timer runs with a 30 second interval.
 */
package com.zalsatix;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsatix.AlJarasTV.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.plugins.livestream.AnimatedTopGiverPlugin;
import com.zalsatix.plugins.livestream.LifeStreamViewersPlugin;
import com.zalsatix.plugins.livestream.LikePlugin;
import com.zalsatix.plugins.livestream.SharePlugin;
import com.zalsatix.view.SlidingTabLayout;

public class JarasLiveStreamFragment extends LiveStreamFragment {

    /**
     * 1000 * 30 milliseconds, which is 30 seconds, passed to startTimer in triggeringController.
     */
    private static final int INTERVAL = 1000 * 30;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set before super.onCreateView, so the value is already in place while the base class
        // builds the view.
        slidingTabsTextColor = Color.WHITE;

        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // This only works after super.onCreateView, since the tab layout is looked up in the view
        // it returns.
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.stream_sliding_tabs);
        slidingTabLayout.setSelectedIndicatorColors(Color.WHITE);
        slidingTabLayout.setDividerColors(Color.WHITE);
        hideDragVideo();
        return view;
    }

    @Override
    protected void addPlugins() {

        // Plugins are added in this order, each once, every time the base class calls addPlugins.
        addPlugin(new AnimatedTopGiverPlugin());
        addPlugin(new LikePlugin());
        addPlugin(new LifeStreamViewersPlugin());
        addPlugin(new SharePlugin());

    }

    @Override
    public void onUnLock() {
        videoView.fixControllers(true);
    }

    @Override
    protected void triggeringController() {
        startTimer(INTERVAL);
    }
}
