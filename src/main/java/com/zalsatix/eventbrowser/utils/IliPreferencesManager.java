package com.zalsatix.eventbrowser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.Locations;
import com.zalsatix.model.Square;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The app's persistent settings, kept in SharedPreferences: the login, the app configuration
 * flags sent by the server, the language and location, favourites and follows, notification
 * badges and the push notification switch.
 * <p>
 * It is built in the Application's constructor, before the application has a usable Context, so
 * the SharedPreferences are opened on first use and never in the constructor.
 */
public class IliPreferencesManager {

    private static final String TAG = "IliPreferencesManager";

    /** Name of the SharedPreferences file. */
    public static final String PREFERENCES_NAME = "IliPreferences";

    private static final String KEY_LOGIN_ID = "loginId";
    private static final String KEY_LOGGED_IN = "loggedIn";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_APP_HAS_AUTHENTICATION = "appHasAuthentication";
    private static final String KEY_APP_NEEDS_PROFILE = "appNeedsProfile";
    private static final String KEY_PIN_APP = "pinApp";
    private static final String KEY_BANNER_COLOR = "bannerColor";
    private static final String KEY_APP_LOCKED = "isAppLocked";
    private static final String KEY_LANGUAGE_CODE = "languageCode";
    private static final String KEY_LOCATION_ID = "locationId";
    private static final String KEY_GEOFENCES_LOCATIONS = "geoFencesLocations";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_FOLLOWING = "following";
    private static final String KEY_BADGES = "badges";
    private static final String KEY_PUSH_NOTIFICATIONS = "pushNotifications";

    /** Languages written from right to left. */
    private static final List<String> RIGHT_TO_LEFT_LANGUAGES = Arrays.asList("ar", "fa", "he", "iw", "ur");

    private final IliApplication application;
    private final Gson gson = new Gson();
    private SharedPreferences preferences;

    /**
     * Keeps the application; the preferences are opened on first use.
     */
    public IliPreferencesManager(IliApplication iliApplication) {
        this.application = iliApplication;
    }

    /**
     * The SharedPreferences, opened on the first call.
     */
    protected synchronized SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /*
     * Login
     */

    /**
     * The id of the logged-in user (also the PubNub auth key and the billing payload's user id),
     * or null.
     */
    public String getLoginId() {
        return getPreferences().getString(KEY_LOGIN_ID, null);
    }

    /**
     * Stores the id of the logged-in user; null removes it.
     */
    public void setLoginId(String loginId) {
        getPreferences().edit().putString(KEY_LOGIN_ID, loginId).apply();
    }

    public boolean getLoggedIn() {
        return getPreferences().getBoolean(KEY_LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        getPreferences().edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    /*
     * App configuration (sent by the server)
     */

    public String getAppId() {
        return getPreferences().getString(KEY_APP_ID, null);
    }

    public void setAppId(String appId) {
        getPreferences().edit().putString(KEY_APP_ID, appId).apply();
    }

    /**
     * Whether the app asks its users to log in or sign up.
     */
    public boolean getAppHasAuthentication() {
        return getPreferences().getBoolean(KEY_APP_HAS_AUTHENTICATION, false);
    }

    public void setAppHasAuthentication(boolean appHasAuthentication) {
        getPreferences().edit().putBoolean(KEY_APP_HAS_AUTHENTICATION, appHasAuthentication).apply();
    }

    /**
     * Whether the app has user profiles (the profile entry of the drawer).
     */
    public boolean getAppNeedsProfile() {
        return getPreferences().getBoolean(KEY_APP_NEEDS_PROFILE, false);
    }

    public void setAppNeedsProfile(boolean appNeedsProfile) {
        getPreferences().edit().putBoolean(KEY_APP_NEEDS_PROFILE, appNeedsProfile).apply();
    }

    /**
     * Whether the app is entered with a PIN.
     */
    public boolean getPinApp() {
        return getPreferences().getBoolean(KEY_PIN_APP, false);
    }

    public void setPinApp(boolean pinApp) {
        getPreferences().edit().putBoolean(KEY_PIN_APP, pinApp).apply();
    }

    /**
     * Banner colour of the balance screen (e.g. "#FF0000"), or null.
     */
    public String getBannerColor() {
        return getPreferences().getString(KEY_BANNER_COLOR, null);
    }

    public void setBannerColor(String bannerColor) {
        getPreferences().edit().putString(KEY_BANNER_COLOR, bannerColor).apply();
    }

    /**
     * The app's locations used for geofencing and the location picker, or null when none are
     * stored.
     */
    @Nullable
    public Locations getGeoFencesLocations() {
        String json = getPreferences().getString(KEY_GEOFENCES_LOCATIONS, null);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, Locations.class);
        } catch (JsonParseException e) {
            Log.e(TAG, "Stored locations could not be read", e);
            return null;
        }
    }

    /**
     * Stores the app's locations; null removes them.
     */
    public void saveGeoFencesLocations(@Nullable Locations locations) {
        if (locations == null) {
            getPreferences().edit().remove(KEY_GEOFENCES_LOCATIONS).apply();
        } else {
            getPreferences().edit().putString(KEY_GEOFENCES_LOCATIONS, gson.toJson(locations)).apply();
        }
    }

    /**
     * Drops the stored app configuration (app id, feature flags, banner colour and locations), so
     * that it is fetched again.
     */
    public void clearConfiguration() {
        getPreferences().edit()
                .remove(KEY_APP_ID)
                .remove(KEY_APP_HAS_AUTHENTICATION)
                .remove(KEY_APP_NEEDS_PROFILE)
                .remove(KEY_PIN_APP)
                .remove(KEY_BANNER_COLOR)
                .remove(KEY_GEOFENCES_LOCATIONS)
                .apply();
    }

    /*
     * App lock
     */

    /**
     * Whether the user has locked the app with a PIN.
     */
    public boolean getIsAppLocked() {
        return getPreferences().getBoolean(KEY_APP_LOCKED, false);
    }

    public void setIsAppLocked(boolean isAppLocked) {
        getPreferences().edit().putBoolean(KEY_APP_LOCKED, isAppLocked).apply();
    }

    /*
     * Language and location
     */

    /**
     * The chosen language code (e.g. "en", "ar"), or null when none was chosen.
     */
    public String getLanguageCode() {
        return getPreferences().getString(KEY_LANGUAGE_CODE, null);
    }

    public void setLanguageCode(String languageCode) {
        getPreferences().edit().putString(KEY_LANGUAGE_CODE, languageCode).apply();
    }

    /**
     * True when the chosen language (or, with none chosen, the device's) is written from right
     * to left.
     */
    public boolean isRightToLeft() {
        String languageCode = getLanguageCode();
        if (languageCode == null || languageCode.trim().isEmpty()) {
            languageCode = Locale.getDefault().getLanguage();
        }
        String language = languageCode.trim().toLowerCase(Locale.US).split("[-_]")[0];
        return RIGHT_TO_LEFT_LANGUAGES.contains(language);
    }

    /**
     * The id of the chosen location, or null.
     */
    public String getLocationId() {
        return getPreferences().getString(KEY_LOCATION_ID, null);
    }

    public void saveLocationId(String locationId) {
        getPreferences().edit().putString(KEY_LOCATION_ID, locationId).apply();
    }

    /*
     * Favourites and follows
     */

    /**
     * The user's favourites, as "<linkTo>_<linkId>" keys; a new set that is never null.
     */
    public Set<String> getFavorites() {
        return getStringSet(KEY_FAVORITES);
    }

    public void setFavorites(Set<String> favorites) {
        putStringSet(KEY_FAVORITES, favorites);
    }

    public boolean isInFavorites(String favorite) {
        return getFavorites().contains(favorite);
    }

    public void addToFavorites(String favorite) {
        Set<String> favorites = getFavorites();
        favorites.add(favorite);
        setFavorites(favorites);
    }

    public void removeFromFavorites(String favorite) {
        Set<String> favorites = getFavorites();
        favorites.remove(favorite);
        setFavorites(favorites);
    }

    /**
     * The pages the user follows; a new set that is never null.
     */
    public Set<String> getFollowing() {
        return getStringSet(KEY_FOLLOWING);
    }

    public void setFollowingPages(Set<String> followingPages) {
        putStringSet(KEY_FOLLOWING, followingPages);
    }

    /*
     * Notification badges, kept as "<type>_<id>" keys
     */

    /**
     * True when a notification badge is stored for the given type (e.g. "menu") and id.
     */
    public boolean hasBadge(String type, String id) {
        return getStringSet(KEY_BADGES).contains(badgeKey(type, id));
    }

    /**
     * True when a notification badge is stored for what the square links to.
     */
    public boolean hasBadgeForSquare(Square square) {
        return hasBadge(square.getLinkto(), square.getLinkId());
    }

    public void addBadge(String type, String id) {
        Set<String> badges = getStringSet(KEY_BADGES);
        badges.add(badgeKey(type, id));
        putStringSet(KEY_BADGES, badges);
    }

    public void removeBadge(String type, String id) {
        Set<String> badges = getStringSet(KEY_BADGES);
        badges.remove(badgeKey(type, id));
        putStringSet(KEY_BADGES, badges);
    }

    /**
     * Removes every stored badge.
     */
    public void clearBadges() {
        getPreferences().edit().remove(KEY_BADGES).apply();
    }

    private static String badgeKey(String type, String id) {
        return type + "_" + id;
    }

    /*
     * Push notifications
     */

    /**
     * Whether the user wants push notifications; on until switched off.
     */
    public boolean loadPushNotifications() {
        return getPreferences().getBoolean(KEY_PUSH_NOTIFICATIONS, true);
    }

    public void savePushNotifications(boolean pushNotifications) {
        getPreferences().edit().putBoolean(KEY_PUSH_NOTIFICATIONS, pushNotifications).apply();
    }

    /*
     * Helpers
     */

    /**
     * A modifiable copy of the stored set (SharedPreferences' own set must not be changed).
     */
    private Set<String> getStringSet(String key) {
        Set<String> stored = getPreferences().getStringSet(key, null);
        return stored == null ? new HashSet<String>() : new HashSet<>(stored);
    }

    private void putStringSet(String key, @Nullable Set<String> values) {
        if (values == null) {
            getPreferences().edit().remove(key).apply();
        } else {
            getPreferences().edit().putStringSet(key, new HashSet<>(values)).apply();
        }
    }
}
