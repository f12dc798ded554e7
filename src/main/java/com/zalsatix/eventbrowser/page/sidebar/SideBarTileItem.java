/*
 * Fills the shared drawer row layout with one Setting's icon and title, and on tap opens that
 * setting through ToolbarTileItem's static helper, then closes the drawer.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.toolbar.ToolbarTileItem;
import com.zalsatix.model.Setting;

/**
 * Sidebar entry for a server setting: its icon and title; tapping it opens the setting's page as
 * a tile, like the toolbar shortcut does.
 */
public class SideBarTileItem extends SideBarItem {

    private Setting setting;

    public SideBarTileItem(PageActivity pageActivity, int backgroundColor, int fontColor, Setting setting) {
        super(pageActivity, backgroundColor, fontColor);
        this.setting = setting;
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // The tint stays on the view, so it also applies to the picture Picasso puts there later.
        applyColorFilter(icon);
        String iconUrl = setting.getIcon();
        // A null or empty icon address falls back to the bundled settings drawable. Only a
        // non-empty address goes to Picasso, which fills the view asynchronously.
        if (iconUrl != null && !iconUrl.isEmpty())
            Picasso.with(pageActivity).load(iconUrl).into(icon);
        else
            icon.setImageResource(R.drawable.side_item_settings);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(setting.getTitle());
        title.setTextColor(fontColor);
        view.setBackgroundColor(backgroundColor);

        if (typeface != null)
            title.setTypeface(typeface);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Uses the same static helper as the toolbar icon, so both entries build the same tile id
        // and intent for a setting.
        ToolbarTileItem.openSetting(pageActivity, setting);
        pageActivity.closeDrawers();
    }
}
