package com.zalsatix.eventbrowser.page;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.model.FollowingPage;

/**
 * Overlay page with the squares of what the user follows, shown over the pager from the sidebar.
 */
public class FollowingFragment extends PageFragment {

    public FollowingFragment() {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The overlay hides and blocks the page underneath.
        if (view.getBackground() == null) {
            view.setBackgroundResource(IliActivity.DEFAULT_BACKGROUND);
        }
        view.setClickable(true);
    }

    /**
     * Rebuilds the list from the stored follows and stops the refresh spinner.
     */
    public void onPullToRefresh() {
        setNode(new FollowingPage(null).getNode());
        if (getActivity() instanceof PageActivity) {
            ((PageActivity) getActivity()).stopRefreshLayout();
        }
    }
}
