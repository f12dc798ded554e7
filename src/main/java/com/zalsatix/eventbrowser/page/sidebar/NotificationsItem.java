/*
 * Shows a row with the notification icon; a tap starts NotificationsActivity and closes the
 * drawer.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Intent;
import android.view.View;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.notifications.NotificationsActivity;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * Sidebar entry that opens the notifications screen (history and the push on/off switch).
 */
public class NotificationsItem extends SideBarItem {

    public NotificationsItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        return inflateRow(R.drawable.ic_stat_notification, R.string.notifications);
    }

    @Override
    public void onClick(View v) {
        // The target is fixed to NotificationsActivity here, while the app-lock, cancel-account
        // and profile entries ask the dispatcher for theirs.
        pageActivity.startActivity(new Intent(pageActivity, NotificationsActivity.class));
        pageActivity.closeDrawers();
    }
}
