/*
 * Checks Fallos, which installs a default uncaught-exception handler. The handler writes each
 * crash as JSON to the fallos folder and passes the throwable to the previous handler; on a later
 * install, stored crashes are sent to the backend. arrancar simulates a fresh app start by
 * resetting the private puesto flag so that instalar installs again. restaurar puts back the
 * JVM-wide handler after each test so that other tests are unaffected.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The crash box (job 2). */
@RunWith(RobolectricTestRunner.class)
public class FallosTest {
    private static final String FALLO = "POST api.fila.example/v1/presente/fallo";
    /**
     * Captured when the test object is built, so restaurar can put back the handler that was in
     * place before the test.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final Context app = RuntimeEnvironment.getApplication();
    private final File carpeta = new File(app.getFilesDir(), "fallos");

    @After public void restaurar() { Thread.setDefaultUncaughtExceptionHandler(original); }

    /** A new start of the app: the handler goes in again over the given one. */
    private void arrancar(Thread.UncaughtExceptionHandler anterior) {
        Thread.setDefaultUncaughtExceptionHandler(anterior);
        ReflectionHelpers.setStaticField(Fallos.class, "puesto", false);
        Fallos.instalar(app);
    }

    /**
     * list returns null when the folder does not exist yet, which counts as zero files.
     */
    private int archivos() { String[] f = carpeta.list(); return f == null ? 0 : f.length; }

    @Test public void guardaElCierreYLoMandaAlArrancar() throws Exception {
        // The backend answers 503, then 429, then 400, one answer per request in turn.
        Backend backend = Backend.nuevo().responder(FALLO, 503, "").responder(FALLO, 429, "").responder(FALLO, 400, "");
        List<Throwable> anteriores = new ArrayList<>();
        arrancar((h, e) -> anteriores.add(e));
        Thread.sleep(200); // its sending of earlier crashes finds none
        // 9000 characters, so the stored trace shows the cut to 8000.
        RuntimeException cierre = new RuntimeException("x".repeat(9000));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), cierre);
        assertSame(cierre, anteriores.get(0));
        File guardado = carpeta.listFiles()[0];
        JSONObject o = new JSONObject(new String(Files.readAllBytes(guardado.toPath()), "UTF-8"));
        assertEquals(8000, o.getString("traza").length());
        assertEquals("1.38.0", o.getString("version"));

        // 5xx and 429 keep it, and so does no network; a 4xx deletes it.
        for (int n = 1; n <= 2; n++) {
            // Each restart sends the stored crash once: the 503 and then the 429 answers leave the
            // file in place.
            arrancar(null);
            int pedidos = n;
            Backend.esperar(() -> backend.a(FALLO).size() == pedidos);
            Thread.sleep(100);
            assertEquals(1, archivos());
        }
        // The request body is exactly the JSON that was stored on disk.
        assertEquals(o.toString(), backend.a(FALLO).get(0).cuerpo);
        // With the backend shut down the send gets no response, and the file stays.
        backend.apagar();
        arrancar(null);
        Thread.sleep(300);
        assertEquals(1, archivos());
        // A new backend answering 400 makes the next start delete the file after one request.
        Backend otro = Backend.nuevo().responder(FALLO, 400, "");
        arrancar(null);
        Backend.esperar(() -> archivos() == 0);
        assertEquals(1, otro.a(FALLO).size());
    }

    @Test public void guardaVeinteComoMucho() throws Exception {
        Backend.nuevo().apagar();
        // The previous handler here ignores the crash, and the sends fail because the backend is
        // shut down. 22 crashes, 2 ms apart, leave 20 files, and a later start keeps all 20.
        arrancar((h, e) -> {});
        for (int i = 0; i < 22; i++) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error("e" + i));
            Thread.sleep(2);
        }
        assertEquals(20, archivos());
        arrancar(null);
        Thread.sleep(300);
        assertEquals(20, archivos());
        // Stored crash files carry the f- prefix.
        assertTrue(carpeta.listFiles()[0].getName().startsWith("f-"));
    }
}
