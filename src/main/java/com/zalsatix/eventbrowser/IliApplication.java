package com.zalsatix.eventbrowser;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalsatix.billing.IliBillingManager;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.BalanceConfigUser;
import com.zalsatix.eventbrowser.notifications.NotificationTracker;
import com.zalsatix.eventbrowser.splash.TreeLoaded;
import com.zalsatix.eventbrowser.utils.IliDispatcher;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.Location;
import com.zalsatix.model.Locations;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.network.RequestMethods;
import com.zalsatix.utils.IliLogger;
import com.zalsatix.utils.IliLoggerMethods;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base application of every Ili app. It is the process-wide singleton that owns the preferences,
 * the dispatcher (filled by the subclass), the billing manager, the notification tracker, one
 * shared backend requester, the cached content tree, the app configuration and the balance
 * configuration, and it tracks the activity in front.
 */
public abstract class IliApplication extends Application {

    private static final String TAG = "IliApplication";

    private static IliApplication instance;
    private static final Gson GSON = new Gson();

    /**
     * Set by a subclass in its constructor, or defaulted in onCreate.
     */
    protected IliPreferencesManager preferencesManager;
    /**
     * Created in onCreate, before fillDispatcher.
     */
    protected IliDispatcher dispatcher;

    private IliBillingManager billingManager;
    private NotificationTracker notificationTracker;
    private RequestMethods iliRequester;
    private Tree cacheTree;
    private BalanceConfig balanceConfig;
    private IliActivity currentActivity;
    private BadWords badWords = new BadWords(null);
    private boolean configurationLoaded;

    public IliApplication() {
        // Set here, because subclass constructors already run code that reaches the instance.
        instance = this;
    }

    /**
     * Returns the running application; null only before it is constructed.
     */
    public static IliApplication getInstance() {
        return instance;
    }

    /**
     * The shared Gson instance.
     */
    public static Gson gson() {
        return GSON;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (preferencesManager == null) {
            preferencesManager = new IliPreferencesManager(this);
        }
        dispatcher = new IliDispatcher();
        fillDispatcher(getApplicationInfo().loadLabel(getPackageManager()).toString());
        notificationTracker = new NotificationTracker();
        billingManager = initializeBilling();
        registerActivityLifecycleCallbacks(new CurrentActivityCleaner());
    }

    /**
     * Registers the app's own classes in the dispatcher; the default registers nothing.
     */
    public void fillDispatcher(String appName) {
    }

    /**
     * Builds the billing manager; the default has no public key, which keeps billing off.
     */
    protected IliBillingManager initializeBilling() {
        return new IliBillingManager(this, null);
    }

    /**
     * Loads viewer counts onto the squares of a freshly loaded tree; the default does nothing.
     */
    public void loadNumberOfViewsOnSquares(Tree tree) throws IOException {
    }

    public IliDispatcher getDispatcher() {
        return dispatcher;
    }

    public IliPreferencesManager getPreferencesManager() {
        return preferencesManager;
    }

    @Nullable
    public IliBillingManager getBillingManager() {
        return billingManager;
    }

    public NotificationTracker getNotificationTracker() {
        return notificationTracker;
    }

    /**
     * Returns the logger registered in the dispatcher.
     */
    public IliLoggerMethods getIliLogger() {
        return dispatcher == null ? new IliLogger() : dispatcher.getIliLogger();
    }

    /**
     * Returns the one requester the whole app shares, built by the dispatcher's factory.
     */
    public synchronized RequestMethods getIliRequester() {
        if (iliRequester == null) {
            iliRequester = dispatcher.getIliWebRequester();
        }
        return iliRequester;
    }

    /*
     * Content tree
     */

    /**
     * Returns the cached tree, reading the saved one after a restart; null when none was loaded.
     */
    @Nullable
    public Tree getCacheTree() {
        if (cacheTree == null) {
            cacheTree = Tree.loadTree(this);
        }
        return cacheTree;
    }

    /**
     * Forgets the cached tree, in memory and on disk.
     */
    public void deleteCacheTree() {
        cacheTree = null;
        Tree.deleteSavedTree(this);
    }

    /**
     * Same as loadTree(callback, false).
     */
    public void loadTree(TreeLoaded callback) {
        loadTree(callback, false);
    }

    /**
     * Makes sure a tree is loaded, then calls the callback on the main thread. Without force a
     * cached tree is used as it is; with force, or without a cached tree, the tree for the
     * chosen language and location is fetched, cached, saved and given its viewer counts. On a
     * failure the callback is still called and the old tree, if any, is kept.
     */
    public void loadTree(final TreeLoaded callback, boolean force) {
        if (!force && getCacheTree() != null) {
            if (callback != null) {
                callback.onTreeLoaded();
            }
            return;
        }
        getIliRequester().getTree(preferencesManager.getLanguageCode(), preferencesManager.getLocationId(),
                new NetworkResponseHandler<Tree>() {
                    @Override
                    public void onSuccess(Tree tree) {
                        if (tree != null) {
                            Tree old = getCacheTree();
                            if (old != null && tree.getProfile() == null) {
                                tree.setProfile(old.getProfile());
                            }
                            cacheTree = tree;
                            tree.saveTree();
                            // A tree loaded after a switch has no profile: the logged-in user's is fetched again.
                            if (tree.getProfile() == null && preferencesManager.getLoggedIn()) {
                                Profile.fetchProfile(IliApplication.this);
                            }
                            try {
                                loadNumberOfViewsOnSquares(tree);
                            } catch (IOException e) {
                                Log.e(TAG, "Could not load the viewer counts", e);
                            }
                        }
                        if (callback != null) {
                            callback.onTreeLoaded();
                        }
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {
                        if (callback != null) {
                            callback.onTreeLoaded();
                        }
                    }

                    @Override
                    public void onRequestAddedToQueue(int requestId) {
                    }
                });
    }

    /*
     * App configuration
     */

    /**
     * Fetches the app configuration unless it was loaded in this process, stores it in the
     * preferences (app id, authentication, profile and PIN flags, banner colour, locations, bad
     * words), then runs onDone on the main thread; on a failure the stored values stay.
     */
    public void loadConfiguration(final Runnable onDone) {
        if (configurationLoaded) {
            onDone.run();
            return;
        }
        getIliRequester().getAppConfiguration(preferencesManager.getLanguageCode(),
                new NetworkResponseHandler<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject config) {
                        if (config != null) {
                            applyConfiguration(config);
                            configurationLoaded = true;
                        }
                        onDone.run();
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {
                        onDone.run();
                    }

                    @Override
                    public void onRequestAddedToQueue(int requestId) {
                    }
                });
    }

    /**
     * Drops the app configuration (and the balance configuration), so that both are fetched
     * again.
     */
    public void deleteConfiguration() {
        preferencesManager.clearConfiguration();
        configurationLoaded = false;
        balanceConfig = null;
    }

    private void applyConfiguration(JsonObject config) {
        IliPreferencesManager prefs = preferencesManager;
        prefs.setAppId(getString(config, "appId"));
        prefs.setAppHasAuthentication(getBoolean(config, "hasAuthentication"));
        prefs.setAppNeedsProfile(getBoolean(config, "needsProfile"));
        prefs.setPinApp(getBoolean(config, "pinApp"));
        prefs.setBannerColor(getString(config, "bannerColor"));
        JsonElement locations = config.get("locations");
        if (locations != null && locations.isJsonArray()) {
            List<Location> list = GSON.fromJson(locations, new TypeToken<List<Location>>() {
            }.getType());
            prefs.saveGeoFencesLocations(new Locations(list));
        } else {
            prefs.saveGeoFencesLocations(null);
        }
        JsonElement words = config.get("badWords");
        badWords = new BadWords(words != null && words.isJsonArray()
                ? GSON.<List<String>>fromJson(words, new TypeToken<List<String>>() {
                }.getType())
                : null);
    }

    private static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean getBoolean(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /**
     * Returns the chat word filter from the app configuration.
     */
    public BadWords getBadWords() {
        return badWords;
    }

    /*
     * Balance configuration
     */

    /**
     * Hands the balance configuration to the user (null when it cannot be loaded), fetching it
     * once; a null user only prefetches it.
     */
    public void loadBalanceConfiguration(@Nullable final BalanceConfigUser user) {
        if (balanceConfig != null) {
            if (user != null) {
                user.onConfigReady(balanceConfig);
            }
            return;
        }
        getIliRequester().getBalanceConfiguration(new NetworkResponseHandler<BalanceConfig>() {
            @Override
            public void onSuccess(BalanceConfig config) {
                balanceConfig = config;
                if (user != null) {
                    user.onConfigReady(config);
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
                if (user != null) {
                    user.onConfigReady(null);
                }
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });
    }

    /**
     * Returns the loaded balance configuration, or null before loadBalanceConfiguration succeeded.
     */
    public BalanceConfig getBalanceConfig() {
        return balanceConfig;
    }

    /*
     * Current activity
     */

    public void setCurrentActivity(IliActivity activity) {
        currentActivity = activity;
    }

    /**
     * Returns the app's activity in front, or null when none is alive.
     */
    public IliActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Forgets the current activity once it is destroyed.
     */
    private class CurrentActivityCleaner implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == currentActivity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    /**
     * Chat word filter: each listed word, matched case-insensitively as a whole word, is replaced
     * by asterisks of the same length.
     */
    public static class BadWords {
        private final List<String> words = new ArrayList<>();

        public BadWords(@Nullable List<String> words) {
            if (words != null) {
                for (String word : words) {
                    if (word != null && !word.trim().isEmpty()) {
                        this.words.add(word.trim());
                    }
                }
            }
        }

        /**
         * Returns the text with every listed word masked; null stays null.
         */
        public String filterWords(String text) {
            if (text == null || words.isEmpty()) {
                return text;
            }
            String result = text;
            for (String word : words) {
                StringBuilder mask = new StringBuilder();
                for (int i = 0; i < word.length(); i++) {
                    mask.append('*');
                }
                result = result.replaceAll("(?iu)(?<![\\p{L}\\p{N}])" + java.util.regex.Pattern.quote(word)
                        + "(?![\\p{L}\\p{N}])", mask.toString());
            }
            return result;
        }
    }
}
