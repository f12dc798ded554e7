/*
 * Shows a settings-icon row with the cancel-account label; a tap starts the activity class the
 * dispatcher returns for cancelling an account and closes the drawer.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Intent;
import android.view.View;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * Sidebar entry that opens the cancel-account screen. Only added when a GenerateSideBarItems
 * subclass returns one.
 */
public class CancelAccountItem extends SideBarItem {

    public CancelAccountItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        return inflateRow(R.drawable.side_item_settings, R.string.sidebar_cancel_account);
    }

    @Override
    public void onClick(View v) {
        // No extras are sent, unlike the app-lock entry; the target class is looked up in the
        // dispatcher on each tap.
        Intent intent = new Intent(pageActivity, IliApplication.getInstance().getDispatcher().getCancelAccountActivityClass());
        pageActivity.startActivity(intent);
        pageActivity.closeDrawers();
    }
}
