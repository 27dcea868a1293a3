package dev.melvanor.acceso;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Geocercas de los locales donde se es cliente preferencial y de las agendas con
 * ubicación: al entrar a una se muestra una notificación.
 */
public class Llegadas extends BroadcastReceiver {

    private static final String TAG = "pb-presente";
    private static final String CANAL = "llegada";
    /** No repetir el mismo aviso en un rato. */
    private static final long SILENCIO_MS = 2 * 60 * 60 * 1000;

    /** Siempre disponible en esta versión. */
    public static boolean disponible() {
        return true;
    }

    /** Tiene los permisos de ubicación que hacen falta para las geocercas. */
    public static boolean permisos(Context ctx) {
        if (!disponible()) return false;
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return false;
        // Desde Android 10 también hace falta la ubicación en segundo plano.
        return Build.VERSION.SDK_INT < 29
                || ctx.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Solo el permiso de ubicación precisa, sin el de segundo plano. */
    public static boolean ubicacionEnPrimerPlano(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static PendingIntent alEntrar(Context ctx) {
        Intent i = new Intent(ctx, Llegadas.class)
                .setAction("dev.melvanor.acceso.LLEGADA");
        // Location services add the geofence event to this intent, so from API 31 it has to be
        // mutable.
        int f = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        // Request code 0 and the fixed action give the same PendingIntent on every call. That is
        // why removeGeofences(pi) matches what an earlier registrar added.
        return PendingIntent.getBroadcast(ctx, 0, i, f);
    }

    /** Vuelve a decirle al sistema qué lugares vigilar. {@link ReceptorArranque}
     *  lo llama al iniciar el teléfono. */
    public static void registrar(Context ctx) {
        // Without permissions it returns before removing anything, so earlier geofences stay
        // registered.
        if (!permisos(ctx)) return;
        List<Geofence> g = new ArrayList<>();
        // Una geocerca por local de cada cliente preferencial.
        for (Presentes.Presente p : Presentes.todas(ctx)) {
            for (Presentes.Local l : p.lista()) {
                if (l.lat == null || l.lon == null) continue;
                g.add(new Geofence.Builder()
                        .setRequestId(p.marca + "|" + l.id)
                        // Radio mínimo de 100 m.
                        .setCircularRegion(l.lat, l.lon, Math.max(100, l.radio))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                        .build());
            }
        }
        // Agendas con ubicación elegida: la geocerca vence a las 36 h.
        for (Agendas.Agenda a : Agendas.todas(ctx)) {
            if (a.geo == null || a.geo.isNull("lat")) continue;
            g.add(new Geofence.Builder()
                    .setRequestId("agenda|" + a.marca)
                    .setCircularRegion(a.geo.optDouble("lat"), a.geo.optDouble("lon"),
                            Math.max(100, a.geo.optInt("radio", 150)))
                    .setExpirationDuration(36L * 60 * 60 * 1000)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build());
        }
        GeofencingClient client = LocationServices.getGeofencingClient(ctx);
        PendingIntent pi = alEntrar(ctx);
        // Primero se sacan las viejas y recién cuando eso terminó se registran las nuevas.
        client.removeGeofences(pi).addOnCompleteListener(t -> {
            if (g.isEmpty()) return;
            // addGeofences checks the permission again when called, and that can fail even after
            // the earlier check passed.
            try {
                client.addGeofences(new GeofencingRequest.Builder()
                        .setInitialTrigger(0)
                        .addGeofences(g).build(), pi)
                    .addOnSuccessListener(x -> android.util.Log.i(TAG, "geocercas: " + g.size()))
                    .addOnFailureListener(e -> android.util.Log.w(TAG, "no pude registrar las geocercas", e));
            } catch (SecurityException e) {
                android.util.Log.w(TAG, "sin permiso de ubicación", e);
            }
        });
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        GeofencingEvent ev = GeofencingEvent.fromIntent(intent);
        // ev is null for intents with no geofence data.
        if (ev == null || ev.hasError()) return;
        if (ev.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) return;
        if (ev.getTriggeringGeofences() == null) return;
        List<String> agendas = new ArrayList<>();
        for (Geofence g : ev.getTriggeringGeofences()) {
            String rid = g.getRequestId();
            // With limit 2 only the first "|" splits, so a local id may contain "|" but the part
            // before it may not. Request ids are "marca|localId" or "agenda|marca".
            String[] partes = rid.split("\\|", 2);
            if (partes.length < 2) continue;
            if ("agenda".equals(partes[0])) {
                agendas.add(partes[1]);
                continue;
            }
            Presentes.Presente p = Presentes.porMarca(ctx, partes[0]); if (p == null) continue;
            for (Presentes.Local l : p.lista())
                if (l.id.equals(partes[1])) avisar(ctx, p, l);
        }
        if (agendas.isEmpty()) return;
        // Las agendas se atienden en otro hilo, con el receptor vivo hasta terminar.
        PendingResult res = goAsync();
        new Thread(() -> {
            try {
                for (String marca : agendas) llegoAgenda(ctx, marca);
            } finally {
                res.finish();
            }
        }).start();
    }

    /** Al entrar a la geocerca de una agenda: intenta marcar la llegada al turno
     *  y avisa con una notificación. */
    static void llegoAgenda(Context ctx, String marca) {
        Agendas.Agenda a = Agendas.porMarca(ctx, marca); if (a == null) return;
        JSONObject t = a.turnoParaLlegar(); if (t == null) return;
        SharedPreferences sp = ctx.getSharedPreferences("agenda", Context.MODE_PRIVATE);
        String clavePres = "llego_" + t.optString("id");
        // The key is per turno id, so after a marked arrival no turno is announced twice.
        if (sp.getLong(clavePres, 0) > 0) return; // ya se avisó la llegada a este turno
        String id = t.optString("id"), hora = t.optString("hora");
        boolean pudo = Agendas.llegue(a, id);
        // Solo si se pudo marcar la llegada no se vuelve a avisar para este turno.
        if (pudo) sp.edit().putLong(clavePres, System.currentTimeMillis()).apply();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only if missing, so whichever method runs first fixes its
        // description.
        if (nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel c = new NotificationChannel(CANAL, "Aviso al llegar", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Cuando llega a un lugar donde tiene turno o es cliente preferencial");
            nm.createNotificationChannel(c);
        }
        Intent open = new Intent(ctx, Principal.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code differs per agenda, so each notification keeps its own PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(ctx, marca.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        android.app.Notification.Builder b = new android.app.Notification.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(pudo ? "Llegaste a " + a.nombre : "Estás en " + a.nombre)
                .setContentText(pudo ? "Ya le avisamos que llegaste a tu " + a.turnoPalabra + " de las " + hora + "."
                                     : "Tu " + a.turnoPalabra + " es a las " + hora + ".")
                .setAutoCancel(true)
                .setContentIntent(pi);
        // The id is per turno, so a repeated notice replaces the earlier one.
        try { nm.notify(("l" + id).hashCode(), b.build()); }
        catch (SecurityException e) { android.util.Log.w(TAG, "sin permiso de notificaciones", e); }
    }

    public static boolean recienLlego(Context ctx, Presentes.Presente p, Presentes.Local l) {
        SharedPreferences sp = ctx.getSharedPreferences("presente", Context.MODE_PRIVATE);
        long ultimo = sp.getLong("aviso_" + p.marca + "_" + l.id, 0);
        // It reads the same key avisar writes. With no key stored, ultimo is 0 and the result is
        // false.
        return System.currentTimeMillis() - ultimo < 45L * 60 * 1000;
    }

    static void avisar(Context ctx, Presentes.Presente p, Presentes.Local l) {
        SharedPreferences sp = ctx.getSharedPreferences("presente", Context.MODE_PRIVATE);
        String clave = "aviso_" + p.marca + "_" + l.id;
        // The time is stored before notifying, so a failed notify is not retried within the
        // window. Example: a notice at 10:00 means an entry at 11:30 stays silent and one at 12:05
        // notifies.
        if (System.currentTimeMillis() - sp.getLong(clave, 0) < SILENCIO_MS) return;
        sp.edit().putLong(clave, System.currentTimeMillis()).apply();

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel c = new NotificationChannel(CANAL, "Aviso al llegar", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Cuando llega a un local donde es cliente preferencial");
            nm.createNotificationChannel(c);
        }
        // Se abre la app directo en el turno de ese local.
        Intent open = new Intent(ctx, Principal.class)
                .putExtra("abrir", "pref:" + p.marca + "|" + l.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same hash serves as request code and notification id, so another entry replaces this
        // local's notice.
        PendingIntent pi = PendingIntent.getActivity(ctx, (p.marca + l.id).hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        android.app.Notification.Builder b = new android.app.Notification.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Estás en " + l.nombre)
                .setContentText("Toque para pedir su turno de cliente preferencial.")
                .setAutoCancel(true)
                .setContentIntent(pi);
        try { nm.notify((p.marca + l.id).hashCode(), b.build()); }
        catch (SecurityException e) { android.util.Log.w(TAG, "sin permiso de notificaciones", e); }
    }

    /** Se vuelven a registrar al encender el teléfono. */
    public static class ReceptorArranque extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) { registrar(ctx); }
    }
}
