/*
 * Drives the EsperaNumero service under Robolectric against a fake Backend that answers the number
 * route, and checks notification 7201, the polling rhythm and when the service stops itself. Each
 * test first stores a waiting number through NumerosTest.guardar and queues the backend answers.
 * It then starts the service with a start command and moves the main looper's clock forward.
 * hastaLaProxima reads the service's private handler so that each clock jump starts only after the
 * next round is scheduled; an earlier jump would not line up with the asserted waits.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The queue follower (job 8). */
@RunWith(RobolectricTestRunner.class)
public class EsperaNumeroTest {
    /**
     * Answer for a number still waiting, where %d is how many are ahead: 3 gives the text "Hay 3
     * antes que vos."
     */
    private static final String ESPERANDO = "{'ok':true,'numero':{'estado':'esperando','faltan':%d}}";
    private Context app;
    private Backend backend;

    @Before public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = Backend.nuevo();
    }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1; a null intent means a
     * plain start with no action.
     */
    private ServiceController<EsperaNumero> arrancar(Intent i) {
        return Robolectric.buildService(EsperaNumero.class, i).create().startCommand(0, 1);
    }

    /**
     * Joins the notification's title and text with " / ", so the tests compare against one string;
     * returns null while nothing is posted.
     */
    private String texto() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7201);
        return n == null ? null : n.extras.getString("android.title") + " / " + n.extras.getString("android.text");
    }

    /**
     * Waits until the backend has recorded at least n requests to the number route.
     */
    private void hastaPedidos(int n) throws InterruptedException {
        Backend.esperar(() -> backend.a(NumerosTest.NUMERO).size() >= n);
        Backend.esperar(() -> true);
    }

    /** Until the service's loop has queued its next round, so the clock moves from there. */
    private static void hastaLaProxima(EsperaNumero e) throws InterruptedException {
        // The handler field is private, so it is read by reflection. A round counts as queued once
        // its looper reports a nonzero next scheduled task time.
        android.os.Handler h = ReflectionHelpers.getField(e, "manejador");
        Backend.esperar(() -> !shadowOf(h.getLooper()).getNextScheduledTaskTime().isZero());
    }

    /**
     * The first answer has 3 ahead and posts the waiting text; the 12 s step triggers the second
     * poll, whose called state makes the service stop after one notification on the llamados
     * channel.
     */
    @Test public void sigueElNumeroYAvisaCuandoLlaman() throws Exception {
        NumerosTest.guardar(app, "a", "T1", "esperando");
        EsperaNumero.arrancarSiHace(app);
        // arrancarSiHace starts the service when a waiting number is stored; this is checked
        // through the application's started-service queue, and the instance under test is built
        // separately below.
        assertEquals(EsperaNumero.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        backend.ok(NumerosTest.NUMERO, String.format(ESPERANDO, 3))
                .ok(NumerosTest.NUMERO, "{'ok':true,'numero':{'estado':'llamado','puesto':'Caja 2'}}");
        ServiceController<EsperaNumero> s = arrancar(null);
        hastaPedidos(1);
        Backend.esperar(() -> "Tu número A12 · Sur / Hay 3 antes que vos.".equals(texto()));
        hastaLaProxima(s.get());
        // 12 s is the normal gap between polls, the same gap the backoff test returns to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        hastaPedidos(2);
        Backend.esperar(() -> shadowOf(s.get()).isStoppedBySelf());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "llamados".equals(n.getChannelId())).count());
    }

    /**
     * Three 200 answers with no body count as failures: the text switches to the offline message
     * and the gap grows to 20, 40, then 60 s, and drops back to 12 s after a valid answer.
     */
    @Test public void espaciaLasConsultasSinRedYVuelveAlRitmo() throws Exception {
        NumerosTest.guardar(app, "a", "T1", "esperando");
        backend.responder(NumerosTest.NUMERO, 200, null).responder(NumerosTest.NUMERO, 200, null)
                .responder(NumerosTest.NUMERO, 200, null).ok(NumerosTest.NUMERO, String.format(ESPERANDO, 1));
        EsperaNumero e = arrancar(null).get();
        hastaPedidos(1);
        hastaLaProxima(e);
        assertEquals("Tu número A12 · Sur / Sin conexión: seguimos probando.", texto());
        // 20, 40 and 60 s after each failure, then 12 s once it answers.
        int[] esperas = {20, 40, 60, 12};
        for (int i = 0; i < esperas.length; i++) {
            // One second short of each wait must not bring a new request, and the last second
            // must. For i = 0 the clock moves 19 s and the count stays 1; one more second brings
            // request 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(esperas[i] - 1));
            // Short real-time pause so that a request started by the clock step would already show
            // in the count.
            Thread.sleep(100);
            assertEquals(i + 1, backend.a(NumerosTest.NUMERO).size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            hastaPedidos(i + 2);
            hastaLaProxima(e);
        }
        assertEquals("Tu número A12 · Sur / Hay 1 antes que vos.", texto());
    }

    /**
     * The CANCELAR action sends one cancel request, removes the number from Mapa.numerosVivos and
     * stops the service.
     */
    @Test public void yaNoEsperoSaleDeTodasYPara() throws Exception {
        NumerosTest.guardar(app, "a", "T1", "esperando");
        backend.ok(NumerosTest.CANCELAR, "{'ok':true}");
        ServiceController<EsperaNumero> s = arrancar(new Intent(app, EsperaNumero.class).setAction(EsperaNumero.CANCELAR));
        Backend.esperar(() -> shadowOf(s.get()).isStoppedBySelf());
        assertEquals(1, backend.a(NumerosTest.CANCELAR).size());
        assertTrue(Mapa.numerosVivos(app).isEmpty());
    }

    /**
     * With no stored number, arrancarSiHace starts nothing. A number the backend rejects with ok
     * false is dropped from the live list, and the service stops.
     */
    @Test public void paraSinNadaQueEsperarYOlvidaLoQueYaNoExiste() throws Exception {
        EsperaNumero.arrancarSiHace(app);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        NumerosTest.guardar(app, "a", "T1", "esperando");
        backend.ok(NumerosTest.NUMERO, "{'ok':false,'codigo':'no'}");
        ServiceController<EsperaNumero> s = arrancar(null);
        Backend.esperar(() -> shadowOf(s.get()).isStoppedBySelf());
        assertFalse(Mapa.numerosVivos(app).contains("a"));
    }
}
