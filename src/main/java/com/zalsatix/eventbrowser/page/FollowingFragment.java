package com.zalsatix.eventbrowser.page;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.FollowingPage;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.HashSet;
import java.util.List;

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
     * Fetches the follows from the server and stores them, then rebuilds the list from the stored
     * ones and stops the refresh spinner; on a failure the stored ones stay.
     */
    public void onPullToRefresh() {
        IliApplication.getInstance().getIliRequester().getFollows(new NetworkResponseHandler<List<String>>() {
            @Override
            public void onSuccess(List<String> response) {
                IliApplication.getInstance().getPreferencesManager().setFollowingPages(new HashSet<>(response));
                showStoredFollows();
            }

            @Override
            public void handleCommonErrorBehaviour() {
                showStoredFollows();
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });
    }

    private void showStoredFollows() {
        if (!isAdded()) {
            return;
        }
        setNode(new FollowingPage(null).getNode());
        if (getActivity() instanceof PageActivity) {
            ((PageActivity) getActivity()).stopRefreshLayout();
        }
    }
}
