// Stand-in for Play services' location (Google's location service is absent here).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    final List<Geofence> geocercas;

    GeofencingRequest(List<Geofence> geocercas) { this.geocercas = geocercas; }

    public static final class Builder {
        private final List<Geofence> geocercas = new ArrayList<>();

        /**
         * Ignored by this stub, unlike Play services, which keeps the initial trigger.
         */
        public Builder setInitialTrigger(int disparo) { return this; }

        public Builder addGeofences(List<Geofence> g) { geocercas.addAll(g); return this; }

        public GeofencingRequest build() { return new GeofencingRequest(new ArrayList<>(geocercas)); }
    }
}
