/*
 * Builds the ordered list of sidebar items for a page activity from the cached tree's settings,
 * the stored preferences and the app properties. populateSettingsAdapter fixes the order and the
 * condition for each row. Most rows come from protected hooks that return null to leave a row out,
 * so a subclass can change or drop a single row by overriding one hook. The nested factory gives
 * callers a way to obtain an instance. Login state is read once per call and passed down to the
 * hooks that need it.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.Location;
import com.zalsatix.model.Locations;
import com.zalsatix.model.Setting;
import com.zalsatix.model.Settings;
import com.zalsatix.utils.IliProperties;

import java.util.ArrayList;
import java.util.List;

public class GenerateSideBarItems {

    /**
     * Factory to create an instance of this class
     */
    public static class GenerateSideBarItemsFactory {
        /**
         * Returns the base builder; callers obtain instances through this factory.
         */
        public GenerateSideBarItems create() {
            return new GenerateSideBarItems();
        }
    }

    /**
     * Constructs the sidebar items and populates its adapter with
     * those items.
     */
    public ArrayList<SideBarItem> populateSettingsAdapter(PageActivity pageActivity){
        // With no cached tree, the method returns an empty list, without even the version row.
        Tree tree = IliApplication.getInstance().getCacheTree();

        // The order of the add calls below is the order of the rows in the sidebar.
        ArrayList<SideBarItem> settings = new ArrayList<SideBarItem>();
        boolean loggedIn = IliApplication.getInstance().getPreferencesManager().getLoggedIn();

        if (tree != null) {
            Settings settingsList = tree.getSettings();

//        PROFILE

            ProfileWindowItem profileWindowItem = getProfileWindowItem(loggedIn, pageActivity);

//        COLOR THEME

            int backgroundColor = ContextCompat.getColor(pageActivity, R.color.soft_white);
            // Every row except the profile window shares a soft white background with black text;
            // the profile window uses the action bar colors instead.
            int fontColor = ContextCompat.getColor(pageActivity, R.color.black);

//        ADDING TO THE POPULATION

            // PROFILE ITEM if set
            if (profileWindowItem != null)
                settings.add(profileWindowItem);

            // HOMEPAGE ITEM
            HomePageItem homePageItem = getHomepageItem(pageActivity, backgroundColor, fontColor);
            // The base hook always returns an item, so the home page row is present unless a
            // subclass returns null.
            if (homePageItem != null)
                settings.add(homePageItem);

            // FAVORITES ITEM if set
            if (loggedIn && IliApplication.getInstance().getPreferencesManager().getFavorites().size() > 0)
                settings.add(new FavoritesItem(pageActivity, backgroundColor, fontColor));

            // FOLLOWING ITEM if set
            if (loggedIn && IliApplication.getInstance().getPreferencesManager().getFollowing().size() > 0)
                settings.add(new FollowingItem(pageActivity, backgroundColor, fontColor));

            // PROFILE ITEM if set
            ProfileItem profileItem = getProfileItem(loggedIn, pageActivity, backgroundColor, fontColor);
            // This second profile row uses the same conditions as the profile window at the top.
            // The window and this row are either both present or both absent in the base class.
            if (profileItem != null)
                settings.add(profileItem);

            // CREDITS ITEM
            if (loggedIn && settingsList.hasCredits())
                settings.add(new CreditsItem(pageActivity, backgroundColor, fontColor));

            // PAGES ITEM
            PagesItem pagesItem = getPagesItem(pageActivity, backgroundColor, fontColor);
            // Present by default; the null check only matters for overriding subclasses.
            if (pagesItem != null)
                settings.add(pagesItem);

            // LANGUAGE ITEM
            LanguageItem languageItem = getLanguageItem(pageActivity, settingsList, backgroundColor, fontColor);
            // Present only when the settings report more than one language.
            if (languageItem != null)
                settings.add(languageItem);

            // LOCATIONS ITEM
            LocationsItem locationsItem = getLocationsItem(pageActivity, backgroundColor, fontColor);
            // Present only when more than one geofence location is stored.
            if (locationsItem != null)
                settings.add(locationsItem);

            // ADDING MORE SETTINGS
            for (Setting item : settingsList.getXSettings()) {
                // Each extra setting becomes a generic tile row, except those flagged as
                // navigation bar buttons, which are skipped here.
                if (!item.isNavBarButton())
                    settings.add(new SideBarTileItem(pageActivity, backgroundColor, fontColor, item));
            }

            // PUSH NOTIFICATIONS SETTINGS
            if (settingsList.hasPushNotifications()) {
                // The notifications hook is only reached when the settings enable push
                // notifications.
                NotificationsItem notificationsItem = getNotificationItem(pageActivity, backgroundColor, fontColor);
                if (notificationsItem != null)
                    settings.add(notificationsItem);
            }

            // APP LOCK IF SET
            if (IliProperties.getInstance().getHasLockAbility())
                settings.add(new AppLockItem(pageActivity, backgroundColor, fontColor));

            // CANCEL ACCOUNT
            if (loggedIn || IliApplication.getInstance().getPreferencesManager().getPinApp()) {
                // Account rows appear when the user is logged in or the app is pinned. The base
                // cancel-account hook returns null, so only logout is added unless a subclass
                // overrides it.
                CancelAccountItem cancelAccountItem = getCancelAccountItem(pageActivity, backgroundColor, fontColor);
                if (cancelAccountItem != null)
                    settings.add(cancelAccountItem);

                // LOGOUT
                settings.add(new LogoutItem(pageActivity, backgroundColor, fontColor));
            }

            // VERSION CODE
            settings.add(new VersionCode(pageActivity, backgroundColor, fontColor));
        }

        // The version row is always last whenever the tree exists.
        return settings;
    }

    @Nullable
    protected VersionCode getVersionCodeItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        // Base returns null, and populateSettingsAdapter adds VersionCode directly without calling
        // this hook.
        return null;
    }

    @Nullable
    protected CancelAccountItem getCancelAccountItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        // Base returns null, so there is no cancel-account row unless a subclass overrides this
        // hook.
        return null;
    }

    @Nullable
    protected HomePageItem getHomepageItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        return new HomePageItem(pageActivity, backgroundColor, fontColor);
    }

    @Nullable
    protected LocationsItem getLocationsItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        Locations locations = IliApplication.getInstance().getPreferencesManager().getGeoFencesLocations();

        // LOCATIONS ITEM
        if (locations != null) {
            List<Location> locationList = locations.getLocations();
            // Example: two or more stored locations produce an item. One location, an empty list,
            // or null locations or a null list all give null.
            if (locationList != null && locationList.size() > 1)
                return new LocationsItem(pageActivity, backgroundColor, fontColor);
        }
        return null;
    }

    @Nullable
    protected LanguageItem getLanguageItem(PageActivity pageActivity, Settings settingsList, int backgroundColor, int fontColor) {
        if (settingsList.hasManyLanguages())
            return new LanguageItem(pageActivity, settingsList, backgroundColor, fontColor);
        else
            return null;
    }

    @Nullable
    protected PagesItem getPagesItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        return new PagesItem(pageActivity, backgroundColor, fontColor);
    }

    @Nullable
    protected ProfileItem getProfileItem(boolean loggedIn, PageActivity pageActivity, int backgroundColor, int fontColor) {
        // Returns null when the app needs no profile. Otherwise the row offers login-or-signup
        // only when the user is logged out and the app has authentication. A logged-out user in an
        // app without authentication still gets the PROFILE variant.
        if (IliApplication.getInstance().getPreferencesManager().getAppNeedsProfile()) {
            if (!loggedIn && IliApplication.getInstance().getPreferencesManager().getAppHasAuthentication())
                return new ProfileItem(pageActivity, backgroundColor, fontColor, SideBarItem.Functionality.LOGIN_OR_SIGNUP);
            else
                return new ProfileItem(pageActivity, backgroundColor, fontColor, SideBarItem.Functionality.PROFILE);
        } else {
            return null;
        }
    }

    @Nullable
    protected ProfileWindowItem getProfileWindowItem(boolean loggedIn, PageActivity pageActivity) {
        // Same decision as getProfileItem, but colored with the action bar's background and text
        // colors; the text color is passed again as the last argument.
        if (IliApplication.getInstance().getPreferencesManager().getAppNeedsProfile()) {
            if (!loggedIn && IliApplication.getInstance().getPreferencesManager().getAppHasAuthentication())
                return new ProfileWindowItem(pageActivity, pageActivity.getActionbarBackgroundColor(), pageActivity.getActionbarTextColor(), SideBarItem.Functionality.LOGIN_OR_SIGNUP, pageActivity.getActionbarTextColor());
            else
                return new ProfileWindowItem(pageActivity, pageActivity.getActionbarBackgroundColor(), pageActivity.getActionbarTextColor(), SideBarItem.Functionality.PROFILE, pageActivity.getActionbarTextColor());
        } else {
            return null;
        }
    }

    @Nullable
    protected NotificationsItem getNotificationItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        // Only called when the settings have push notifications.
        return new NotificationsItem(pageActivity, backgroundColor, fontColor);
    }


}
