/*
 * Builds a sidebar row whose label depends on the functionality, and on a tap opens either the
 * authentication or the profile activity, both taken from the dispatcher. The static
 * openFunctionality holds that choice so ProfileWindowItem can reuse it.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * Sidebar entry that opens the login/sign-up screen or the user's profile, depending on its
 * functionality.
 */
public class ProfileItem extends SideBarItem {

    /**
     * Fixed at construction; decides both the label and the screen a tap opens.
     */
    protected Functionality functionality;

    public ProfileItem(PageActivity pageActivity, int backgroundColor, int fontColor, Functionality functionality) {
        super(pageActivity, backgroundColor, fontColor);
        this.functionality = functionality;
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout attributes in the XML are not applied.
        View view = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        applyColorFilter(icon);
        icon.setImageResource(R.drawable.side_item_settings);

        TextView title = (TextView) view.findViewById(R.id.title);
        // Any value other than LOGIN_OR_SIGNUP, null included, gets the profile label.
        title.setText(functionality == Functionality.LOGIN_OR_SIGNUP ? R.string.sidebar_login_or_signup : R.string.sidebar_profile);
        title.setTextColor(fontColor);
        view.setBackgroundColor(backgroundColor);

        // Without a typeface the layout's default font stays.
        if (typeface != null)
            title.setTypeface(typeface);

        return view;
    }

    @Override
    public void onClick(View v) {
        openFunctionality(pageActivity, functionality);
        pageActivity.closeDrawers();
    }

    /**
     * Starts the authentication screen for LOGIN_OR_SIGNUP, the profile screen otherwise.
     */
    static void openFunctionality(PageActivity pageActivity, Functionality functionality) {
        // The same rule as the label: only LOGIN_OR_SIGNUP goes to authentication, every other
        // value, null too, to the profile activity.
        Class<?> target = functionality == Functionality.LOGIN_OR_SIGNUP
                ? IliApplication.getInstance().getDispatcher().getAuthenticaitonActivityClass()
                : IliApplication.getInstance().getDispatcher().getProfileActivityClass();
        pageActivity.startActivity(new Intent(pageActivity, target));
    }
}
