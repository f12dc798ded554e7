/*
 * Orders a list of model locations by their distance from the user's position, read from an
 * optional Android Location. Each getSortedLocations call sorts anew: locations that have both
 * coordinates come first, in the order LocationSortingComparator gives for the user's position.
 * Locations missing a coordinate follow in their original order. Without a user position, the list
 * is returned exactly as it was passed in.
 */
package com.zalsatix.eventbrowser.geo;

import android.support.annotation.Nullable;

import com.zalsatix.eventbrowser.utils.LocationSortingComparator;
import com.zalsatix.model.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationSorter {
    private static final String TAG = LocationSorter.class.getName();
    private List<Location> locations;
    /**
     * Null when the constructor got no Android location, which turns sorting off.
     */
    private Location currentUserLocation;


    /**
     * Only latitude and longitude are copied into the model Location; the list is kept by
     * reference, not copied.
     */
    public LocationSorter(@Nullable android.location.Location location, List<Location> locations) {
        if (location != null) {
            double currentUserLatitude = location.getLatitude();
            double currentUserLongitude = location.getLongitude();
            this.currentUserLocation = new Location();
            currentUserLocation.setLatitude(currentUserLatitude);
            currentUserLocation.setLongitude(currentUserLongitude);
        }
        this.locations = locations;

    }

    private void sortLocationsByDistance() {
        List<Location> locationsWithCoordinates = new ArrayList<>();
        List<Location> locationsWithoutCoordinates = new ArrayList<>();

        for (Location location : locations) {
            // A location missing either coordinate counts as having none and is not passed to the
            // comparator.
            if (location.getLongitude() == null || location.getLatitude() == null) {
                locationsWithoutCoordinates.add(location);
            } else {
                locationsWithCoordinates.add(location);
            }
        }

        if (currentUserLocation != null) {
            //If Current User location is unknown, do not sort.
            if (locationsWithCoordinates.size() > 0) //We have coordinates for at least one location
                Collections.sort(locationsWithCoordinates, new LocationSortingComparator(currentUserLocation));
            // The field is replaced by a new list, so the caller's list is not reordered. A later
            // call sorts this result again.
            locations = new ArrayList<>();
            //First add sorted locations with coordinates, then those without in order
            for (int i = 0; i < locationsWithCoordinates.size(); i++) {
                locations.add(locationsWithCoordinates.get(i));
            }
            for (int i = 0; i < locationsWithoutCoordinates.size(); i++) {
                locations.add(locationsWithoutCoordinates.get(i));
            }
        }
    }

    public List<Location> getSortedLocations() {
        sortLocationsByDistance();
        return locations;
    }
}
