package com.zalsatix.model;

import java.io.Serializable;

/**
 * A place the app offers content for (Gson model), also used as a geofence: id, name,
 * coordinates and the geofence radius in metres. Not android.location.Location.
 */
public class Location implements Serializable {

    /** Geofence radius in metres used when the server gives none. */
    public static final float DEFAULT_RADIUS = 100f;

    private String _id;
    private String name;
    private Double latitude;
    private Double longitude;
    private Float radius;

    public Location() {
    }

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    /**
     * Latitude in degrees, or null when unknown.
     */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Longitude in degrees, or null when unknown.
     */
    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Geofence radius in metres; {@link #DEFAULT_RADIUS} when the server gives none.
     */
    public float getRadius() {
        return radius == null ? DEFAULT_RADIUS : radius;
    }

    @Override
    public String toString() {
        return name + " (" + _id + ")";
    }
}
