// Stand-in for Play services' location (Google's location service is absent here): reads back
// what GeofencingClient.llegarA put in the intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String TRANSICION = "gms.geocerca.transicion", IDS = "gms.geocerca.ids";

    private final int transicion;
    private final List<Geofence> geocercas = new ArrayList<>();

    private GeofencingEvent(int transicion, List<String> ids) {
        this.transicion = transicion;
        for (String id : ids) geocercas.add(new Geofence(id, 0, 0, 0, Geofence.NEVER_EXPIRE));
    }

    public static GeofencingEvent fromIntent(Intent i) {
        if (i == null || !i.hasExtra(IDS)) return null;
        return new GeofencingEvent(i.getIntExtra(TRANSICION, -1), i.getStringArrayListExtra(IDS));
    }

    /**
     * Always false in this stub, while Play services reports the error an intent carries.
     */
    public boolean hasError() { return false; }

    public int getGeofenceTransition() { return transicion; }

    public List<Geofence> getTriggeringGeofences() { return geocercas; }
}
