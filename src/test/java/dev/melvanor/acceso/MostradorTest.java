/*
 * Runs the Mostrador activity against the fake Backend. Credentials are stored with
 * Backend.credenciales, replies for the mostrador POST are queued in order, and the lifecycle is
 * stepped with an ActivityController. Screen content is read as the list of texts under the root
 * layout. The tests check four things: the activity finishes when the only credential has no
 * clave_panel; it shows and filters the day's passes and keeps old data under an offline card when
 * replies fail; it sends one request after each 4 s wait only while resumed; and destroying it
 * stops the pulsing dot's animation.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The owner's door view (job 6). */
@RunWith(RobolectricTestRunner.class)
public class MostradorTest {
    /**
     * Backend keys replies by method plus host and path.
     */
    private static final String MOSTRADOR = "POST ingreso.turnos.example/api/v1/mostrador";
    /**
     * Day reply with three passes: one opened, one with a null name and an unknown credential, and
     * one refused for an expired fee. The assert below lists the texts they must render as.
     */
    private static final String HOY = "{'local':'Gimnasio Sur','entraron':7,'rechazos':2,'pasadas':["
            + "{'nombre':'Ana','abrio':true,'motivo':'ok','ts':0},"
            + "{'nombre':null,'abrio':false,'motivo':'credencial_desconocida','ts':0},"
            + "{'nombre':'Beto','abrio':false,'motivo':'vencido','ts':0}]}";
    /**
     * Only the second credential has clave_panel. Its value K-9 is what the request must send as
     * "k".
     */
    private static final String DUENO = "[{'serie':'S-1','clave':'00','local':'L1'},"
            + "{'serie':'S-2','clave':'00','local':'L2','local_nombre':'Sur','clave_panel':'K-9'}]";
    private Context app;
    private Backend backend;

    @Before public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = Backend.nuevo();
    }

    /**
     * First child of the content frame: the layout the activity set.
     */
    private static View raiz(Mostrador m) { return ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0); }

    @Test public void sinCredencialDeDuenoSeCierra() {
        // The credential has no clave_panel, unlike the second entry of DUENO.
        Backend.credenciales(app, "[{'serie':'S-1','clave':'00','local':'L1'}]");
        // As on a phone, a finish in onCreate goes straight to onDestroy.
        assertTrue(Robolectric.buildActivity(Mostrador.class).create().get().isFinishing());
    }

    @Test public void muestraElDiaFiltraYSigueSinConexion() throws Exception {
        Backend.credenciales(app, DUENO);
        // Replies are consumed in order: the day data, then an "error" body, then a 200 with a
        // null body, which the later comment treats as no connection.
        backend.ok(MOSTRADOR, HOY).responder(MOSTRADOR, 200, "{'error':'caído'}").responder(MOSTRADOR, 200, null);
        ActivityController<Mostrador> c = Robolectric.buildActivity(Mostrador.class).create();
        // The live dot breathes for ever, and Robolectric's frames can't keep up with it: still it.
        ((View) ReflectionHelpers.getField(c.get(), "punto")).animate().cancel();
        // The dot's animation is cancelled after create() and before start(), so the looper never
        // runs its frames.
        c.start().resume().visible();
        Mostrador m = c.get();
        // Waits for the first reply to reach the screen before reading the texts.
        Backend.esperar(() -> Backend.textos(raiz(m)).contains("Ana"));
        List<String> t = Backend.textos(raiz(m));
        assertEquals("K-9", backend.a(MOSTRADOR).get(0).json().getString("k"));
        assertTrue(t.containsAll(List.of("Gimnasio Sur", "7", "2", "Ana", "pasó", "Credencial no reconocida",
                "no reconocida", "Beto", "cuota vencida")));

        // The filter chip hides the opened pass and keeps the refused one.
        Backend.conTexto(raiz(m), "No entraron").performClick();
        t = Backend.textos(raiz(m));
        assertFalse(t.contains("Ana"));
        assertTrue(t.contains("Beto"));

        // An "error" reply and then no connection keep the last data under the offline card.
        for (int vuelta = 2; vuelta <= 3; vuelta++) {
            // A final copy of the loop counter for the lambda.
            int n = vuelta;
            // Each 4 s of idle brings one more request. After rounds 2 and 3 the count is exactly
            // 2, then 3, and the refused pass from the first reply is still shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Backend.esperar(() -> backend.a(MOSTRADOR).size() == n && Backend.textos(raiz(m)).contains("Sin conexión"));
            assertTrue(Backend.textos(raiz(m)).contains("Beto"));
        }

        // Paused and back within the 4 s wait, it still polls in one loop.
        c.pause().resume();
        // Worked: the count goes from 3 to 4 after one 4 s wait. If the resume had started a
        // second loop, the count would reach 5, which the 200 ms sleep and the final assert are
        // there to catch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Backend.esperar(() -> backend.a(MOSTRADOR).size() == 4);
        Thread.sleep(200);
        Backend.esperar(() -> true);
        assertEquals(4, backend.a(MOSTRADOR).size());

        c.pause();
        // While paused, 20 s of idle, worth five intervals, adds no request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Thread.sleep(200);
        assertEquals(4, backend.a(MOSTRADOR).size());
    }

    @Test public void alCerrarseElPuntoDejaDeLatir() {
        Backend.credenciales(app, DUENO);
        // create() then destroy() with no start, so only the dot's own animation could keep the
        // looper busy.
        Robolectric.buildActivity(Mostrador.class).create().destroy();
        // Robolectric runs animation frames without moving its clock: a live one never lets the looper idle.
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        // Capped at 1000 tasks so a dot that keeps animating fails the assert instead of hanging
        // the test.
        for (int i = 0; i < 1000 && !principal.isIdle(); i++) principal.runOneTask();
        assertTrue(principal.isIdle());
    }
}
