package dev.melvanor.acceso;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

/**
 * Caja negra mínima del cliente: guarda los cierres por excepciones no capturadas como
 * JSON en una carpeta local y los manda al backend la próxima vez que se instala.
 * Cada paso va aislado en su try/catch y el handler anterior se respeta.
 */
final class Fallos {

    /**
     * When full, new crashes are dropped and the stored ones wait until they are sent.
     */
    private static final int MAX_ARCHIVOS = 20;     // con tantos guardados, se descartan los nuevos, no los viejos
    private static final int MAX_TRAZA = 8000;
    private static volatile boolean puesto = false;

    private Fallos() {}

    static void instalar(Context ctx) {
        // Once per process. A second call would wrap this handler inside itself.
        if (puesto) return;
        puesto = true;
        final Context app = ctx.getApplicationContext();
        // The previous handler is captured before replacing it, so the usual crash path still runs
        // afterwards.
        final Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((hilo, e) -> {
            // Antes que nada al archivo, por si el handler de abajo mata el proceso.
            try { guardar(app, hilo, e); } catch (Throwable ignorado) {}
            if (anterior != null) {
                anterior.uncaughtException(hilo, e);
            } else {
                // With no previous handler, the process is ended here with exit code 10.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
        // Lo ya guardado de cierres anteriores se intenta mandar en segundo plano.
        new Thread(() -> enviarPendientes(app), "fallos").start();
    }

    private static File carpeta(Context ctx) {
        File d = new File(ctx.getFilesDir(), "fallos");
        d.mkdirs();
        return d;
    }

    private static void guardar(Context ctx, Thread hilo, Throwable e) throws Exception {
        File[] quedan = carpeta(ctx).listFiles();
        if (quedan != null && quedan.length >= MAX_ARCHIVOS) return;
        java.io.StringWriter sw = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(sw));
        String traza = sw.toString();
        // Traces are cut to 8000 characters to keep each file small.
        if (traza.length() > MAX_TRAZA) traza = traza.substring(0, MAX_TRAZA);
        JSONObject o = new JSONObject()
                .put("ts", System.currentTimeMillis())
                .put("version", BuildConfig.VERSION_NAME)
                .put("vc", BuildConfig.VERSION_CODE)
                .put("canal", BuildConfig.FLAVOR)
                .put("sdk", android.os.Build.VERSION.SDK_INT)
                .put("modelo", (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim())
                .put("hilo", hilo != null ? hilo.getName() : "")
                .put("traza", traza);
        File archivo = new File(carpeta(ctx), "f-" + System.currentTimeMillis() + ".json");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(archivo)) {
            out.write(o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    private static void enviarPendientes(Context ctx) {
        // listFiles returns null when the folder can't be read. In that case nothing is sent.
        File[] quedan = carpeta(ctx).listFiles();
        if (quedan == null) return;
        for (File f : quedan) {
            try {
                byte[] cuerpo = java.nio.file.Files.readAllBytes(f.toPath());
                java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                        new java.net.URL("https://api.fila.example/v1/presente/fallo").openConnection();
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                c.setDoOutput(true);
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                try (java.io.OutputStream os = c.getOutputStream()) { os.write(cuerpo); }
                int code = c.getResponseCode();
                c.disconnect();
                // 2xx and 4xx delete the file. 5xx and 429 keep it for the next install.
                if (code < 500 && code != 429) f.delete();   // aceptado o rechazo definitivo: afuera. Caído/tope: queda para luego
            } catch (Exception ignorado) {
                // The first network error stops the whole loop. The remaining files wait for the
                // next install.
                return;                                      // sin red ahora: no machacar por cada archivo
            }
        }
    }
}
