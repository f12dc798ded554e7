/*
 * Adds a view counter to the controller bar. onCreateView inflates it and runs one update. Each
 * onUpdate either hides the counter or asks the backend for the stream's total views, and shows
 * the number when the answer arrives.
 */
package com.zalsatix.plugins.livestream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.LiveStream;
import com.zalsatix.network.NetworkResponseHandler;

/**
 * Shows the stream's total views (from the backend, refreshed on each poll) in the controller bar,
 * when the stream asks for it.
 */
public class LifeStreamViewersPlugin extends LiveStreamBasePlugin implements LiveStreamListener {

    private View viewersLayout;
    private TextView viewersCount;

    @Override
    public void onCreateView(IliFragment fragment, LayoutInflater inflater, View rootView, int index, Bundle savedInstanceState) {
        // Null without a controller bar; onUpdate then returns at once.
        viewersLayout = addToControllerBar(inflater, rootView, R.layout.plugin_viewers, index);
        if (viewersLayout == null) {
            return;
        }
        viewersCount = (TextView) viewersLayout.findViewById(R.id.viewersCount);
        if (fragment instanceof LiveStreamFragment) {
            onUpdate(((LiveStreamFragment) fragment).getLiveStream());
        }
    }

    /**
     * Shows the counter when the stream asks for it, with the stream's total views from the backend.
     */
    @Override
    public void onUpdate(LiveStream liveStream) {
        if (viewersLayout == null || liveStream == null) {
            return;
        }
        // The flag is a Boolean that may be null, which counts as false; either this flag or
        // shouldShowViewersCounter is enough to show the counter.
        Boolean showCurrent = liveStream.getShowCurrentViewers();
        boolean show = liveStream.shouldShowViewersCounter() || (showCurrent != null && showCurrent);
        // Without a stream id there is nothing to ask the backend for, so the counter is hidden.
        if (!show || liveStream.getId() == null) {
            viewersLayout.setVisibility(View.GONE);
            return;
        }
        // One request goes out per update; until its answer arrives, the counter keeps its
        // previous text and visibility.
        IliApplication.getInstance().getIliRequester().getLivestreamTotalViews(liveStream.getId(),
                new NetworkResponseHandler<Long>() {
                    @Override
                    public void onSuccess(Long views) {
                        // The answer can arrive after onRemovePlugin has nulled the layout, and is
                        // then dropped; a null count also changes nothing.
                        if (viewersLayout != null && views != null) {
                            viewersCount.setText(String.valueOf(views));
                            viewersLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {
                    }

                    @Override
                    public void onRequestAddedToQueue(int requestId) {
                    }
                });
    }

    @Override
    public void onRemovePlugin(IliFragment fragment) {
        removeFromParent(viewersLayout);
        viewersLayout = null;
    }
}
