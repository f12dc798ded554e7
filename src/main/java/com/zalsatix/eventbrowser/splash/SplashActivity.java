package com.zalsatix.eventbrowser.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.utils.IliDispatcher;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.utils.ConditionalGate;

import java.lang.ref.WeakReference;

/**
 * Launcher screen: after the app lock (if any) it loads the app configuration, then a fresh content
 * tree (keeping the cached one if the load fails), then the badges; a ConditionalGate waits for
 * these loads, then the authentication screen opens when the app needs a login that is missing,
 * else the page screen, with the splash's extras passed on. Without any tree it tells the user that
 * the server could not be reached and closes.
 */
public class SplashActivity extends IliActivity implements TreeLoaded {

    private static final String TAG = "SplashActivity";

    private static final String CONDITION_CONFIGURATION = "configuration";
    private static final String CONDITION_TREE = "tree";
    private static final String CONDITION_BADGES = "badges";

    private ConditionalGate gate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        if (!checkIfShouldLockApp()) {
            return;
        }
        gate = new ConditionalGate(new Runnable() {
            @Override
            public void run() {
                startNext();
            }
        }, new WeakReference<Activity>(this), true);
        gate.addCondition(CONDITION_CONFIGURATION, false);
        gate.addCondition(CONDITION_TREE, false);
        gate.addCondition(CONDITION_BADGES, false);
        gate.start();

        final IliApplication application = IliApplication.getInstance();
        application.loadConfiguration(new Runnable() {
            @Override
            public void run() {
                gate.addCondition(CONDITION_CONFIGURATION, true);
                application.loadTree(SplashActivity.this, true);
            }
        });
        onCreateEnd(savedInstanceState);
    }

    /**
     * Once the tree is there, loads the badges for it; without any tree it reports the failure
     * and closes.
     */
    @Override
    public void onTreeLoaded() {
        if (isFinishing()) {
            return;
        }
        IliApplication application = IliApplication.getInstance();
        if (application.getCacheTree() == null) {
            Toast.makeText(this, R.string.errorConnectingToServer, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        application.getNotificationTracker().refreshBadges(new Runnable() {
            @Override
            public void run() {
                gate.addCondition(CONDITION_BADGES, true);
            }
        });
        gate.addCondition(CONDITION_TREE, true);
    }

    /**
     * Opens the authentication screen or the page screen, passing the extras on, and finishes.
     */
    private void startNext() {
        if (isFinishing()) {
            return;
        }
        IliApplication application = IliApplication.getInstance();
        IliPreferencesManager prefs = application.getPreferencesManager();
        IliDispatcher dispatcher = application.getDispatcher();
        Intent intent = new Intent(this, prefs.getAppHasAuthentication() && !prefs.getLoggedIn()
                ? dispatcher.getAuthenticaitonActivityClass()
                : dispatcher.getPageActivityClass());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
