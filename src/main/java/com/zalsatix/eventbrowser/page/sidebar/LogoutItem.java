package com.zalsatix.eventbrowser.page.sidebar;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
        LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        applyColorFilter(icon);
        icon.setImageResource(R.drawable.side_item_settings);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.sidebar_logout);
        title.setTextColor(fontColor);
        view.setBackgroundColor(backgroundColor);

        if (typeface != null)
            title.setTypeface(typeface);

        return view;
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
