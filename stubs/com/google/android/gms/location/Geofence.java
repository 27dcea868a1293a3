// Stand-in for Play services' location (Google's location service is absent here): a circle
// that is entered.
package com.google.android.gms.location;

public final class Geofence {
    public static final long NEVER_EXPIRE = -1L;
    public static final int GEOFENCE_TRANSITION_ENTER = 1;

    final String id;
    final double lat, lon;
    final float radio;
    final long vence;

    Geofence(String id, double lat, double lon, float radio, long vence) {
        this.id = id; this.lat = lat; this.lon = lon; this.radio = radio; this.vence = vence;
    }

    public String getRequestId() { return id; }

    /** Whether the point lies inside the circle, by the haversine distance. */
    boolean contiene(double plat, double plon) {
        double dLat = Math.toRadians(plat - lat), dLon = Math.toRadians(plon - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(plat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a)) <= radio;
    }

    public static final class Builder {
        private String id;
        private double lat, lon;
        private float radio;
        private long vence = NEVER_EXPIRE;

        public Builder setRequestId(String id) { this.id = id; return this; }

        public Builder setCircularRegion(double lat, double lon, float radio) {
            this.lat = lat; this.lon = lon; this.radio = radio; return this;
        }

        public Builder setExpirationDuration(long ms) {
            vence = ms < 0 ? NEVER_EXPIRE : System.currentTimeMillis() + ms; return this;
        }

        /**
         * This stub ignores the transition types; Play services keeps them, and its build() throws
         * when none were set.
         */
        public Builder setTransitionTypes(int tipos) { return this; }

        public Geofence build() { return new Geofence(id, lat, lon, radio, vence); }
    }
}
