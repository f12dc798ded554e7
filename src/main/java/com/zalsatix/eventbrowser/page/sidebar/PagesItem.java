/*
 * On a tap, copies the activity's visible page nodes, shows their titles in a dialog and opens the
 * chosen node's page, closing the drawer.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Sidebar entry that lists the visible pages in a dialog; choosing one switches to its tab.
 */
public class PagesItem extends SideBarItem {

    public PagesItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        return inflateRow(R.drawable.side_item_settings, R.string.sidebar_pages);
    }

    @Override
    public void onClick(View v) {
        // A copy is taken so the dialog's positions keep pointing at the same nodes even if
        // visiblePagesNodes changes while it is open; null yields an empty list and so a dialog
        // with no items.
        final List<Node> pages = pageActivity.visiblePagesNodes == null ? new ArrayList<Node>() : new ArrayList<>(pageActivity.visiblePagesNodes);
        String[] titles = new String[pages.size()];
        for (int i = 0; i < titles.length; i++) {
            // Each node's model must be a Page; titles[i] pairs with pages.get(i).
            titles[i] = ((Page) pages.get(i).getModel()).getTitle();
        }

        new AlertDialog.Builder(pageActivity, R.style.AppSpecializedDialogs)
                .setTitle(R.string.sidebar_pages)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes titles, so picking the third title opens pages.get(2).
                        pageActivity.openPage(pages.get(which));
                        pageActivity.closeDrawers();
                    }
                })
                .show();
    }
}
