/* Stand-in for the Play services app's geofencing (location.GeofencingApi): it keeps the fences and
   the PendingIntent that the app registered, so that a run can fire a transition (fireTransition)
   to the app's own service. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds and removes geofences; the registered ones stay here.
 */
public class GeofencingApi {
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    /** Registers the request's fences with the intent to send on a transition. */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
            intents.put(geofence.getRequestId(), pendingIntent);
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** Unregisters the fences with these request ids. */
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String id : requestIds) {
            geofences.remove(id);
            intents.remove(id);
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** Unregisters every fence registered with this intent. */
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        for (String id : new ArrayList<>(intents.keySet())) {
            if (intents.get(id).equals(pendingIntent)) {
                geofences.remove(id);
                intents.remove(id);
            }
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** The registered fence with this id, or null. */
    public synchronized Geofence getGeofence(String requestId) {
        return geofences.get(requestId);
    }

    /** The registered fences, in registration order. */
    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(geofences.values());
    }

    /**
     * Sends a transition (Geofence.GEOFENCE_TRANSITION_*) of the registered fences with these ids
     * through the PendingIntent they were registered with, as the service does. Returns false when
     * none of the ids is registered.
     */
    public boolean fireTransition(Context context, int transition, String... requestIds) throws PendingIntent.CanceledException {
        PendingIntent pendingIntent = null;
        ArrayList<String> ids = new ArrayList<>();
        synchronized (this) {
            for (String id : Arrays.asList(requestIds)) {
                if (intents.containsKey(id)) {
                    pendingIntent = intents.get(id);
                    ids.add(id);
                }
            }
        }
        if (pendingIntent == null) {
            return false;
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids);
        pendingIntent.send(context, 0, fillIn);
        return true;
    }
}
