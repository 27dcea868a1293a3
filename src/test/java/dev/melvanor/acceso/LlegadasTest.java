/*
 * Tests Llegadas, which registers geofences for stored places and for agenda bookings. Entering a
 * fence leads to a notification and, for a booking, a llegue request. preparar stores one brand
 * with a mapped place L1 and an unmapped place L2, plus an agenda with a confirmed booking. On the
 * geofencing client, registradas lists the registered fences and llegarA simulates reaching a
 * point. llegar then idles the main looper so that the work which follows runs.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Arrivals by geofence (job 10). */
@RunWith(RobolectricTestRunner.class)
public class LlegadasTest {
    private static final String LLEGUE = "POST api.turnos.example/v1/agenda/app/llegue";
    private Application app;
    private Backend backend;

    @Before public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = Backend.nuevo();
        // Single quotes become double quotes before storing, so the stored list is strict JSON; L2
        // has null coordinates and so gets no fence.
        app.getSharedPreferences("presente", 0).edit().putString("lista", ("[{'marca':'gym','locales':["
                + "{'id':'L1','nombre':'Sede Centro','lat':-34.60,'lon':-58.40,'radio':50},"
                + "{'id':'L2','nombre':'Sin mapa','lat':null,'lon':null}]}]").replace('\'', '"')).commit();
        // Booking times are set relative to now, starting in 30 minutes and ending in 60, so the
        // test does not depend on the date it runs.
        long ahora = System.currentTimeMillis();
        AgendasTest.guardar(app, "{'cred':'K1','marca':'pelu','nombre':'Peluquería','geo':{'lat':-34.70,'lon':-58.50},"
                + "'turnos':[{'id':'t1','estado':'confirmada','hora':'10:30','inicio_ts':" + (ahora + 1800_000)
                + ",'fin_ts':" + (ahora + 3600_000) + "}]}");
    }

    private List<String> ids() {
        List<String> out = new ArrayList<>();
        // Request ids of the registered fences, in the order they were registered.
        for (Geofence g : LocationServices.getGeofencingClient(app).registradas()) out.add(g.getRequestId());
        return out;
    }

    /**
     * Cancels everything after copying it, so each call sees only the notifications posted since
     * the previous call.
     */
    private List<Notification> avisos() {
        List<Notification> out = new ArrayList<>(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications());
        app.getSystemService(NotificationManager.class).cancelAll();
        return out;
    }

    private void llegar(double lat, double lon) throws Exception {
        LocationServices.getGeofencingClient(app).llegarA(lat, lon);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fine location alone registers nothing. Only once background location is also granted does
     * the boot broadcast register the fences gym|L1 and agenda|pelu.
     */
    @Test public void registraLasGeocercasSoloConPermisoYAlArrancar() {
        List<String> antes = ids();
        Llegadas.registrar(app);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Llegadas.registrar(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(antes, ids());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, Llegadas.ReceptorArranque.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("gym|L1", "agenda|pelu"), ids());
    }

    @Test public void alLlegarAUnLugarPreferidoAvisaYCallaDosHoras() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Llegadas.registrar(app);
        shadowOf(Looper.getMainLooper()).idle();
        // 80 m away: inside, since the radius is at least 100 m.
        llegar(-34.60072, -58.40);
        List<Notification> n = avisos();
        assertEquals(1, n.size());
        assertEquals("Estás en Sede Centro", n.get(0).extras.getString("android.title"));
        // The tap intent's abrir extra is pref: followed by the fence id.
        assertEquals("pref:gym|L1", shadowOf(n.get(0).contentIntent).getSavedIntent().getStringExtra("abrir"));
        Presentes.Presente p = Presentes.porMarca(app, "gym");
        assertTrue(Llegadas.recienLlego(app, p, p.lista().get(0)));
        // A second arrival right after the first falls inside the quiet period and posts nothing.
        llegar(-34.60, -58.40);
        assertTrue(avisos().isEmpty());
    }

    @Test public void alLlegarAlTurnoMarcaLaLlegadaUnaVez() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Llegadas.registrar(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The first llegue answer is ok false, so the first arrival only reminds the booking time.
        // The second answer succeeds and the notification reports that the arrival was sent.
        backend.ok(LLEGUE, "{'ok':false}").ok(LLEGUE, "{'ok':true}");
        String[] esperados = {"Estás en Peluquería / Tu turno es a las 10:30.",
                "Llegaste a Peluquería / Ya le avisamos que llegaste a tu turno de las 10:30."};
        for (String esperado : esperados) {
            llegar(-34.70, -58.50);
            // The llegue request runs in the background, so the test waits for the notification
            // instead of only idling the looper.
            Backend.esperar(() -> !shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
            Notification n = avisos().get(0);
            assertEquals(esperado, n.extras.getString("android.title") + " / " + n.extras.getString("android.text"));
        }
        // The successful request carries the booking id t1.
        assertEquals("t1", backend.a(LLEGUE).get(1).json().getString("id"));
        llegar(-34.70, -58.50);
        // Gives a background request time to start before the count is checked: a third arrival
        // sends nothing and posts nothing.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, backend.a(LLEGUE).size());
        assertTrue(avisos().isEmpty());
    }
}
