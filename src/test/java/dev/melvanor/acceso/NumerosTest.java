/*
 * Tests the queue-number helpers in Mapa. These take a number through the backend, store it per
 * place key in the "numeros" JSON of the "mapa" preferences, filter the live and waiting ones,
 * post a single notice when a number is called, and cancel. The setup queues an account reply with
 * id C1, which the request for a number then carries. guardar() seeds a stored number without a
 * request and is also used by NovedadesTest.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** Queue numbers (job 7). */
@RunWith(RobolectricTestRunner.class)
public class NumerosTest {
    /**
     * Package-visible so other tests can reuse these route keys.
     */
    static final String NUMERO = "GET api.lugares.example/v1/presente/numero";
    static final String CANCELAR = "POST api.lugares.example/v1/presente/numero/cancelar";
    private Context app;
    private Backend backend;

    @Before public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Any call that needs an account gets id C1 from this reply.
        backend = Backend.nuevo().ok("POST api.lugares.example/v1/presente/cuenta", "{'ok':true,'id':'C1','s':'S1'}");
    }

    /**
     * A minimal stored number: ticket t, state, label A12, place Sur and 3 people ahead.
     */
    static void guardar(Context c, String clave, String t, String estado) throws Exception {
        Mapa.guardarNumero(c, clave, new JSONObject().put("t", t).put("estado", estado)
                .put("etiqueta", "A12").put("local", "Sur").put("faltan", 3));
    }

    private List<Notification> avisos() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void sacarNumeroLoGuardaYQuedaVivo() throws Exception {
        backend.ok("POST api.lugares.example/v1/presente/numero",
                "{'ok':true,'numero':{'t':'T1','estado':'esperando','etiqueta':'A12'}}");
        Mapa.sacarNumero(app, "cafe", "caja", new double[]{-34.6, -58.4}, 12.6f);
        JSONObject p = backend.a("POST api.lugares.example/v1/presente/numero").get(0).json();
        assertEquals("cafe", p.getString("marca"));
        assertEquals("caja", p.getString("fila"));
        assertEquals("C1", p.getString("id"));
        // Worked: the float 12.6 arrives as the integer 13.
        assertEquals(13, p.getInt("precision"));
        assertEquals("T1", Mapa.miNumero(app, "cafe").getString("t"));
        assertEquals(List.of("cafe"), Mapa.numerosVivos(app));
        backend.ok(NUMERO, "{'ok':true,'numero':{'estado':'esperando','faltan':2}}");
        assertEquals(2, Mapa.estadoNumero("T1").getJSONObject("numero").getInt("faltan"));
        // The ticket goes out as the t query parameter, and the raw reply is returned.
        assertEquals("t=T1", backend.a(NUMERO).get(0).query);
    }

    @Test public void soloCuentanLosVivosDeLasUltimas14Horas() throws Exception {
        guardar(app, "a", "T1", "esperando");
        guardar(app, "b", "T2", "llamado");
        guardar(app, "c", "T3", "atendido");
        guardar(app, "d", "T4", "esperando");
        // Reads back the stored map and moves d's "guardado" time 15 h into the past, beyond the
        // 14 h window.
        JSONObject m = new JSONObject(app.getSharedPreferences("mapa", 0).getString("numeros", "{}"));
        m.getJSONObject("d").put("guardado", System.currentTimeMillis() - 15L * 3600 * 1000);
        app.getSharedPreferences("mapa", 0).edit().putString("numeros", m.toString()).commit();
        // a (waiting) and b (called) count. c is "atendido", and d is too old even though it is
        // waiting.
        assertEquals(List.of("a", "b"), Mapa.numerosVivos(app).stream().sorted().toList());
        // Only a is still waiting; b was already called.
        assertEquals(List.of("a"), Mapa.numerosEsperando(app));
        assertNull(Mapa.miNumero(app, "c"));
    }

    @Test public void avisarNumerosAvisaElLlamadoUnaSolaVez() throws Exception {
        guardar(app, "a", "T1", "esperando");
        backend.ok(NUMERO, "{'ok':true,'numero':{'estado':'llamado','puesto':'Caja 2','faltan':0}}");
        // A "llamado" reply posts the notice and stores the place it was called to.
        assertTrue(Mapa.avisarNumeros(app));
        assertEquals("Caja 2", Mapa.miNumero(app, "a").getString("puesto"));
        assertEquals("¡Te llaman! Tu número A12", avisos().get(0).extras.getString("android.title"));
        app.getSystemService(NotificationManager.class).cancelAll();
        Mapa.avisarNumeros(app);
        // The number is already stored as called, so a second pass posts nothing.
        assertTrue(avisos().isEmpty());
    }

    @Test public void cancelarOlvidaSalvoUnRechazo() throws Exception {
        guardar(app, "a", "T1", "esperando");
        guardar(app, "b", "T2", "esperando");
        guardar(app, "c", "T3", "llamado");
        backend.ok(CANCELAR, "{'ok':false,'error':'Ya te llamaron'}").ok(CANCELAR, "{'ok':false,'codigo':'no'}")
                .ok(CANCELAR, "{'ok':true}");
        // Replies go in call order: c, then a, then b. A refusal carrying "error" returns that
        // message and keeps the number.
        assertEquals("Ya te llamaron", Mapa.cancelarNumero(app, "c"));
        assertNotNull(Mapa.miNumero(app, "c"));
        // A refusal with a codigo but no error returns null and forgets the number.
        assertNull(Mapa.cancelarNumero(app, "a"));
        assertNull(Mapa.miNumero(app, "a"));
        Mapa.cancelarTodos(app);
        assertEquals(List.of("c"), Mapa.numerosVivos(app));
        // Worked: cancelarTodos sent only b's request, since b was the only number still waiting
        // once a was gone. That makes three requests, and c, already called, remains.
        assertEquals(3, backend.a(CANCELAR).size());
        Backend.nuevo().responder(CANCELAR, 200, null);
        // A null body from a fresh Backend gives the connection message.
        assertEquals("No se pudo conectar. Probá de nuevo.", Mapa.cancelarNumero(app, "c"));
    }
}
