package com.zalsatix.eventbrowser.splash;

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

/**
 * Launcher screen: after the app lock (if any) it loads the app configuration and a fresh content
 * tree (keeping the cached one if the load fails), then opens the authentication screen when the
 * app needs a login that is missing, else the page screen, passing its extras on.
 */
public class SplashActivity extends IliActivity implements TreeLoaded {

    private static final String TAG = "SplashActivity";

    private boolean nextStarted;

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
        final IliApplication application = IliApplication.getInstance();
        application.loadConfiguration(new Runnable() {
            @Override
            public void run() {
                application.loadTree(SplashActivity.this, true);
            }
        });
        onCreateEnd(savedInstanceState);
    }

    /**
     * Moves on once the tree is there; without any tree it reports the failure and closes.
     */
    @Override
    public void onTreeLoaded() {
        if (nextStarted || isFinishing()) {
            return;
        }
        IliApplication application = IliApplication.getInstance();
        if (application.getCacheTree() == null) {
            Toast.makeText(this, R.string.errorConnectingToServer, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        nextStarted = true;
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
