/*
 * Provides the sidebar row that opens the list of followed items. getView inflates the shared
 * drawer row with the following label. onClick places the node of a new FollowingPage into
 * fragment arguments, gives them to the following fragment from the dispatcher, and adds it over
 * the page container under its own back-stack name. That name is checked on each tap, so the
 * fragment is not added again while it is the top entry. The drawers close afterwards either way.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.FollowingFragment;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.FollowingPage;

public class FollowingItem extends SideBarItem {

    /**
     * Tag under which the following fragment is added to the container.
     */
    public static final String FollowingItemTag = "FOLLOWING_TAG_FRAGMENT";
    public static final String FOLLOWING_OPEN_HISTORY_TAG = "FOLLOWING FRAGMENT";

    /**
     * Protected, so only this package and subclasses create it; GenerateSideBarItems adds it only
     * for logged-in users with at least one followed entry.
     */
    protected FollowingItem(PageActivity pageActivity, int backgroundColor, int fontColor){
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.following);
        icon.setImageResource(R.drawable.side_item_settings);

        applyColorFilter(icon);

        view.setBackgroundColor(backgroundColor);
        title.setTextColor(fontColor);

        if (typeface != null)
            title.setTypeface(typeface);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the node of the page is used; it is serialized under the key node in the fragment's
        // arguments.
        FollowingPage page = new FollowingPage(null);
        Node node = page.getNode();
        Bundle args = new Bundle();
        args.putSerializable("node", node);

        FollowingFragment followingFragmentPage = IliApplication.getInstance().getDispatcher().getFollowingInstance();
        followingFragmentPage.setArguments(args);

        // Null when nothing is on the back stack, which counts as the following list not being
        // open.
        FragmentManager.BackStackEntry topMostBackStackEntry = null;
        FragmentManager fragmentManager = pageActivity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            topMostBackStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        }
        // Example: a top entry named FOLLOWING FRAGMENT skips the transaction. Any other top
        // entry, or none, adds the fragment on top of the current page so back returns to that
        // page.
        if (topMostBackStackEntry == null || !topMostBackStackEntry.getName().equals(FOLLOWING_OPEN_HISTORY_TAG)) {
            pageActivity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down)
                    .add(R.id.frameLayoutPageReplacer, followingFragmentPage, FollowingItemTag)
                    .addToBackStack(FOLLOWING_OPEN_HISTORY_TAG).commit();
            // Executes the commit immediately, so a quick second tap already sees the new top
            // entry.
            pageActivity.getSupportFragmentManager().executePendingTransactions();
        }

        pageActivity.closeDrawers();
    }
}
