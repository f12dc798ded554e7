/*
 * Builds a text-only drawer row showing the app's version name, read from the package manager and
 * put into the sidebar_version string, in the item's colours and font.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * Last sidebar row: shows the app's version name. Tapping it does nothing.
 */
public class VersionCode extends SideBarItem {

    public VersionCode(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // INVISIBLE rather than GONE keeps the icon's space, so this title lines up with the
        // titles of the other rows built from the same layout.
        icon.setVisibility(View.INVISIBLE);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(pageActivity.getString(R.string.sidebar_version, getVersionName()));
        title.setTextColor(fontColor);
        view.setBackgroundColor(backgroundColor);

        if (typeface != null)
            title.setTypeface(typeface);

        return view;
    }

    private String getVersionName() {
        try {
            // Flag 0 asks for the basic package info, which is enough for versionName.
            return pageActivity.getPackageManager().getPackageInfo(pageActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is caught, and the row is built with an empty version name instead.
            return "";
        }
    }
}
