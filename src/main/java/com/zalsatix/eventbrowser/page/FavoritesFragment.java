package com.zalsatix.eventbrowser.page;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.model.FavoritesPage;
import com.zalsatix.model.Page;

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
     * Rebuilds the list from the stored favourites, asks the server for the current ones (they
     * apply from the next refresh) and stops the refresh spinner.
     */
    public void onPullToRefresh() {
        setNode(new FavoritesPage(null).getNode());
        if (getActivity() instanceof PageActivity) {
            PageActivity activity = (PageActivity) getActivity();
            activity.updateFavorites();
            activity.stopRefreshLayout();
        }
    }
}
