package com.zalsatix.eventbrowser.page.sidebar;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * One row of the side drawer. Each item builds its own row view in the given colours and reacts
 * when the row is tapped.
 */
public abstract class SideBarItem {

    /**
     * What a profile entry leads to: the login/sign-up screen or the user's profile.
     */
    public enum Functionality {
        LOGIN_OR_SIGNUP,
        PROFILE
    }

    protected PageActivity pageActivity;
    protected int backgroundColor;
    protected int fontColor;
    /**
     * Font of the row titles; null keeps the default font.
     */
    protected Typeface typeface;

    public SideBarItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        this.pageActivity = pageActivity;
        this.backgroundColor = backgroundColor;
        this.fontColor = fontColor;
        this.typeface = IliActivity.getTypeFace();
    }

    /**
     * Tints a row icon with the item's font colour.
     */
    protected void applyColorFilter(ImageView icon) {
        if (icon != null) {
            icon.setColorFilter(fontColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Inflates the plain drawer row with the given icon and title, in the item's colours and font.
     */
    protected View inflateRow(int iconResource, int titleResource) {
        LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        applyColorFilter(icon);
        icon.setImageResource(iconResource);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(titleResource);
        title.setTextColor(fontColor);
        view.setBackgroundColor(backgroundColor);

        if (typeface != null)
            title.setTypeface(typeface);

        return view;
    }

    /**
     * Builds the row view of this item.
     */
    public abstract View getView();

    /**
     * Called when the row is tapped, with the row view. Does nothing by default.
     */
    public void onClick(View v) {
    }
}
