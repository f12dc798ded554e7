/*
 * Shows a settings-icon row labelled for app lock; a tap starts the lock activity the dispatcher
 * names and then closes the drawer.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Intent;
import android.view.View;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * Sidebar entry that opens the app-lock screen to set a new PIN.
 */
public class AppLockItem extends SideBarItem {

    public AppLockItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        return inflateRow(R.drawable.side_item_settings, R.string.sidebar_app_lock);
    }

    @Override
    public void onClick(View v) {
        // The activity class is asked of the dispatcher at each tap, not fixed in this class.
        Intent intent = new Intent(pageActivity, IliApplication.getInstance().getDispatcher().getAppLockActivityClass());
        // The true flag marks the start as adding a new PIN.
        intent.putExtra("shouldAddNewPassword", true);
        pageActivity.startActivity(intent);
        pageActivity.closeDrawers();
    }
}
