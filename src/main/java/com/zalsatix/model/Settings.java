package com.zalsatix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * App-wide settings that come with the content tree (Gson model): the extra setting entries
 * ("xSettings", shown in the drawer and toolbar and as registration forms), the app's language
 * codes ("languages") and the "credits" and "pushNotifications" feature flags. Absent values read
 * as empty or false.
 */
public class Settings implements Serializable {

    private List<Setting> xSettings;
    private List<String> languages;
    private Boolean credits;
    private Boolean pushNotifications;

    /**
     * The extra setting entries, in server order; never null.
     */
    public List<Setting> getXSettings() {
        if (xSettings == null) {
            xSettings = new ArrayList<>();
        }
        return xSettings;
    }

    /**
     * The codes of the languages the content is offered in (e.g. "en", "ar"); never null.
     */
    public List<String> getLanguageCodes() {
        if (languages == null) {
            languages = new ArrayList<>();
        }
        return languages;
    }

    /**
     * True when the user can choose between more than one language.
     */
    public boolean hasManyLanguages() {
        return getLanguageCodes().size() > 1;
    }

    /**
     * True when the app offers a balance of credits.
     */
    public boolean hasCredits() {
        return credits != null && credits;
    }

    /**
     * True when the app offers push notifications (and their on/off setting).
     */
    public boolean hasPushNotifications() {
        return pushNotifications != null && pushNotifications;
    }
}
