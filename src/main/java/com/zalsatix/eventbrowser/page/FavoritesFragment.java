package com.zalsatix.eventbrowser.page;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.FavoritesPage;
import com.zalsatix.model.Page;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.List;

/**
 * Overlay page with the squares the user marked as favourites, shown over the pager from the
 * sidebar. Ties in the square order are broken by title.
 */
public class FavoritesFragment extends PageFragment {

    public FavoritesFragment() {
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

    @Override
    protected SquaresComparator getSquaresComparator(Page page) {
        return new FavoritesPage.FavoritesSquaresComparator();
    }

    /**
     * Fetches the favourites from the server, stores them (the drawer follows), then rebuilds the
     * list from the stored ones and stops the refresh spinner; on a failure the stored ones stay.
     */
    public void onPullToRefresh() {
        IliApplication.getInstance().getIliRequester().getFavorites(new NetworkResponseHandler<List<String>>() {
            @Override
            public void onSuccess(List<String> response) {
                if (getActivity() instanceof PageActivity) {
                    ((PageActivity) getActivity()).handleUpdateFavoritesResponse(response);
                }
                showStoredFavorites();
            }

            @Override
            public void handleCommonErrorBehaviour() {
                showStoredFavorites();
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });
    }

    private void showStoredFavorites() {
        if (!isAdded()) {
            return;
        }
        setNode(new FavoritesPage(null).getNode());
        if (getActivity() instanceof PageActivity) {
            ((PageActivity) getActivity()).stopRefreshLayout();
        }
    }
}
