/* Stand-in for the Play services app's location services entry point (location.LocationServices). */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * The location API handle and its geofencing and fused-location parts (one per process).
 */
public final class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
