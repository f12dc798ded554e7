/*
 * On a tap, clears the fragment back stack, opens the home page and closes the drawer.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * Sidebar entry that goes back to the home page, closing any favourites/following overlay.
 */
public class HomePageItem extends SideBarItem {

    public HomePageItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        return inflateRow(R.drawable.side_item_settings, R.string.home);
    }

    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager = pageActivity.getSupportFragmentManager();
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry; the count
        // check skips the call when the stack is already empty.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Opened once the pop has been requested.
        pageActivity.openHomePage();
        pageActivity.closeDrawers();
    }
}
