package com.zalsatix.eventbrowser.utils;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.geo.GeofenceTransitionService;
import com.zalsatix.model.Location;
import com.zalsatix.model.Locations;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play services location client: connects it, registers one geofence per stored
 * location (delivered to GeofenceTransitionService), removes outdated fences and gives the last
 * known position.
 */
public class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LocationTracker";

    /**
     * Told when the client has connected.
     */
    public interface OnGoogleClientConnected {
        void onGoogleClientConnected(Bundle bundle);
    }

    @Nullable
    private final Activity activity;
    private final Context context;
    private final OnGoogleClientConnected listener;
    private final GoogleApiClient googleApiClient;
    private PendingIntent geofencePendingIntent;

    /**
     * @param activity used to ask for the location permission; may be null (service, receiver)
     * @param context  the context the client runs in
     * @param listener told when the client has connected
     */
    public LocationTracker(@Nullable Activity activity, Context context, OnGoogleClientConnected listener) {
        this.activity = activity;
        this.context = context;
        this.listener = listener;
        this.googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Connects the client unless it is already connected or connecting.
     */
    public void connectGoogleApiClient() {
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    /**
     * Disconnects the client if it is connected or connecting.
     */
    public void disconnectGoogleApiClient() {
        if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "Google API client connected");
        if (listener != null) {
            listener.onGoogleClientConnected(bundle);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Google API client connection suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "Google API client connection failed: " + connectionResult.getErrorCode());
    }

    /**
     * Registers one entry geofence per location that has coordinates. Does nothing for null or
     * empty locations or while the client is not connected; without the location permission it
     * asks for it through the activity (request code IliActivity.REQ_LOCATION_PERMISSION) and
     * registers nothing.
     */
    public void addNewGeoFences(@Nullable Locations locations, ResultCallback<Status> callback) {
        if (locations == null || locations.getLocations() == null || !googleApiClient.isConnected()) {
            return;
        }

        if (!hasLocationPermission()) {
            if (activity != null) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        IliActivity.REQ_LOCATION_PERMISSION);
            }
            return;
        }

        List<Geofence> geofences = new ArrayList<>();
        for (Location location : locations.getLocations()) {
            if (location.get_id() == null || location.getLatitude() == null || location.getLongitude() == null) {
                continue;
            }
            geofences.add(new Geofence.Builder()
                    .setRequestId(location.get_id())
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), location.getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build());
        }
        if (geofences.isEmpty()) {
            return;
        }

        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
        try {
            LocationServices.GeofencingApi
                    .addGeofences(googleApiClient, request, getGeofencePendingIntent())
                    .setResultCallback(callback);
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission missing", e);
        }
    }

    /**
     * Unregisters the geofences with the given request ids (location ids).
     */
    public void removeExistingGeoFences(ResultCallback<Status> callback, List<String> requestIds) {
        if (!googleApiClient.isConnected() || requestIds == null || requestIds.isEmpty()) {
            return;
        }
        LocationServices.GeofencingApi
                .removeGeofences(googleApiClient, requestIds)
                .setResultCallback(callback);
    }

    /**
     * The device's last known position, or null when the client is not connected, the permission
     * is missing or no position is known.
     */
    @Nullable
    public android.location.Location getLastKnownLocation() {
        if (!googleApiClient.isConnected() || !hasLocationPermission()) {
            return null;
        }
        try {
            return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission missing", e);
            return null;
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One PendingIntent that starts GeofenceTransitionService, reused for every registration.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent == null) {
            Intent intent = new Intent(context, GeofenceTransitionService.class);
            geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }
}
