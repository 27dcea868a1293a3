/*
 * Builds the Principal activity with Robolectric and checks its start-up. With one saved place in
 * the "mapa" preferences, the first child of its layout is the map view and the Novedades job is
 * pending. imprimir() writes the view tree to standard output so the screen can be inspected. A
 * second test checks the chat intent built by Principal.whatsapp.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    /** The start: the map with the saved places, and the news job scheduled. Prints the screen. */
    @Test public void arrancaConElMapaYProgramaLasNovedades() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("mapa", 0).edit().putString("guardados",
                "[{\"marca\":\"cafe\",\"nombre\":\"Café Norte\",\"lat\":-34.6,\"lon\":-58.4}]").commit();
        // setup() runs the activity through create, start, resume and visible, and the idle then
        // runs any work it posted.
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The layout the activity set, as the first child of the content frame.
        ViewGroup raiz = (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(raiz.getChildAt(0) instanceof MapView);
        // Starting the activity schedules the news job.
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(Novedades.ID));
        System.out.println("Pantalla de Principal:");
        imprimir(raiz, "  ");
    }

    @Test public void whatsappAbreElChatConElTexto() {
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        Principal.whatsapp(p, "+54 9 11 5555-0101", "Hola, soy Ana");
        Intent i = shadowOf(p).getNextStartedActivity();
        // The phone number keeps only its digits, and the text is percent-encoded with spaces as
        // %20 and the comma as %2C.
        assertEquals(Uri.parse("https://wa.me/5491155550101?text=Hola%2C%20soy%20Ana"), i.getData());
    }

    /**
     * Walks the tree depth first, indenting two more spaces per level and adding a TextView's text
     * in quotes.
     */
    private static void imprimir(View v, String sangria) {
        String texto = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(sangria + v.getClass().getSimpleName() + texto);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i), sangria + "  ");
    }
}
