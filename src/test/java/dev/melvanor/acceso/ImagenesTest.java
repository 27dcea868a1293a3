/*
 * Exercises Imagenes, which fetches covers only from the BASE address, keeps them in memory and on
 * disk, and binds them to ImageViews. It also covers two bitmap helpers: sinMargen crops a uniform
 * border, and escalaCirculo gives a scale for a circle. A fake Backend serves PNG bytes built by
 * png. The listener given to obtener counts finished loads, and obtener returns null while a load
 * is still pending.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Covers (job 16). */
@RunWith(RobolectricTestRunner.class)
public class ImagenesTest {
    private static final String BASE = "https://api.fila.example/portadas/";

    /**
     * A 10 px high PNG of one color, so the decoded width tells which image was loaded and how it
     * was scaled.
     */
    private static byte[] png(int ancho, int color) {
        Bitmap b = Bitmap.createBitmap(ancho, 10, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test public void bajaSoloLasPropiasUnaVezYLasGuarda() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Backend backend = Backend.nuevo().bytes("GET api.fila.example/portadas/a.png", 200, png(30, Color.RED))
                .bytes("GET api.fila.example/portadas/b.png", 200, png(40, Color.BLUE))
                .bytes("GET api.fila.example/portadas/grande.png", 200, new byte[3 * 1024 * 1024 + 1]);
        // A URL outside BASE yields null and sends no request.
        assertNull(Imagenes.obtener(app, "https://otro.example/a.png", 10, null));
        int[] listas = {0};
        // Two calls for the same missing image both return null; the listener count reaches 1 and
        // only one request is made.
        assertNull(Imagenes.obtener(app, BASE + "a.png", 10, () -> listas[0]++));
        assertNull(Imagenes.obtener(app, BASE + "a.png", 10, () -> listas[0]++));
        Backend.esperar(() -> listas[0] == 1);
        // Decoded halving the width while it stays at least the asked one.
        assertEquals(15, Imagenes.obtener(app, BASE + "a.png", 10, null).getWidth());
        assertEquals(1, backend.pedidos.size());

        // A recycled view keeps the image it was last given, not a late one for its old URL.
        ImageView v = new ImageView(app);
        // b.png is requested first, and then the same view is rebound to a.png, which is already
        // in memory; the later finish of the b download must not replace it.
        Imagenes.cargar(app, BASE + "b.png", v, 100);
        Imagenes.cargar(app, BASE + "a.png", v, 100);
        Backend.esperar(() -> backend.pedidos.size() == 2);
        Thread.sleep(200);
        Backend.esperar(() -> true);
        // 15 px is the cached a.png, not the 40 px b.png.
        assertEquals(15, v.getDrawable().getIntrinsicWidth());
        // The cached image shows, though the earlier miss had hidden the view for its fade-in.
        assertEquals(1f, v.getAlpha(), 0f);
        // A URL outside BASE leaves the view's tag and image as they were.
        Imagenes.cargar(app, "http://panel.fila.example/x.png", v, 10);
        assertEquals(BASE + "a.png", v.getTag());

        // Over 3 MB is no cover; a copy on disk is read without the network.
        Imagenes.obtener(app, BASE + "grande.png", 10, null);
        Backend.esperar(() -> backend.pedidos.size() == 3);
        String url = BASE + "disco.png";
        File dir = new File(app.getCacheDir(), "portadas");
        dir.mkdirs();
        // The disk file name is the SHA-1 of the URL's UTF-8 bytes as 40 lowercase hex digits with
        // .img added. Writing a file there lets the test check a read that never touches the
        // network.
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))));
        try (FileOutputStream out = new FileOutputStream(new File(dir, sha1 + ".img"))) { out.write(png(50, Color.GREEN)); }
        Imagenes.obtener(app, url, 100, () -> listas[0]++);
        Backend.esperar(() -> listas[0] == 2);
        assertEquals(50, Imagenes.obtener(app, url, 100, null).getWidth());
        // Still 3 requests: disco.png came from disk.
        assertEquals(3, backend.pedidos.size());
        Thread.sleep(100);
        assertNull(Imagenes.obtener(app, BASE + "grande.png", 10, null));
    }

    /**
     * A white 10×10 image with a red block at x 3 to 6 and y 2 to 4 crops to 4×3. A second call
     * returns the same cached bitmap.
     */
    @Test public void recortaElMargenYEscalaAlCirculo() throws Exception {
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int x = 3; x < 7; x++) for (int y = 2; y < 5; y++) b.setPixel(x, y, Color.RED);
        Bitmap r = Imagenes.sinMargen(b);
        assertEquals(4, r.getWidth());
        assertEquals(3, r.getHeight());
        assertSame(r, Imagenes.sinMargen(b));
        // The crop cache keeps no cover alive that nothing else holds.
        WeakReference<Bitmap> suelta = new WeakReference<>(b);
        b = null;
        r = null;
        for (int i = 0; i < 50 && suelta.get() != null; i++) { System.gc(); Thread.sleep(10); }
        assertNull(suelta.get());
        // A bitmap of a single color, fully black or fully transparent, has nothing to crop and
        // comes back as the same object.
        Bitmap lleno = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        lleno.eraseColor(Color.BLACK);
        assertSame(lleno, Imagenes.sinMargen(lleno));
        Bitmap vacio = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        assertSame(vacio, Imagenes.sinMargen(vacio));

        assertEquals(100f / 180, Imagenes.escalaCirculo(Bitmap.createBitmap(200, 180, Bitmap.Config.ARGB_8888), 50), 1e-4);
        assertEquals(0.384f, Imagenes.escalaCirculo(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888), 100), 1e-4);
    }
}
