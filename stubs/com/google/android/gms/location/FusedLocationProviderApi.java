/* Stand-in for the Play services app's fused location provider (location.FusedLocationProviderApi):
   the device position is whatever a run sets (none by default). */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Gives the device's last known position.
 */
public class FusedLocationProviderApi {
    private volatile Location lastLocation;

    /** The last known position, or null when none is known. */
    public Location getLastLocation(GoogleApiClient client) {
        return lastLocation;
    }

    /** Sets the position that getLastLocation returns (the device's fix). */
    public void setLastLocation(Location location) {
        lastLocation = location;
    }
}
