package com.zalsatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zalsatix.network.IliWebRequester;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Runs the app as a phone starts it (JarasApplication, then the launcher activity) against the backend
 * stand-in, for the tests and the start command.
 */
public final class AppRun {

    private static final long TIMEOUT_MS = 15000;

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
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        });
        return (A) launch(started[0]);
    }

    /**
     * Creates, starts and resumes the activity that the intent names.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
