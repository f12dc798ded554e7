/*
 * Adjusts which sidebar entries the shared GenerateSideBarItems builds for this app. A custom
 * language item is supplied, the standard version-code item is kept, and the cancel-account and
 * pages entries are left out by returning null from their hooks. The nested factory is how shared
 * sidebar code gets this subclass instead of the base class.
 */
package com.zalsatix.JarasSideBar;

import android.support.annotation.Nullable;

import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.sidebar.CancelAccountItem;
import com.zalsatix.eventbrowser.page.sidebar.GenerateSideBarItems;
import com.zalsatix.eventbrowser.page.sidebar.LanguageItem;
import com.zalsatix.eventbrowser.page.sidebar.PagesItem;
import com.zalsatix.eventbrowser.page.sidebar.VersionCode;
import com.zalsatix.model.Settings;

public class JarasGenerateSideBarItems extends GenerateSideBarItems {

    /**
     * Returns a fresh generator on each create call.
     */
    public static class JarasGenerateSideBarItemsFactory extends GenerateSideBarItemsFactory {
        @Override
        public GenerateSideBarItems create() {
            return new JarasGenerateSideBarItems();
        }
    }

    @Nullable
    @Override
    protected LanguageItem getLanguageItem(PageActivity activity, Settings settings, int firstTextColor, int secondTextColor) {
        return new JarasLanguagesItem(activity, settings, firstTextColor, secondTextColor);
    }

    @Nullable
    @Override
    protected CancelAccountItem getCancelAccountItem(PageActivity activity, int firstTextColor, int secondTextColor) {
        // Null is allowed by @Nullable and means no cancel-account entry is added.
        return null;
    }

    @Nullable
    @Override
    protected VersionCode getVersionCodeItem(PageActivity activity, int firstTextColor, int secondTextColor) {
        return new VersionCode(activity, firstTextColor, secondTextColor);
    }

    @Nullable
    @Override
    protected PagesItem getPagesItem(PageActivity activity, int firstTextColor, int secondTextColor) {
        return null;
    }

}
