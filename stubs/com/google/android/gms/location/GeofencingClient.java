// Stand-in for Play services' location (Google's location service is absent here): keeps the
// registered geofences with their PendingIntent, as the system service would, and llegarA, the
// stand-in's own input, plays an arrival at a point.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingClient {
    /** Per app, as the system service keeps them. */
    private static final Map<Context, Map<PendingIntent, List<Geofence>>> POR_APP = new java.util.WeakHashMap<>();

    private final Context app;
    private final Map<PendingIntent, List<Geofence>> deEstaApp;

    GeofencingClient(Context app) {
        this.app = app;
        synchronized (POR_APP) { deEstaApp = POR_APP.computeIfAbsent(app, k -> new LinkedHashMap<>()); }
    }

    public Task<Void> addGeofences(GeofencingRequest pedido, PendingIntent pi) {
        synchronized (deEstaApp) {
            deEstaApp.computeIfAbsent(pi, k -> new ArrayList<>()).addAll(pedido.geocercas);
        }
        return Task.listo(null);
    }

    public Task<Void> removeGeofences(PendingIntent pi) {
        synchronized (deEstaApp) { deEstaApp.remove(pi); }
        return Task.listo(null);
    }

    /** The geofences registered now, across every PendingIntent. */
    public List<Geofence> registradas() {
        List<Geofence> out = new ArrayList<>();
        synchronized (deEstaApp) { for (List<Geofence> g : deEstaApp.values()) out.addAll(g); }
        return out;
    }

    /** The phone arrives at a point: each PendingIntent is sent with the live geofences that
     *  contain it. */
    public void llegarA(double lat, double lon) throws PendingIntent.CanceledException {
        Map<PendingIntent, List<Geofence>> copia;
        synchronized (deEstaApp) { copia = new LinkedHashMap<>(deEstaApp); }
        long ahora = System.currentTimeMillis();
        for (Map.Entry<PendingIntent, List<Geofence>> e : copia.entrySet()) {
            ArrayList<String> ids = new ArrayList<>();
            for (Geofence g : e.getValue())
                if ((g.vence == Geofence.NEVER_EXPIRE || g.vence > ahora) && g.contiene(lat, lon)) ids.add(g.id);
            if (ids.isEmpty()) continue;
            e.getKey().send(app, 0, new Intent()
                    .putExtra(GeofencingEvent.TRANSICION, Geofence.GEOFENCE_TRANSITION_ENTER)
                    .putStringArrayListExtra(GeofencingEvent.IDS, ids));
        }
    }
}
