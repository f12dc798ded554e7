/*
 * Listens for location-provider changes, and when GPS is on, registers the geofences saved in
 * preferences. The receiver itself is both the Google API connection callback and the geofence
 * result callback, and the locationTracker field carries the tracker between the three steps:
 * connect, add geofences, then disconnect in onResult.
 */
package com.zalsatix.eventbrowser.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.eventbrowser.utils.LocationTracker;
import com.zalsatix.model.Locations;

public class GeoBroadcastReceiver extends BroadcastReceiver implements LocationTracker.OnGoogleClientConnected, ResultCallback<Status> {

    private static final String TAG = "GeoBroadcastReceiver";

    /**
     * Both flags are refreshed on every provider-change broadcast.
     */
    boolean isGpsEnabled;
    boolean isNetworkEnabled;
    private LocationTracker locationTracker;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
            Log.i(TAG, "Location Providers changed");
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            isGpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            IliApplication iliApplication = IliApplication.getInstance();

            //Only GPS availability triggers geofence registration
            if (isGpsEnabled) {
                // Each provider change with GPS on replaces the tracker, with this receiver as the
                // connection callback.
                locationTracker = new LocationTracker(iliApplication.getCurrentActivity(), context, this);
                locationTracker.connectGoogleApiClient();
            }
        }
    }

    @Override
    public void onGoogleClientConnected(Bundle bundle) {
        // Without a tracker there is no client to add geofences through.
        if (locationTracker != null) {
            IliApplication iliApplication = IliApplication.getInstance();
            if (iliApplication != null) {
                IliPreferencesManager preferencesManager = iliApplication.getPreferencesManager();
                // The saved locations are passed to addNewGeoFences as read, without a null check
                // here.
                Locations geoLocations = preferencesManager.getGeoFencesLocations();
                locationTracker.addNewGeoFences(geoLocations, this);
            }
        }
    }

    @Override
    public void onResult(@NonNull Status status) {
        if (status.isSuccess()) {
            Log.d(TAG, "Created geofences successfully.");
        } else {
            Log.d(TAG, "Error creating geofences with error status code: " + status.getStatusCode());
        }
        // The client is disconnected after success and failure alike, so it is not held between
        // broadcasts.
        locationTracker.disconnectGoogleApiClient();
    }
}
