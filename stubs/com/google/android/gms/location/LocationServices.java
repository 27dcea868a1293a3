// Stand-in for Play services' location (Google's location service is absent here).
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static GeofencingClient getGeofencingClient(Context c) {
        return new GeofencingClient(c.getApplicationContext());
    }
}
