/*
 * Handles geofence transition intents: onHandleIntent records the event and transition in fields
 * and connects a LocationTracker with this service as callback, and onGoogleClientConnected does
 * the real work afterwards. On an enter, triggered ids missing from the locations saved in
 * preferences are removed from the device, and onResult then disconnects. Otherwise the user is
 * offered a switch to the first triggered location, through a dialog on the current activity or,
 * with none, a notification. Exit and any other transition only disconnect.
 */
package com.zalsatix.eventbrowser.geo;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.eventbrowser.utils.LocationTracker;
import com.zalsatix.model.Location;
import com.zalsatix.model.Locations;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransitionService extends IntentService implements LocationTracker.OnGoogleClientConnected, ResultCallback<Status> {
    private static final String TAG = GeofenceTransitionService.class.getSimpleName();
    /**
     * Captured when the intent arrives; null selects the notification path instead of the dialog.
     */
    private Activity currentAct;
    private int geoFenceTransition;
    private GeofencingEvent geofencingEvent;
    private LocationTracker locationTracker;

    public GeofenceTransitionService() {
        // The name is given to the IntentService base for its worker thread.
        super("GeofenceTrasitionService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            geofencingEvent = GeofencingEvent.fromIntent(intent);
            // The error code is mapped to text by getErrorString and logged, and the event is
            // dropped without connecting the client.
            if (geofencingEvent.hasError()) {
                String errorString = getErrorString(geofencingEvent.getErrorCode());
                Log.d(TAG, errorString);
                return;
            }
            geoFenceTransition = geofencingEvent.getGeofenceTransition();
            IliApplication iliApplication = IliApplication.getInstance();
            currentAct = iliApplication.getCurrentActivity();
            // This service is both the context and the connection callback, so the work continues
            // in onGoogleClientConnected.
            locationTracker = new LocationTracker(currentAct, this, this);
            locationTracker.connectGoogleApiClient();
        }
    }

    @Override
    public void onGoogleClientConnected(Bundle bundle) {
        if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // Ids keep the order in which the event lists the geofences; later steps use only the
            // first one, so this path expects at least one triggering geofence.
            List<String> triggerRequestIds = getRequestIdsForTriggeredGeoFences(geofencingEvent.getTriggeringGeofences());
            // True means a removal request was made, and onResult will disconnect the client once
            // it completes.
            boolean isDeleted = removeOutOfDateGeoFencesFromDevice(triggerRequestIds);
            if (!isDeleted) {
                //This is a fresh geofence. Only the removal path needs the client further.
                locationTracker.disconnectGoogleApiClient();
                // A null activity casts without error, but a non-null current activity must be an
                // IliActivity.
                IliActivity iliAct = (IliActivity) currentAct;
                IliApplication application = IliApplication.getInstance();
                IliPreferencesManager iliPreferencesManager = application.getPreferencesManager();
                Locations locations = iliPreferencesManager.getGeoFencesLocations();
                // Reached when no locations are saved, because removeOutOfDateGeoFencesFromDevice
                // returns false in that case too.
                if (locations == null) {
                    return;
                }
                // Here every triggered id appeared in the saved list, so the lookup finds the id
                // and does not fall back to the empty name.
                String locationName = getLocationNameFromId(application.getPreferencesManager().getGeoFencesLocations().getLocations(), triggerRequestIds.get(0));
                String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
                if (currentAct != null) {
                    iliAct.showSwitchLocationDialog(currentAct, triggerRequestIds.get(0), appName, locationName);
                } else {
                    // The dialog text uses a format resource that takes the app label and the
                    // location name.
                    String message = getResources().getString(R.string.changeLocationDialog, appName, locationName);
                    sendNotification(message, appName);
                }
            } else {
                Log.d(TAG, "Entered out-dated geofence, removed outdated geofences");
            }
        } else if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            //Exit transitions are ignored
            locationTracker.disconnectGoogleApiClient();
        } else {
            Log.e(TAG, "Invalid transition type");
            locationTracker.disconnectGoogleApiClient();
        }

    }

    /**
     * Linear search where the first location with a matching id wins; returns an empty string when
     * none matches.
     */
    private String getLocationNameFromId(List<Location> locations, String requestId) {
        for (Location location : locations) {
            if (requestId.equals(location.get_id())) {
                return location.getName();
            }
        }
        return "";
    }


    /**
     * Called only for the removal request made in removeOutOfDateGeoFencesFromDevice.
     */
    @Override
    public void onResult(@NonNull Status status) {
        //Once removed, unregister from Google Location Services
        locationTracker.disconnectGoogleApiClient();
        if (status.isSuccess()) {
            Log.d(TAG, "Success deleting geofence");
        } else {
            Log.d(TAG, "Error deleting geofence: " + getErrorString(status.getStatusCode()));
        }
    }

    /**
     * Returns false when no locations are saved or every triggered id is still saved. Example:
     * triggered [A, B] and saved [A, C] give outdated [B], so removal is requested and true is
     * returned. No dialog is shown then, even though A is current.
     */
    private boolean removeOutOfDateGeoFencesFromDevice(List<String> triggerRequestIds) {
        IliApplication application = IliApplication.getInstance();
        IliPreferencesManager iliPreferencesManager = application.getPreferencesManager();
        if (iliPreferencesManager.getGeoFencesLocations() != null) {
            List<String> updatedIdsFromServerLocations = getUpdatedIdsFromServerLocations(iliPreferencesManager.getGeoFencesLocations().getLocations());
            List<String> outDatedIds = new ArrayList<>();
            for (String triggerRequestId : triggerRequestIds) {
                if (!updatedIdsFromServerLocations.contains(triggerRequestId)) {
                    outDatedIds.add(triggerRequestId);
                }
            }
            if (outDatedIds.size() > 0) {
                locationTracker.removeExistingGeoFences(this, outDatedIds);
                Log.d(TAG, "Deleting out dated geofence");
                return true;
            }
        }
        return false;
    }


    /**
     * Collects the ids of the saved locations, in list order, for the contains checks above.
     */
    private List<String> getUpdatedIdsFromServerLocations(List<Location> locationList) {
        List<String> updatedIds = new ArrayList<>();
        for (Location location : locationList) {
            updatedIds.add(location.get_id());
        }
        return updatedIds;
    }

    private List<String> getRequestIdsForTriggeredGeoFences(List<Geofence> triggeringGeofences) {
        List<String> requestIds = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            requestIds.add(geofence.getRequestId());
        }
        return requestIds;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras, and
     * notification id 0 makes each new message replace the previous one.
     */
    private void sendNotification(String message, String appName) {
        // Create an explicit content Intent that starts the page Activity.
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(this, IliApplication.getInstance().getDispatcher().getPageActivityClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        notificationManager.notify(0, createNotification(message, appName, pendingIntent));

    }

    /**
     * Sound, vibration and lights come from the system defaults. Auto-cancel removes the
     * notification once it is tapped.
     */
    private Notification createNotification(String notificationText, String notificationTitle, PendingIntent notificationPendingIntent) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        // Define the notification settings.
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification)
                .setColor(Color.RED)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setContentIntent(notificationPendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                // Set the notification to be canceled when the user touches it.
                .setAutoCancel(true);

        // Build the notification object.
        return notificationBuilder.build();
    }

    /**
     * Codes other than the three mapped here, including success, yield "Unknown error.".
     */
    private String getErrorString(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }


}
