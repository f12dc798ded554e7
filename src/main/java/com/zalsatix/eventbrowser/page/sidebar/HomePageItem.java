package com.zalsatix.eventbrowser.page.sidebar;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
        LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        applyColorFilter(icon);
        icon.setImageResource(R.drawable.side_item_settings);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.home);
        title.setTextColor(fontColor);
        view.setBackgroundColor(backgroundColor);

        if (typeface != null)
            title.setTypeface(typeface);

        return view;
    }

    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager = pageActivity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        pageActivity.openHomePage();
        pageActivity.closeDrawers();
    }
}
