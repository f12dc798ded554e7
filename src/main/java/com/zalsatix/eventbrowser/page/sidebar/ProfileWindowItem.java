/*
 * Builds the drawer's header from the cached tree's profile: nickname or first and last name and
 * the picture loaded by Picasso, falling back to a label and the default image. The image view
 * built last is kept so onProfilePictureChange can swap its picture later; a tap reuses
 * ProfileItem.openFunctionality.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.jsonobjects.getProfile.Profile;

/**
 * Header of the sidebar: the user's picture and name (or a login prompt) in the action bar's
 * colours. Tapping it opens login/sign-up or the profile; the picture follows profile picture
 * changes.
 */
public class ProfileWindowItem extends SideBarItem implements ProfilePicture {

    private Functionality functionality;
    private int accentColor;
    /**
     * Set by each getView call and stays null until the first one.
     */
    private ImageView profileImage;

    public ProfileWindowItem(PageActivity pageActivity, int backgroundColor, int fontColor, Functionality functionality, int accentColor) {
        super(pageActivity, backgroundColor, fontColor);
        this.functionality = functionality;
        this.accentColor = accentColor;
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.drawer_profile_item, null);
        view.setBackgroundColor(backgroundColor);

        profileImage = (ImageView) view.findViewById(R.id.profile_image);
        // The accent colour shows behind the picture.
        profileImage.setBackgroundColor(accentColor);
        TextView name = (TextView) view.findViewById(R.id.profile_name);
        name.setTextColor(fontColor);
        if (typeface != null)
            name.setTypeface(typeface);

        Profile profile = null;
        Tree tree = IliApplication.getInstance().getCacheTree();
        // The profile is only read for PROFILE and when a cache tree exists; LOGIN_OR_SIGNUP
        // always falls to the prompt branch.
        if (functionality == Functionality.PROFILE && tree != null) {
            profile = tree.getProfile();
        }

        if (profile == null) {
            // Also reached for PROFILE when no profile is cached, which then shows the profile
            // label.
            name.setText(functionality == Functionality.LOGIN_OR_SIGNUP ? R.string.sidebar_login_or_signup : R.string.sidebar_profile);
            profileImage.setImageResource(R.drawable.default_image);
        } else {
            String nickname = profile.getNickname();
            if (nickname == null || nickname.isEmpty()) {
                // Built from the name parts with null ones treated as empty: a first name only
                // gives "First " and the trim below leaves "First"; both null leave an empty name.
                nickname = (profile.getFirstName() == null ? "" : profile.getFirstName()) + " " + (profile.getLastName() == null ? "" : profile.getLastName());
            }
            name.setText(nickname.trim());
            String imageUrl = profile.getImageURL();
            if (imageUrl != null && !imageUrl.isEmpty()) {
                // The default image shows while the picture loads.
                Picasso.with(pageActivity).load(imageUrl).placeholder(R.drawable.default_image).into(profileImage);
            } else {
                profileImage.setImageResource(R.drawable.default_image);
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Same choice of target as ProfileItem, so both entries open the same screen for a given
        // functionality.
        ProfileItem.openFunctionality(pageActivity, functionality);
        pageActivity.closeDrawers();
    }

    /**
     * Shows the new picture, or the default image when the picture was removed (null).
     */
    @Override
    public void onProfilePictureChange(Bitmap bitmap) {
        // Nothing to update before getView has built the header.
        if (profileImage == null)
            return;
        if (bitmap == null)
            profileImage.setImageResource(R.drawable.default_image);
        else
            profileImage.setImageBitmap(bitmap);
    }
}
