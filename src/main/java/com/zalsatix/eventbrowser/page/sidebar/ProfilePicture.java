package com.zalsatix.eventbrowser.page.sidebar;

import android.graphics.Bitmap;

/**
 * Implemented by screens and side-bar items that show the user's profile picture, so they can
 * show a newly uploaded one at once.
 */
public interface ProfilePicture {

    /**
     * Called with the new profile picture after it was uploaded.
     */
    void onProfilePictureChange(Bitmap bitmap);
}
