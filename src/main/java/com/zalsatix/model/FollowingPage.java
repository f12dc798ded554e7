package com.zalsatix.model;

import android.support.annotation.Nullable;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Page that lists the squares of the pages the user follows, gathered from every cached page
 * (twin of FavoritesPage).
 */
public class FollowingPage extends BaseSquareListingPage {

    public FollowingPage(@Nullable Set<String> squareIds) {
        super(SideMenuNodeId.FOLLOWING, squareIds, IliApplication.getInstance().getResources().getString(R.string.following));
    }

    /**
     * With null, the stored follows are copied into a new set. Follows stored as a bare page id
     * become the square key "page_<id>"; entries already of the form "<linkTo>_<linkId>" are kept.
     * A non-null set is returned as is.
     */
    @Override
    public Set<String> getSquareIds(Set<String> squareIds) {
        Set<String> squareNodeIds = squareIds;
        if (squareNodeIds == null) {
            IliPreferencesManager preferencesManager = IliApplication.getInstance().getPreferencesManager();
            squareNodeIds = new HashSet<>();
            for (String following : preferencesManager.getFollowing()) {
                squareNodeIds.add(following.contains("_") ? following : "page_" + following);
            }
        }

        return squareNodeIds;
    }
}
