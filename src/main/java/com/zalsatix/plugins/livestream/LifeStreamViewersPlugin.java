package com.zalsatix.plugins.livestream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.LiveStream;

/**
 * Shows the stream's viewer count in the controller bar, when the stream asks for it.
 */
public class LifeStreamViewersPlugin extends LiveStreamBasePlugin implements LiveStreamListener {

    private View viewersLayout;
    private TextView viewersCount;

    @Override
    public void onCreateView(IliFragment fragment, LayoutInflater inflater, View rootView, int index, Bundle savedInstanceState) {
        viewersLayout = addToControllerBar(inflater, rootView, R.layout.plugin_viewers, index);
        if (viewersLayout == null) {
            return;
        }
        viewersCount = (TextView) viewersLayout.findViewById(R.id.viewersCount);
        if (fragment instanceof LiveStreamFragment) {
            onUpdate(((LiveStreamFragment) fragment).getLiveStream());
        }
    }

    @Override
    public void onUpdate(LiveStream liveStream) {
        if (viewersLayout == null || liveStream == null) {
            return;
        }
        Boolean showCurrent = liveStream.getShowCurrentViewers();
        boolean show = liveStream.shouldShowViewersCounter() || (showCurrent != null && showCurrent);
        String viewers = liveStream.getNumberOfViewers();
        if (show && viewers != null && !viewers.isEmpty()) {
            viewersCount.setText(viewers);
            viewersLayout.setVisibility(View.VISIBLE);
        } else {
            viewersLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRemovePlugin(IliFragment fragment) {
        removeFromParent(viewersLayout);
        viewersLayout = null;
    }
}
