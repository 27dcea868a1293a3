package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Cuadro;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.mlkit.vision.face.Face;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The liveness selfie (job 14). */
@RunWith(RobolectricTestRunner.class)
public class SelfieTest {
    private final List<Boolean> hechos = new ArrayList<>();
    private ProcessCameraProvider camara;

    @Before public void abrir() throws Exception {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        camara = ProcessCameraProvider.getInstance(act).get();
        Selfie.probar(act, hechos::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * hayCamara is static, so a test that turns it off must not leak into the next one.
     */
    @After public void restaurar() { ProcessCameraProvider.hayCamara = true; }

    private void cuadro(Face... caras) {
        camara.entregar(new Cuadro(caras));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Face cara(float ojos, float giro) { return new Face(ojos, ojos, giro); }

    /**
     * The prompt is the second text found in the dialog's view tree.
     */
    private String titulo() { return Backend.textos(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(1); }

    @Test public void mirarParpadearYGirarAprueba() {
        for (int i = 0; i < 3; i++) cuadro(cara(0.9f, 2));
        cuadro();
        assertEquals("No te vemos", titulo());
        cuadro(cara(0.9f, 2), cara(0.9f, 2));
        assertEquals("Una sola cara", titulo());
        for (int i = 0; i < 4; i++) cuadro(cara(0.9f, 2));
        assertEquals("Parpadeá", titulo());
        // A closed-eye frame followed by an open-eye one counts as the blink.
        cuadro(cara(0.1f, 0));
        cuadro(cara(0.9f, 0));
        assertEquals("Girá un poco la cabeza", titulo());
        cuadro(cara(0.9f, 30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of(true), hechos);
        assertFalse(camara.enUso());
        // Past the time limit, no second report may arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(List.of(true), hechos);
    }

    @Test public void cancelarOElLimiteDanFalsoUnaVez() {
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals(List.of(false), hechos);
        assertFalse(camara.enUso());

        hechos.clear();
        ProcessCameraProvider.hayCamara = false;
        Selfie.probar(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), hechos::add);
        shadowOf(Looper.getMainLooper()).idle();
        // With no camera, binding throws, and false must come within a second and a half.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(List.of(false), hechos);

        hechos.clear();
        ProcessCameraProvider.hayCamara = true;
        Selfie.probar(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), hechos::add);
        // No frames are delivered, so only the time limit can end this check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(List.of(false), hechos);
    }
}
