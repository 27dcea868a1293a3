package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Agendas and their reminders (job 11). */
@RunWith(RobolectricTestRunner.class)
public class AgendasTest {
    private static final String API = "api.turnos.example/v1";
    private Context app;
    private Backend backend;
    private final long ahora = System.currentTimeMillis();

    @Before public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = Backend.nuevo();
    }

    static void guardar(Context c, String agenda) throws Exception {
        Agendas.poner(c, new Agendas.Agenda(new JSONObject(agenda.replace('\'', '"'))));
    }

    private String agenda(String estado, long inicio) {
        return "{'ok':true,'marca':'pelu','nombre':'Peluquería','palabras':{'turno':'sesión','f':true},"
                + "'colores':{'acento':'#112233'},'turnos':[{'id':'t1','estado':'" + estado + "','hora':'18:00',"
                + "'inicio_ts':" + inicio + ",'fin_ts':" + (inicio + 3600_000) + ",'gestionar':'https://x.example/g?t=TK'}]}";
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarmas() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test public void agregarGuardaLaAgendaYProgramaElRecordatorio() throws Exception {
        long inicio = ahora + 5 * 3600_000L;
        backend.ok("POST " + API + "/agenda/app/agregar", agenda("confirmada", inicio).replace("'ok':true", "'ok':true,'cred':'K1'"));
        Agendas.Agenda a = Agendas.agregar(app, "TOKEN");
        assertEquals("TOKEN", backend.a("POST " + API + "/agenda/app/agregar").get(0).json().getString("t"));
        assertEquals("Peluquería", Agendas.porMarca(app, "pelu").nombre);
        assertEquals(a.aJson().toString(), Agendas.todas(app).get(0).aJson().toString());
        assertEquals(1, alarmas().size());
        assertEquals(inicio - 2 * 3600_000L, alarmas().get(0).triggerAtTime);

        new Recordatorios.Receptor().onReceive(app, shadowOf(alarmas().get(0).operation).getSavedIntent());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Tu sesión en Peluquería es a las 18:00", n.extras.getString("android.title"));

        // Within two hours it rings at once; a past or unconfirmed turno has none.
        backend.ok("POST " + API + "/agenda/app/activar", agenda("confirmada", ahora + 600_000));
        Agendas.activar(app, "123");
        assertEquals(1, alarmas().size());
        assertTrue(alarmas().get(0).triggerAtTime >= ahora && alarmas().get(0).triggerAtTime < ahora + 600_000);
        backend.ok("GET " + API + "/agenda/app/estado", agenda("pendiente", ahora + 600_000));
        assertTrue(Agendas.refrescar(app));
        assertTrue(alarmas().isEmpty());
    }

    @Test public void losRechazosTraenElMensajeDelServidor() throws Exception {
        backend.responder("POST " + API + "/agenda/app/agregar", 410, "{'ok':false,'error':'Venció el enlace'}")
                .ok("POST " + API + "/agenda/app/activar", "{'ok':false}")
                .ok("POST " + API + "/agenda/app/reservar", "{'ok':false,'error':'Ya no está libre'}");
        String[] esperados = {"Venció el enlace", "Ese código no es válido.", "Ya no está libre"};
        for (int i = 0; i < 3; i++) {
            try {
                if (i == 0) Agendas.agregar(app, "T");
                else if (i == 1) Agendas.activar(app, "1");
                else Agendas.reservar(app, new Agendas.Agenda(new JSONObject()), "corte", "2030-01-01", "10:00");
                fail();
            } catch (Presentes.Rechazo r) {
                assertEquals(esperados[i], r.getMessage());
            }
        }
        assertTrue(Agendas.todas(app).isEmpty());
    }

    @Test public void reservarHuecosYGestionDeLaReserva() throws Exception {
        guardar(app, "{'cred':'K1','marca':'pelu'}");
        Agendas.Agenda a = Agendas.porMarca(app, "pelu");
        backend.ok("GET " + API + "/agenda/app/huecos", "{'ok':true,'dias':[{'fecha':'2030-01-01'}]}")
                .ok("POST " + API + "/agenda/app/reservar", agenda("confirmada", ahora + 9_000_000))
                .ok("GET " + API + "/agenda/reserva", "{'ok':true,'estado':'confirmada'}")
                .ok("POST " + API + "/agenda/reserva/pagar", "{'ok':true,'link':'L'}")
                .ok("POST " + API + "/agenda/reserva/cancelar", "{'ok':false,'error':'Fuera de plazo'}")
                .ok("POST " + API + "/agenda/reserva/reprogramar", "{'ok':true}");
        assertEquals(1, Agendas.huecos(a, "corte y color", 7).length());
        Agendas.huecos(a, "corte", "Ana", 3);
        assertEquals(List.of("cred=K1&servicio=corte+y+color&dias=7", "cred=K1&servicio=corte&dias=3&profesional=Ana"),
                backend.a("GET " + API + "/agenda/app/huecos").stream().map(p -> p.query.replace("%20", "+")).toList());
        Agendas.reservar(app, a, "corte", "Ana", "2030-01-01", "18:00");
        assertEquals("Ana", backend.a("POST " + API + "/agenda/app/reservar").get(0).json().getString("profesional"));
        Agendas.Agenda guardada = Agendas.porMarca(app, "pelu");
        assertEquals("K1", guardada.cred);
        assertEquals(1, alarmas().size());

        String t = Agendas.llave(guardada.turnos.getJSONObject(0));
        assertEquals("TK", t);
        assertEquals("confirmada", Agendas.reserva(t).getString("estado"));
        assertEquals("L", Agendas.pagarOtraVez(t).getString("link"));
        assertEquals("Fuera de plazo", Agendas.cancelar(t, true).getString("error"));
        assertTrue(backend.a("POST " + API + "/agenda/reserva/cancelar").get(0).json().getBoolean("acepto_perder"));
        Agendas.reprogramar(t, "2030-01-02", "11:00");
        assertEquals("2030-01-02", backend.a("POST " + API + "/agenda/reserva/reprogramar").get(0).json().getString("fecha"));
        assertNull(Agendas.llave(new JSONObject()));
    }

    @Test public void refrescarQuitaReemplazaYConservaSinRed() throws Exception {
        guardar(app, "{'cred':'K1','marca':'a','nombre':'Vieja'}");
        guardar(app, "{'cred':'K2','marca':'b'}");
        guardar(app, "{'cred':'K3','marca':'c','nombre':'Sigue'}");
        String estado = "GET " + API + "/agenda/app/estado";
        backend.ok(estado, "{'ok':true,'marca':'a','nombre':'Nueva'}").responder(estado, 404, "{'codigo':'cred'}")
                .responder(estado, 200, null);
        assertTrue(Agendas.refrescar(app));
        assertEquals(List.of("Nueva", "Sigue"), Agendas.todas(app).stream().map(x -> x.nombre).toList());
        assertEquals("K1", Agendas.porMarca(app, "a").cred);
        assertFalse(Agendas.refrescar(app));

        backend.ok("POST " + API + "/agenda/app/llegue", "{'ok':true}");
        assertTrue(Agendas.llegue(Agendas.porMarca(app, "a"), "t1"));
        Agendas.ingresoListo(app, Agendas.porMarca(app, "a"));
        assertEquals("K1", backend.a("POST " + API + "/agenda/app/ingreso-listo").get(0).json().getString("cred"));
    }

    @Test public void lasPalabrasYElTurnoQueToca() throws Exception {
        long inicio = ahora + 3600_000L;
        Agendas.Agenda a = new Agendas.Agenda(new JSONObject(agenda("confirmada", inicio).replace('\'', '"')));
        assertEquals("otra sesión", a.otro());
        assertEquals("Reservar otra sesión", a.reservarTexto());
        assertEquals("sesiones próximas", a.plural());
        assertEquals("t1", a.proximo().getString("id"));
        assertEquals("t1", a.turnoParaLlegar().getString("id"));
        Agendas.Agenda b = new Agendas.Agenda(new JSONObject(agenda("confirmada", ahora + 100 * 60_000L)
                .replace("'palabras':{'turno':'sesión','f':true},", "").replace('\'', '"')));
        assertNull(b.turnoParaLlegar());
        assertEquals("turnos próximos", b.plural());
        b.turnos = new org.json.JSONArray();
        assertEquals("Reservar un turno", b.reservarTexto());
        assertNull(b.proximo());
        Agendas.Agenda copia = new Agendas.Agenda(a.aJson());
        assertEquals(a.aJson().toString(), copia.aJson().toString());
        assertEquals(0xFF112233, copia.acento);
    }
}
