package com.zalsatix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's list of locations (Gson model, {"locations": [...]}) as stored in the preferences and
 * used for geofencing and the location picker.
 */
public class Locations implements Serializable {

    private List<Location> locations;

    public Locations() {
    }

    public Locations(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * The locations in server order; never null.
     */
    public List<Location> getLocations() {
        if (locations == null) {
            locations = new ArrayList<>();
        }
        return locations;
    }
}
