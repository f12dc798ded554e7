/*
 * Drives the running app under Robolectric against a local backend and checks what it hands to
 * services outside itself. These are the scanner screen a tile's web page opens and the JavaScript
 * callback the page gets back, the camera permission dialogs, the calendar insert intent,
 * analytics hits, a crash-log line and the Facebook events logger's active count. setUp starts the
 * backend, grants location and only then starts the app, and tearDown stops the backend. Each test
 * reaches its screen from the home page that setUp opened. scan and scanned share the tile and
 * asked fields, so scanned must follow the scan call that made the scanner it is given.
 */
package com.zalsatix.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalsatix.AppRun;
import com.zalsatix.JarasApplication;
import com.zalsatix.UserRun;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.AuthenticationType;
import com.zalsatix.eventbrowser.notifications.NotificationsActivity;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * What the app hands to the device's other services: the QR scanner's camera, the calendar app,
 * analytics, the crash log and Facebook's activation events; from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    private static final String CAMERA = Manifest.permission.CAMERA;

    private BackendServer backend;
    private Application app;
    /**
     * The home screen returned by startApp in setUp; every tile in these tests is opened from it.
     */
    private Activity page;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppRun.startBackend();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page = AppRun.startApp();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Set by scan and read by scanned: the tile screen that asked for the scan, and its
     * start-for-result record, whose intent is reused when the result is handed back.
     */
    private Activity tile;
    private ShadowActivity.IntentForResult asked;

    /** A tile's web page asks for a scan under the id "ticket"; returns the scanner it opens. */
    private QRCodeScannerActivity scan() {
        tile = UserRun.openTile(page);
        UserRun.bridge(tile).scanQRCode("ticket");
        // Robolectric only records the start, so the scanner is built from the recorded intent by
        // AppRun.launch; the cast fails if the bridge call started some other screen.
        asked = shadowOf(tile).getNextStartedActivityForResult();
        return (QRCodeScannerActivity) AppRun.launch(asked.intent);
    }

    /** Hands the scanner's result to the tile screen; returns what its web page was told. */
    private String scanned(QRCodeScannerActivity scanner) {
        // receiveResult matches the pending request by its intent, so the very intent that asked
        // must be passed; code and data are what the scanner set before finishing.
        shadowOf(tile).receiveResult(asked.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The tile tells its page the result by loading a javascript: URL into the WebView, so the
        // last loaded URL is the callback the page received.
        return shadowOf((WebView) tile.findViewById(R.id.tile_web_view)).getLastLoadedUrl();
    }

    /** Answers the camera permission request the scanner made last. */
    private static ShadowActivity.PermissionsRequest answer(Activity scanner, int grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        // Only the first requested permission is checked, so the request is expected to hold the
        // camera alone.
        assertEquals(CAMERA, asked.requestedPermissions[0]);
        // As the system's answer does, it ends the pending request first.
        ReflectionHelpers.setField(scanner, "mHasCurrentPermissionsRequest", false);
        // One grant result for the one permission, with the request code echoed so the scanner
        // recognises the answer as its own.
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grant});
        // Returned so callers can tell whether a later request is a new one.
        return asked;
    }

    /**
     * Presses the positive button of the newest dialog, the scanner's explanation after a denial,
     * then lets pending work run so the caller sees what the button started.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(50);
    }

    @Test
    public void aTilesPageAsksForAScanAndGetsTheCodeOrTheCancel() {
        // The camera is not granted yet, so opening the scanner makes it request the permission at
        // once.
        QRCodeScannerActivity scanner = scan();
        // An interrupted request is answered with empty arrays: the scanner stays, asking nothing more.
        ShadowActivity.PermissionsRequest interrupted = shadowOf(scanner).getLastRequestedPermission();
        ReflectionHelpers.setField(scanner, "mHasCurrentPermissionsRequest", false);
        scanner.onRequestPermissionsResult(interrupted.requestCode, new String[0], new int[0]);
        assertFalse(scanner.isFinishing());
        assertSame(interrupted, shadowOf(scanner).getLastRequestedPermission());
        // Granted in the shadow application too, so permission checks made after the answer agree
        // with it.
        shadowOf(app).grantPermissions(CAMERA);
        answer(scanner, PackageManager.PERMISSION_GRANTED);
        // The camera view decodes a code.
        scanner.handleResult(new Result("TICKET-42", null, null, BarcodeFormat.QR_CODE));
        // A decoded code finishes the scanner with RESULT_OK; the page's onQRCodeScanned gets the
        // id from the request and the decoded text, guarded by && so a page without that function
        // raises no script error.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("javascript:window.onQRCodeScanned && window.onQRCodeScanned(\"ticket\",\"TICKET-42\")",
                scanned(scanner));

        // The second scan reuses the tile fields; the camera is already granted in this test, so
        // no permission answer is given.
        QRCodeScannerActivity again = scan();
        again.findViewById(R.id.button_cancelScan).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        // Cancel gives RESULT_CANCELED and the same callback with null in place of the code.
        assertEquals("javascript:window.onQRCodeScanned && window.onQRCodeScanned(\"ticket\",null)", scanned(again));
    }

    @Test
    public void deniedCameraIsAskedAgainAndABlockedOneOffersTheAppSettings() {
        QRCodeScannerActivity scanner = scan();
        // A true rationale flag is how Android marks a denial that may still be asked again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        ShadowActivity.PermissionsRequest first = answer(scanner, PackageManager.PERMISSION_DENIED);
        confirm();
        // After the explanation is confirmed the scanner asks again, so the last request is a
        // different object from the first.
        assertTrue(first != shadowOf(scanner).getLastRequestedPermission());
        // Now "don't ask again" is chosen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        answer(scanner, PackageManager.PERMISSION_DENIED);
        // With the rationale now false after a denial, confirming must lead to the system's app
        // details screen.
        confirm();
        Intent settings = shadowOf(scanner).getNextStartedActivity();
        // Skips other screens started before it; if the settings screen never started, the queue
        // runs dry and the null intent ends the test with an exception.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(scanner).getNextStartedActivity();
        }
        // The data must be package: plus the app's package name for that screen to open this app's
        // page.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void calendarEventOfATilesPageOpensTheCalendarsInsertScreen() {
        Activity tile = UserRun.openTile(page);
        TileFragment.PageBridge bridge = UserRun.bridge(tile);
        // The page passes the event as a JSON string whose dates are local date-times without a
        // zone.
        bridge.setCalendarEvent("{\"subject\":\"Cup final\",\"location\":\"Beirut\","
                + "\"startDate\":\"2030-05-01T18:00:00\",\"endDate\":\"2030-05-01T20:00:00\"}");
        AppRun.settle(50);
        // The event reaches the calendar app as an ACTION_INSERT intent on the events URI, with
        // the subject as title and the location as event location.
        Intent insert = shadowOf(tile).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Cup final", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Beirut", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // Begin and end are epoch milliseconds; they differ by 7,200,000 ms, the two hours between
        // the start and end times in the JSON.
        assertEquals(1903888800000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1903896000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // A date that does not parse starts no screen; the first insert intent was already taken
        // from the queue, so null here means nothing new started.
        bridge.setCalendarEvent("{\"subject\":\"Cup final\",\"startDate\":\"tomorrow\"}");
        AppRun.settle(50);
        assertNull(shadowOf(tile).getNextStartedActivity());
        assertEquals("Error parsing calendar event dates", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes the last entry of the tracker's sent hits, so each assertion sees only the hit sent
     * just before it; an empty list makes get(-1) throw.
     */
    private static Map<String, String> lastHit(Tracker tracker) {
        List<Map<String, String>> hits = tracker.getSentHits();
        return hits.get(hits.size() - 1);
    }

    @Test
    public void analyticsCrashLogAndFacebookActivationReachTheirServices() {
        // The default tracker is reached by casting the app instance, so the test app must be a
        // JarasApplication.
        Tracker tracker = ((JarasApplication) IliApplication.getInstance()).getDefaultTracker();
        // The home page shown at start is a screen view.
        assertEquals("screenview", tracker.getSentHits().get(0).get("&t"));
        // Hit keys are the analytics parameter names: &t is the hit type and &cd the screen name.
        assertEquals("Home", tracker.getSentHits().get(0).get("&cd"));

        AnalyticsTracker analytics = IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance();
        analytics.trackLoginOrRegistration(page, AuthenticationType.guest);
        // A guest login is sent as an event with category Application and action Skip Auth.
        assertEquals("Application/Skip Auth", lastHit(tracker).get("&ec") + "/" + lastHit(tracker).get("&ea"));
        // Purchase data with fixed id, currency, price and type, so each value can be found in the
        // hit.
        analytics.trackInAppPurchase(page, new AnalyticsTracker.PurchaseMetadata() {
            public String getId() {
                return "coins_100";
            }

            public String getCurrencyCode() {
                return "USD";
            }

            public double getPrice() {
                return 0.99;
            }

            public String getType() {
                return "inapp";
            }
        });
        Map<String, String> hit = lastHit(tracker);
        // The purchase is an event carrying commerce fields: &cu the currency, &pa the product
        // action purchase, and product 1's name (the id), price and category (the type).
        assertEquals("In App Purchase/Purchase/USD/purchase/coins_100/0.99/inapp", hit.get("&ec") + "/" + hit.get("&ea")
                + "/" + hit.get("&cu") + "/" + hit.get("&pa") + "/" + hit.get("&pr1nm") + "/" + hit.get("&pr1pr")
                + "/" + hit.get("&pr1ca"));

        // The logger's lines reach logcat under the Crashlytics tag, which ShadowLog records; any
        // matching item among them passes.
        IliApplication.getInstance().getIliLogger().log("upload retried");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            logged |= "upload retried".equals(item.msg);
        }
        assertTrue(logged);

        // Compared with the count before, so screens already open from setUp don't affect the
        // check: setup raises it by one and pause lowers it back.
        int active = AppEventsLogger.getActiveCount();
        ActivityController<NotificationsActivity> screen = Robolectric.buildActivity(NotificationsActivity.class).setup();
        assertEquals(active + 1, AppEventsLogger.getActiveCount());
        screen.pause();
        assertEquals(active, AppEventsLogger.getActiveCount());
    }
}
