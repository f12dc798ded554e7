/* Stand-in for the Play services app's geofence transition event (location.GeofencingEvent): reads
   the extras that GeofencingApi.fireTransition puts on the app's PendingIntent. */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition delivered to the app: its type and the fences that triggered it.
 */
public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** Reads the event from the intent that the geofence PendingIntent delivered. */
    public static GeofencingEvent fromIntent(Intent intent) {
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<Geofence> fences = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                Geofence fence = LocationServices.GeofencingApi.getGeofence(id);
                fences.add(fence != null ? fence : new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(errorCode, transition, fences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL; -1 on error. */
    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
