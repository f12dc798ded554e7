/*
 * Lists the user's favorite squares as a listing page titled from the favorites string resource,
 * taking the keys from the caller or from the saved favorites.
 */
package com.zalsatix.model;

import android.support.annotation.Nullable;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.SquaresComparator;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;

import java.util.HashSet;
import java.util.Set;

public class FavoritesPage extends BaseSquareListingPage {

    public FavoritesPage(@Nullable Set<String> squareIds) {
        super(SideMenuNodeId.FAVORITES, squareIds, IliApplication.getInstance().getResources().getString(R.string.favorites));
    }

    @Override
    public Set<String> getSquareIds(Set<String> squareIds) {
        Set<String> squareNodeIds = squareIds;
        // Without a caller set, the saved favorites are copied into a new HashSet, so the removals
        // made while matching act on the copy, not on what getFavorites returned.
        if (squareNodeIds == null) {
            IliPreferencesManager preferencesManager = IliApplication.getInstance().getPreferencesManager();
            squareNodeIds = new HashSet<>(preferencesManager.getFavorites());
        }

        return squareNodeIds;
    }

    /**
     * Orders by the base comparator and breaks ties by title, compared case-sensitively with
     * String.compareTo.
     */
    public static class FavoritesSquaresComparator extends SquaresComparator {
        @Override
        public int compare(Square lhs, Square rhs) {

            int sortOrderResult = super.compare(lhs, rhs);
            if (sortOrderResult != 0) {
                return sortOrderResult;
            }

            return lhs.getTitle().compareTo(rhs.getTitle());
        }
    }
}
