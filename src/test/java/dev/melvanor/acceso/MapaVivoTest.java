/*
 * Drives a MapaVivo the way a screen would, with no device. mapa() starts it, lays out its view at
 * 400 by 800 px and logs each pin tap by the pin's name and each tap on empty map as "mapa" in
 * toques. tocar() fakes a single tap at one point. The tests then compare the whole log against
 * the expected order. This checks that pin sets and camera moves, issued before pending
 * main-thread work runs, are applied in call order.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live map (job 13), built as Principal builds it. */
@RunWith(RobolectricTestRunner.class)
public class MapaVivoTest {
    /**
     * Shared log filled by the listeners set in mapa(). JUnit builds a new test object for each
     * test, so every test starts with an empty log.
     */
    private final List<String> toques = new ArrayList<>();

    private MapaVivo mapa() {
        Context app = RuntimeEnvironment.getApplication();
        MapaVivo.iniciar(app);
        // The centre -34.6, -58.4 is also where the pins are placed, so in a 400 by 800 layout
        // they draw around the view centre (200, 400). That is where the taps below aim.
        MapaVivo m = new MapaVivo(app, BuildConfig.MAPA_ESTILO, -34.6, -58.4, 12, Ui.FONDO, 0);
        View v = m.vista();
        // An exact measure and layout give the view a real size, so tap coordinates can land on
        // pins.
        v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 400, 800);
        m.alTocarPin(toques::add);
        m.alTocarMapa(() -> toques.add("mapa"));
        return m;
    }

    private static void tocar(MapaVivo m, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same instant and point make a tap rather than a drag.
        m.vista().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        m.vista().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Bitmap icono(int lado) { return Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888); }

    @Test public void losPinesEsperanAlEstiloYUnToqueDiceCual() {
        MapaVivo m = mapa();
        m.ponerPines(List.of(new MapaVivo.Pin("_yo", -34.6, -58.4, icono(40), false, 9)));
        // This second set replaces the first, so the 40 px "_yo" icon from the call above plays no
        // part in the taps below.
        m.ponerPines(List.of(new MapaVivo.Pin("cafe", -34.6, -58.4, icono(20), true, 1),
                new MapaVivo.Pin("_yo", -34.6, -58.4, icono(10), false, 0)));
        // Both pin sets were given before this idle. The asserts below therefore show that pending
        // pin sets take effect once queued main-thread work runs, and that the later set wins.
        shadowOf(Looper.getMainLooper()).idle();
        // The pin anchored at the bottom covers 20 px above the centre; the "_" one lies under it.
        tocar(m, 200, 390);
        // Worked: y 404 is 4 px below the centre, outside the bottom-anchored café icon that spans
        // y 380 to 400. It is reported as a map tap, not as "_yo".
        tocar(m, 200, 404);
        tocar(m, 300, 300);
        assertEquals(List.of("cafe", "mapa", "mapa"), toques);
        // A new bitmap for the same pin is a new image.
        m.ponerPines(List.of(new MapaVivo.Pin("cafe", -34.6, -58.4, icono(100), true, 1)));
        // Worked: a 100 px bottom-anchored icon centred on x 200 spans x 150 to 250 and y 300 to
        // 400. The point (240, 320) is inside it only if the new bitmap replaced the 20 px one.
        tocar(m, 240, 320);
        assertEquals("cafe", toques.get(3));
    }

    @Test public void lasMovidasDeCamaraEsperanYCorrenEnOrden() {
        MapaVivo m = mapa();
        m.centrar(-34.7, -58.5, 15);
        // centrar's zoom can be read at once, before any idle.
        assertEquals(15, m.zoom(), 0);
        m.animarA(-34.8, -58.6);
        shadowOf(Looper.getMainLooper()).idle();
        // The pin sits at the animarA target. The centre tap that follows hits it only if the
        // camera ended there, and the 2-argument animarA left zoom at 15.
        m.ponerPines(List.of(new MapaVivo.Pin("aca", -34.8, -58.6, icono(20), false, 0)));
        assertEquals(15, m.zoom(), 0);
        tocar(m, 200, 400);
        m.animarA(-34.6, -58.4, 13, 300);
        // The 4-argument form sets zoom 13 at once. The camera is back at the start point, far
        // from "aca", so the next centre tap logs "mapa".
        assertEquals(13, m.zoom(), 0);
        tocar(m, 200, 400);
        assertEquals(List.of("aca", "mapa"), toques);
    }
}
