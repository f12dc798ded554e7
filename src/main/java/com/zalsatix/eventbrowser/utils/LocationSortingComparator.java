package com.zalsatix.eventbrowser.utils;

import com.zalsatix.model.Location;

import java.util.Comparator;

/**
 * Orders locations by their distance from the user's position, nearest first. Both compared
 * locations must have coordinates.
 */
public class LocationSortingComparator implements Comparator<Location> {

    private final Location userLocation;

    public LocationSortingComparator(Location userLocation) {
        this.userLocation = userLocation;
    }

    @Override
    public int compare(Location first, Location second) {
        return Double.compare(distanceTo(first), distanceTo(second));
    }

    /**
     * Great-circle distance in metres from the user's position to the location.
     */
    private double distanceTo(Location location) {
        float[] results = new float[1];
        android.location.Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                location.getLatitude(), location.getLongitude(), results);
        return results[0];
    }
}
