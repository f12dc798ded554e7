/*
 * Tests how the app registers Play services geofences for the locations the backend lists, what it
 * does on entering one, and how it orders locations by distance. setUp clears fences left from
 * earlier runs and stores loc1 as the chosen location. The tests start the app through UserRun,
 * grant location access, and call enter to fire a transition and run the GeofenceTransitionService
 * it starts. A live screen turns the entry into a dialog whose confirm saves the new location and
 * restarts the app; with no screen up, a notification appears instead.
 */
package com.zalsatix.eventbrowser.geo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalsatix.AppRun;
import com.zalsatix.JarasSplashActivity;
import com.zalsatix.UserRun;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/**
 * Geofences of the stored locations and the location switch they offer, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    /**
     * The one permission the fencing flow needs, used both as the expected request and as the
     * grant array.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppRun.startBackend();
        // The device's Play services keep fences between runs: start without any.
        LocationServices.GeofencingApi.removeGeofences(null, fenceIds());
        // The user picked Beirut before.
        IliApplication.getInstance().getPreferencesManager().saveLocationId("loc1");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Request ids of every fence the Play services hold, in their order; the tests compare it with
     * loc1 and loc2.
     */
    private static List<String> fenceIds() {
        List<String> ids = new ArrayList<>();
        for (Geofence fence : LocationServices.GeofencingApi.getGeofences()) {
            ids.add(fence.getRequestId());
        }
        return ids;
    }

    /**
     * Sends an entry into the fences through the Play services and runs the service it starts.
     */
    private void enter(String... ids) throws Exception {
        // fireTransition must report a match; the service it starts is then built and run by hand,
        // since Robolectric only records started services.
        assertTrue(LocationServices.GeofencingApi.fireTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, ids));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceTransitionService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GeofenceTransitionService.class, started).create().handleIntent();
        // Lets work posted by the service finish before callers check dialogs or notifications.
        AppRun.settle(100);
    }

    @Test
    public void locationsAreFencedOncePermittedAndEnteringOneOffersTheSwitch() throws Exception {
        // Without the permission the app asks for it at start and registers no fences yet.
        Activity page = UserRun.start(backend, "{}");
        AppRun.waitUntil("the location permission asked", () -> shadowOf(page).getLastRequestedPermission() != null);
        assertEquals(LOCATION[0], shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(IliActivity.REQ_LOCATION_PERMISSION, shadowOf(page).getLastRequestedPermission().requestCode);
        assertTrue(fenceIds().isEmpty());

        shadowOf(app).grantPermissions(LOCATION);
        // The grant is delivered by calling the result callback directly; fencing follows at once,
        // so the checks need no wait.
        page.onRequestPermissionsResult(IliActivity.REQ_LOCATION_PERMISSION, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("loc1", "loc2"), fenceIds());
        // loc2 is fenced at its coordinates with a 4000 metre radius.
        assertEquals("Geofence{loc2 34.4367,35.8497 r=4000.0}", LocationServices.GeofencingApi.getGeofence("loc2").toString());

        enter("loc2");
        AppRun.waitUntil("the switch offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are near Tripoli. Switch " + app.getApplicationInfo().loadLabel(app.getPackageManager())
                + " to this location?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting saves loc2 and starts the splash screen with FLAG_ACTIVITY_CLEAR_TASK; the
        // wait needs both before the checks.
        AppRun.waitUntil("the restart", () -> "loc2".equals(IliApplication.getInstance().getPreferencesManager().getLocationId())
                && shadowOf(app).peekNextStartedActivity() != null);

        assertEquals("loc2", IliApplication.getInstance().getPreferencesManager().getLocationId());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(JarasSplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The restarted app loads the tree of the new location.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops the permission request the first screen made
        }
        // With older started activities drained, the restart is launched, and its next screen must
        // have a Tripoli tab.
        Activity again = AppRun.next(AppRun.launch(restart));
        assertTrue(UserRun.tab(again, "Tripoli") != null);
    }

    @Test
    public void outdatedFencesAreDroppedAndWithoutAScreenANotificationOffersTheSwitch() throws Exception {
        // Granted before start, so fences appear without a prompt.
        shadowOf(app).grantPermissions(LOCATION);
        Activity page = UserRun.start(backend, "{}");
        AppRun.waitUntil("fences", () -> fenceIds().size() == 2);
        // A fence registered for a location the server no longer lists.
        PendingIntent toService = PendingIntent.getService(app, 0, new Intent(app, GeofenceTransitionService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // A fence for "gone" aimed at the same service, for a location the backend does not list.
        LocationServices.GeofencingApi.addGeofences(null, new GeofencingRequest.Builder().addGeofence(new Geofence.Builder()
                .setRequestId("gone").setCircularRegion(1, 1, 10).build()).build(), toService);

        // Entering an unlisted fence removes it, keeps the two listed fences, and offers no
        // switch.
        enter("gone");
        assertEquals(Arrays.asList("loc1", "loc2"), fenceIds());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The user leaves the app: the screen in front is destroyed.
        Robolectric.buildActivity(page.getClass(), page.getIntent()).setup().pause().stop().destroy();
        // With the screen destroyed, entering loc2 posts one notification naming Tripoli instead
        // of a dialog, and the saved location stays loc1.
        enter("loc2");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        String text = shadowOf(notifications.getNotification(0)).getContentText().toString();
        assertTrue(text, text.contains("Tripoli"));
        assertEquals("loc1", IliApplication.getInstance().getPreferencesManager().getLocationId());
    }

    @Test
    public void locationsAreOrderedNearestFirstWithUnplacedOnesLast() {
        // Nowhere has no coordinates, so it cannot be placed by distance.
        List<Location> locations = new Gson().fromJson("[{\"_id\":\"a\",\"name\":\"Nowhere\"},"
                + "{\"_id\":\"b\",\"name\":\"Beirut\",\"latitude\":33.8938,\"longitude\":35.5018},"
                + "{\"_id\":\"c\",\"name\":\"Tripoli\",\"latitude\":34.4367,\"longitude\":35.8497},"
                + "{\"_id\":\"d\",\"name\":\"Byblos\",\"latitude\":34.1230,\"longitude\":35.6519}]",
                new TypeToken<List<Location>>() {
                }.getType());
        // A point close to Tripoli: by distance Tripoli comes first, then Byblos, then Beirut,
        // with the unplaced Nowhere last.
        android.location.Location nearTripoli = new android.location.Location("gps");
        nearTripoli.setLatitude(34.40);
        nearTripoli.setLongitude(35.83);

        // Each location prints as its name with its id in brackets.
        assertEquals("[Tripoli (c), Byblos (d), Beirut (b), Nowhere (a)]",
                new LocationSorter(nearTripoli, locations).getSortedLocations().toString());
        // Without a position the order stays as the server gave it.
        assertEquals(locations, new LocationSorter(null, locations).getSortedLocations());
    }
}
