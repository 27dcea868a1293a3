package dev.melvanor.acceso;

import android.content.Context;
import android.widget.ImageView;

/**
 * Carga de portadas nativa: se decodifican al ancho pedido en vez de a resolución completa.
 * Cache en memoria (LRU, un octavo de la heap) + cache en disco; 3 hilos para las descargas.
 *
 * Solo se cargan URLs del catálogo propio ({@link #nuestra}).
 */
final class Imagenes {

    private Imagenes() {}

    // Caché de recortes: recortar recorre todos los píxeles, y se puede pedir más de una vez por portada.
    // Keys and values are weak, so the cache keeps no cover or crop alive on its own.
    private static final java.util.Map<android.graphics.Bitmap, java.lang.ref.WeakReference<android.graphics.Bitmap>> SIN_MARGEN
            = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * Recorta el margen de la portada: lo transparente y lo casi blanco de los bordes.
     * Si no hay nada que recortar (o todo es margen), devuelve el mismo bitmap.
     */
    static android.graphics.Bitmap sinMargen(android.graphics.Bitmap src) {
        java.lang.ref.WeakReference<android.graphics.Bitmap> ref = SIN_MARGEN.get(src);
        android.graphics.Bitmap cacheado = ref == null ? null : ref.get();
        if (cacheado != null) return cacheado;
        android.graphics.Bitmap out = src;
        final int w = src.getWidth(), h = src.getHeight();
        // One int per pixel: a 1000×1500 cover allocates 1.5 M ints, about 6 MB.
        final int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                // Alpha below 24 out of 255 counts as transparent margin.
                if ((c >>> 24) < 24) continue;            // transparente = margen
                // All three channels must be above 244 to count as background.
                if ((c >> 16 & 0xff) > 244 && (c >> 8 & 0xff) > 244 && (c & 0xff) > 244) continue; // casi blanco = fondo
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
        // x1 stays at -1 only when every pixel is margin. Then the source itself is returned.
        if (x1 >= 0) {
            // Content reaching all four edges means nothing to crop, so no copy is made.
            if (!(x0 == 0 && y0 == 0 && x1 == w - 1 && y1 == h - 1))
                out = android.graphics.Bitmap.createBitmap(src, x0, y0, x1 - x0 + 1, y1 - y0 + 1);
        }
        // The uncropped result is cached too, so the full scan isn't repeated.
        SIN_MARGEN.put(src, new java.lang.ref.WeakReference<>(out));
        return out;
    }

    /** ¿La portada es casi cuadrada (proporción entre 0.75 y 1.33)? */
    static boolean casiCuadrado(android.graphics.Bitmap b) {
        // The bounds are exclusive: 300×400 (0.75) does not count as nearly square.
        float razon = b.getWidth() / (float) b.getHeight();
        return razon > 0.75f && razon < 1.33f;
    }

    /** Escala para poner una portada en un círculo de radio {@code radio}. Las casi cuadradas
     *  cubren el diámetro con su lado más corto; las demás entran con la diagonal y un 4% de margen. */
    static float escalaCirculo(android.graphics.Bitmap b, float radio) {
        final float SOBRA = 0.96f;
        if (casiCuadrado(b)) {
            float d = radio * 2f;
            // max makes the shorter side span the diameter. Example: 200×180, radius 50 → max(0.5,
            // 0.556) = 0.556, and 180 becomes 100.
            return Math.max(d / b.getWidth(), d / b.getHeight());
        }
        // Example: 300×400, radius 100 → 192 / 500 = 0.384, so the 500 px diagonal becomes 192 px.
        return (radio * 2f * SOBRA) / (float) Math.hypot(b.getWidth(), b.getHeight());
    }

    private static final android.util.LruCache<String, android.graphics.Bitmap> MEM =
            new android.util.LruCache<String, android.graphics.Bitmap>(
                    (int) (Runtime.getRuntime().maxMemory() / 8)) {
                protected int sizeOf(String k, android.graphics.Bitmap v) {
                    return v.getByteCount();
                }
            };

    private static final java.util.concurrent.ExecutorService HILOS =
            java.util.concurrent.Executors.newFixedThreadPool(3);
    private static final android.os.Handler UI =
            new android.os.Handler(android.os.Looper.getMainLooper());
    private static final java.util.Set<String> BAJANDO =
            java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    /** Solo URLs del catálogo propio. */
    static boolean nuestra(String url) {
        return url != null && (url.startsWith("https://panel.fila.example/")
                || url.startsWith("https://api.fila.example/"));
    }

    /** Pinta la portada en {@code v}. Cacheada: al toque. Si no, hilo + animación. */
    static void cargar(Context ctx, final String url, final ImageView v, final int anchoPx) {
        if (!nuestra(url)) return;
        // The tag is set before the cache check, so a pending load for an older URL sees the
        // mismatch and leaves the view alone.
        v.setTag(url);                       // una card reciclada no se pisa con la foto vieja
        android.graphics.Bitmap hit = MEM.get(url);
        if (hit != null) { v.setImageBitmap(hit); v.setAlpha(1f); return; }
        // Hidden only on a miss, so the fade-in below starts from zero.
        v.setAlpha(0f);
        final Context app = ctx.getApplicationContext();
        HILOS.execute(() -> {
            android.graphics.Bitmap bmp = leer(app, url, anchoPx);
            if (bmp == null) return;
            MEM.put(url, bmp);
            UI.post(() -> {
                if (!url.equals(v.getTag())) return;   // ya reciclada: no tocar
                v.setImageBitmap(bmp);
                v.animate().alpha(1f).setDuration(280).start();
            });
        });
    }

    /**
     * Devuelve la portada al toque si ya está en memoria; si no, la baja en el pool de hilos,
     * devuelve null y avisa por {@code afterUi} cuando llega, para que el llamador vuelva a
     * pedirla. Una misma URL no se baja dos veces a la vez.
     * {@code anchoPx}: ancho mínimo del decode.
     */
    static android.graphics.Bitmap obtener(Context ctx, final String url, final int anchoPx,
                                           final Runnable afterUi) {
        if (!nuestra(url)) return null;
        android.graphics.Bitmap hit = MEM.get(url);
        if (hit != null) return hit;
        // add returns false when the URL is already present.
        if (!BAJANDO.add(url)) return null;   // ya va en camino; que no lo bajen dos veces
        final Context app = ctx.getApplicationContext();
        HILOS.execute(() -> {
            android.graphics.Bitmap bmp = leer(app, url, anchoPx);
            // Removed before the null check, so a failed download can be requested again.
            BAJANDO.remove(url);
            if (bmp == null) return;
            MEM.put(url, bmp);
            // afterUi runs on the main thread. Calling obtener again then finds the bitmap in
            // memory.
            if (afterUi != null) UI.post(afterUi);
        });
        return null;
    }

    /** Lee la portada de la cache en disco o la baja. null = sin red, error o más de 3 MB. */
    private static android.graphics.Bitmap leer(Context app, String url, int anchoPx) {
        try {
            java.io.File cacheDir = new java.io.File(app.getCacheDir(), "portadas");
            cacheDir.mkdirs();
            // 40 hex characters from SHA-1, so any URL maps to a valid file name.
            java.io.File file = new java.io.File(cacheDir, sha1(url) + ".img");
            // An empty file counts as not cached and is downloaded again.
            if (!file.exists() || file.length() == 0) {
                java.net.HttpURLConnection con = (java.net.HttpURLConnection)
                        new java.net.URL(url).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(15000);
                if (con.getResponseCode() != 200) return null;
                // Writing to .tmp and renaming means a partial download never sits under the final
                // name.
                java.io.File tmp = new java.io.File(cacheDir, file.getName() + ".tmp");
                try (java.io.InputStream in = con.getInputStream();
                     java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                    byte[] buf = new byte[16384];
                    int n, total = 0;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        total += n;
                        // 3 MB is 3,145,728 bytes. The check runs after each 16 KB chunk is
                        // written.
                        if (total > 3 * 1024 * 1024) { tmp.delete(); return null; }   // más de 3 MB: no es portada
                    }
                }
                if (!tmp.renameTo(file)) return null;
            }
            // Decodifica submuestreando en potencias de 2, sin bajar del ancho pedido.
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), o);
            int muestra = 1;
            while ((o.outWidth / (muestra * 2)) >= anchoPx) muestra *= 2;
            android.graphics.BitmapFactory.Options used = new android.graphics.BitmapFactory.Options();
            used.inSampleSize = muestra;
            return android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), used);
        } catch (Exception e) {
            return null;
        }
    }

    private static String sha1(String s) throws Exception {
        byte[] h = java.security.MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : h) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
