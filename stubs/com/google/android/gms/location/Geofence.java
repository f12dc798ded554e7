/* Stand-in for the Play services app's geofence (location.Geofence): a circular region with a
   request id and the transitions it reports. */
package com.google.android.gms.location;

/**
 * A registered region, named by its request id.
 */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    /**
     * Builds a Geofence.
     */
    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Builder.build() checks nothing in this stub and can return a Region with a null id or
         * zero transitions. Play services throws IllegalArgumentException when the request id,
         * circular region, transition types or expiration duration was never set.
         */
        public Geofence build() {
            return new Region(requestId, latitude, longitude, radius, expirationDuration, transitionTypes);
        }
    }

    /**
     * The stand-in's geofence: the values it was built with.
     */
    final class Region implements Geofence {
        public final String requestId;
        public final double latitude;
        public final double longitude;
        public final float radius;
        public final long expirationDuration;
        public final int transitionTypes;

        Region(String requestId, double latitude, double longitude, float radius, long expirationDuration, int transitionTypes) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expirationDuration = expirationDuration;
            this.transitionTypes = transitionTypes;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }

        @Override
        public String toString() {
            return "Geofence{" + requestId + " " + latitude + "," + longitude + " r=" + radius + "}";
        }
    }
}
