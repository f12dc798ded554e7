package com.zalsatix.eventbrowser.page.sidebar;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
        LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        applyColorFilter(icon);
        icon.setImageResource(R.drawable.ic_stat_notification);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.notifications);
        title.setTextColor(fontColor);
        view.setBackgroundColor(backgroundColor);

        if (typeface != null)
            title.setTypeface(typeface);

        return view;
    }

    @Override
    public void onClick(View v) {
        pageActivity.startActivity(new Intent(pageActivity, NotificationsActivity.class));
        pageActivity.closeDrawers();
    }
}
