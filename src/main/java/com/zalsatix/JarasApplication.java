/*
 * Application object for this app. It wires in its own preferences manager, Facebook lifecycle
 * hooks, MultiDex, Crashlytics and the AppsFlyer user id. It also hands out the one Google
 * Analytics tracker and registers this app's classes and factories with the shared dispatcher.
 * loadNumberOfViewsOnSquares requests view counts for live stream squares and writes the answer
 * back onto those squares when it arrives.
 */
package com.zalsatix;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zalsatix.AlJarasTV.R;
import com.zalsatix.JarasSideBar.JarasGenerateSideBarItems;
import com.zalsatix.JarasSideBar.JarasSidebarAdapter;
import com.zalsatix.billing.IliBillingManager;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.Page;
import com.zalsatix.model.Square;
import com.zalsatix.network.NetworkResponseHandler;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JarasApplication extends IliApplication {

    private static final String TAG = JarasApplication.class.getCanonicalName();

    private Tracker mTracker;

    public JarasApplication() {
        super();
        // Both steps run in the constructor, so the preferences manager and the lifecycle listener
        // are in place before any lifecycle method, super.onCreate included, runs.
        preferencesManager = new JarasPreferencesManager(this);
        registerActivityLifecycleCallbacks(new JarasFacebookLifecycleListener());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before onCreate, so
        // classes in secondary dex files can be loaded from then on.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "Application is not Debuggable, Initializing Crashlytics");
        // Crashlytics is started on every launch. JarasLogger drops messages until Fabric reports
        // it is initialized, which happens here.
        Fabric.with(this, new Crashlytics());

        try {
            // Pass the stored login id to AppsFlyer on startup.
            String loginId = preferencesManager.getLoginId();
            // AppsFlyer gets the login id stored from an earlier session.
            // JarasPreferencesManager.setLoginId sends any later change, and a failure here is
            // logged without stopping startup.
            AppsFlyerLib.getInstance().setCustomerUserId(loginId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set initial customer user id for appsflyer. Ignoring.", e);
        }
    }

    @Override
    protected IliBillingManager initializeBilling() {
        return new IliBillingManager(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
    }

    /**
     * Synchronized lazy creation: the first caller builds the tracker from the global_tracker XML
     * config, and every caller after that, on any thread, gets that same instance.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    @Override
    public void loadNumberOfViewsOnSquares(Tree tree) throws IOException {
        // Only squares that link to "livestream" are collected, keyed by id. If two squares share
        // an id, the later one replaces the earlier, and only that later square gets the count.
        final HashMap<String, Square> IdToSquareMap = new HashMap<>();
        for (Node node : tree.getVisiblePagesNodes()) {
            Page tmpPage = (Page) node.getModel();
            for (Square temp : tmpPage.getAllSquares()) {

                if (temp.getLinkto().equals("livestream"))
                    IdToSquareMap.put(temp.getId(), temp);
            }
        }
        // The request is asynchronous and this method returns before the counts arrive. Only
        // onSuccess acts on the result, and on failure each square keeps its old count.
        IliApplication.getInstance().getIliRequester().getSquaresBatchViewCounts(
                IdToSquareMap.keySet(), new NetworkResponseHandler<HashMap<String, Long>>() {
                    @Override
                    public void onRequestAddedToQueue(int position) {

                    }

                    @Override
                    public void onSuccess(HashMap<String, Long> result) {
                        handleResult(IdToSquareMap, result);
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {

                    }
                });

    }

    /**
     * Copies each returned count onto its square. A square whose id the result leaves out keeps its
     * count.
     */
    private void handleResult(HashMap<String, Square> idToSquareMap, HashMap<String, Long> integerHashMap) {
        for (Map.Entry<String, Square> stringSquareEntry : idToSquareMap.entrySet()) {
            String id = stringSquareEntry.getKey();
            Square square = stringSquareEntry.getValue();
            Long count = integerHashMap.get(id);
            if (count != null)
                square.setTotalNumberOfViewers(count.longValue());
        }
    }

    @Override
    public void fillDispatcher(String appName) {
        // Fill the dispatcher with the class objects of the project.
        dispatcher.setLiveStreamFragmentClass(JarasLiveStreamFragment.class);
        // Factories are passed as instances and fragments and activities as classes, which the
        // base framework then uses to create this app's versions.
        dispatcher.setSideBarAdapter(new JarasSidebarAdapter.JarasSidebarAdapterFactory());
        dispatcher.setGenerateSideBarItems(new JarasGenerateSideBarItems.JarasGenerateSideBarItemsFactory());
        dispatcher.setEmoticonsFragmentClass(JarasEmoticonsFragment.class);
        dispatcher.setSplashActivityClass(JarasSplashActivity.class);
        dispatcher.setColorUtilClass(JarasColorUtil.class);
        dispatcher.setVideoPlayerFactory(JarasVideoPlayerFactory.class);
        dispatcher.setIliLoggerFactory(new JarasLogger.JarasLoggerFactory());
        dispatcher.setAnalyticsTrackerClass(JarasAnalyticsTracker.class);
        dispatcher.setPageActivityClass(JarasPageActivity.class);
        dispatcher.setSMSVerificationFragmentClass(JarasSMSVerificationFragment.class);
        dispatcher.setRechargeFragmentClass(JarasRechargeFragment.class);
    }
}
