/*
 * Drives the Resultado activity under Robolectric, launching it with an abrio flag and a motivo
 * extra. Each test checks the verdict screen's background colour, its texts, whether it closes on
 * its own and what its buttons send. Backend plays the server: preparar seeds two saved
 * credentials, and tests queue replies to the pay endpoint and read back what was posted. Because
 * the pay call ends after the click returns, tests poll with Backend.esperar before asserting.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The verdict screen (job 5). */
@RunWith(RobolectricTestRunner.class)
public class ResultadoTest {
    /**
     * Key under which Backend queues replies for the pay request and records it: the method, then
     * the host and path.
     */
    private static final String PAGAR = "POST ingreso.turnos.example/api/v1/pagar";
    private Context app;
    private Backend backend;

    @Before public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = Backend.nuevo();
        // Only the second credential has a persona and a whatsapp number, which the WhatsApp test
        // needs; the pay test expects the first one's local and serie.
        Backend.credenciales(app, "[{'serie':'S-1','clave':'00','local':'L1','local_nombre':'Gimnasio Sur'},"
                + "{'serie':'S-2','clave':'00','local':'L2','local_nombre':'Club Este','persona':'Ana','whatsapp':'+54 11 5555'}]");
    }

    private Resultado abrir(boolean abrio, String motivo) {
        return Robolectric.buildActivity(Resultado.class, new Intent(app, Resultado.class)
                .putExtra("abrio", abrio).putExtra("motivo", motivo)).setup().get();
    }

    /**
     * The content frame's first child is the layout the activity set, so its background and texts
     * are the verdict screen's.
     */
    private static View raiz(Resultado r) {
        return ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int fondo(Resultado r) { return ((ColorDrawable) raiz(r).getBackground()).getColor(); }

    @Test public void verdeSinBotonesSeCierraSolaALosSeisSegundos() {
        Resultado r = abrir(true, "ok");
        assertEquals(Color.parseColor("#0E6B3D"), fondo(r));
        assertEquals(java.util.List.of("PASÁ", "Pasá"), Backend.textos(raiz(r)));
        // Five seconds and then one more bracket the six-second close: the screen is still open at
        // five and finishing at six.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(r.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(r.isFinishing());
    }

    @Test public void pagarAbreElLinkDelServidor() throws Exception {
        backend.ok(PAGAR, "{'link':'https://pago.example/x1'}");
        Resultado r = abrir(false, "vencido");
        assertEquals(Color.parseColor("#93291B"), fondo(r));
        assertTrue(Backend.textos(raiz(r)).contains("Tu cuota está vencida"));
        Backend.conTexto(raiz(r), "Pagar ahora").performClick();
        Backend.esperar(() -> shadowOf(r).peekNextStartedActivity() != null);
        assertEquals(Uri.parse("https://pago.example/x1"), shadowOf(r).getNextStartedActivity().getData());
        assertEquals("L1", backend.a(PAGAR).get(0).json().getString("local"));
        assertEquals("S-1", backend.a(PAGAR).get(0).json().getString("serie"));
        // A red screen with a pay button stays open past the green screen's six seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(r.isFinishing());
    }

    @Test public void pagarMuestraElErrorOElDeSiempre() throws Exception {
        // Three replies are served in turn, one per click: an error field is shown as is, an empty
        // object gives the generic message, and a null body gives the connection message.
        backend.responder(PAGAR, 402, "{'error':'Sin medio de pago'}").responder(PAGAR, 200, "{}")
                .responder(PAGAR, 200, null);
        Resultado r = abrir(true, "en_gracia");
        assertEquals(Color.parseColor("#7A4F07"), fondo(r));
        View pagar = Backend.conTexto(raiz(r), "Pagar ahora");
        for (String esperado : new String[]{"Sin medio de pago", "No pude generar el pago.",
                "No pudimos conectarnos. Probá de nuevo."}) {
            pagar.performClick();
            Backend.esperar(() -> esperado.equals(ShadowToast.getTextOfLatestToast()));
            // The button may be disabled while a request runs, so each click waits for it to come
            // back.
            Backend.esperar(pagar::isEnabled);
        }
        assertNull(shadowOf(r).getNextStartedActivity());
    }

    @Test public void whatsappAlDuenoConElMotivo() {
        Resultado r = abrir(false, "sin_cupo");
        Backend.conTexto(raiz(r), "Escribirle a Club Este").performClick();
        // The number keeps only its digits, and the text names the persona and the reason for
        // sin_cupo.
        assertEquals(Uri.parse("https://wa.me/54115555?text=" + Uri.encode(
                "Hola, soy Ana. No me deja entrar: Ya usaste todas las entradas del período")),
                shadowOf(r).getNextStartedActivity().getData());
    }
}
