package com.zalsatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalsatix.eventbrowser.chat.pubnub.PubnubService;
import com.zalsatix.network.IliWebRequester;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;

import backend.BackendServer;
import pubnub.PubNubRelay;

/**
 * Runs the app as a phone starts it (JarasApplication, then the launcher activity) against the backend
 * stand-in, for the tests and the start command.
 */
public final class AppRun {

    private static final long TIMEOUT_MS = 15000;
    private static Application hostedApplication;

    private AppRun() {
    }

    /**
     * Starts a backend stand-in on a free port of this machine and points the app's backend setting at it.
     */
    public static BackendServer startBackend() throws IOException {
        BackendServer backend = new BackendServer(0).start();
        System.setProperty(IliWebRequester.BACKEND_URL_PROPERTY, backend.url());
        return backend;
    }

    /**
     * Starts the PubNub stand-in on a free port of this machine and points the app's PubNub origin at it.
     */
    public static PubNubRelay startPubNub() throws IOException {
        PubNubRelay relay = new PubNubRelay(0).start();
        System.setProperty(PubnubService.ORIGIN_PROPERTY, relay.origin());
        return relay;
    }

    /**
     * Binds the app's PubnubService when a screen asks for it, as the phone would (Robolectric binds nothing
     * by itself): one service for the application.
     */
    public static void hostServices() {
        Application application = RuntimeEnvironment.getApplication();
        if (application == hostedApplication) {
            return;
        }
        hostedApplication = application;
        Intent intent = new Intent(application, PubnubService.class);
        PubnubService service = Robolectric.setupService(PubnubService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /**
     * Runs the main looper and waits (up to 15 s) until the condition holds; fails with the description if not.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for: " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper for the given time, letting the app's requests come back.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the launcher activity and returns the screen it leads to (the page screen, or the login screen
     * when the app needs a login).
     */
    public static Activity startApp() {
        hostServices();
        Activity splash = Robolectric.buildActivity(JarasSplashActivity.class).setup().get();
        return next(splash);
    }

    /**
     * Waits until an activity has been started (by any screen), creates it with its intent and returns it.
     */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A next(Activity from) {
        final Intent[] started = new Intent[1];
        waitUntil("an activity started after " + from.getClass().getSimpleName(), () -> {
            started[0] = nextStartedIntent();
            return started[0] != null;
        });
        return (A) launch(started[0]);
    }

    /**
     * The next intent that an app screen started for one of the app's activities, or null; the system's
     * permission requests (e.g. location, asked for on each screen's resume) are passed over.
     */
    public static Intent nextStartedIntent() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /**
     * Creates, starts and resumes the activity that the intent names.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        hostServices();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
