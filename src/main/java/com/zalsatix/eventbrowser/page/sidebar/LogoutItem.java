package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Intent;
import android.view.View;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

import java.util.HashSet;

/**
 * Sidebar entry that logs the user out: the stored login and the user's data are cleared and the
 * app restarts at the splash screen in a new task.
 */
public class LogoutItem extends SideBarItem {

    public LogoutItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        return inflateRow(R.drawable.side_item_settings, R.string.sidebar_logout);
    }

    @Override
    public void onClick(View v) {
        IliApplication app = IliApplication.getInstance();
        app.getPreferencesManager().setLoggedIn(false);
        app.getPreferencesManager().setLoginId(null);
        // The user's own data goes with the login: the favourites and follows (fetched again for
        // the next user) and the tree that holds the profile.
        app.getPreferencesManager().setFavorites(new HashSet<String>());
        app.getPreferencesManager().setFollowingPages(new HashSet<String>());
        app.deleteCacheTree();

        Intent intent = new Intent(pageActivity, app.getDispatcher().getSplashActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pageActivity.startActivity(intent);
        pageActivity.finish();
    }
}
