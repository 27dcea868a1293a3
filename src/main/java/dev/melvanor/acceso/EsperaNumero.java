package dev.melvanor.acceso;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.List;

import org.json.JSONObject;

/**
 * Tu lugar en la fila: una notificación fija que se actualiza sola consultando el estado
 * de mis números, y un aviso aparte ("¡Te llaman!") cuando llaman a uno.
 *
 * Arranca cuando hay al menos un número guardado y se apaga cuando no queda ninguno
 * en espera, o al llegar al tope de tiempo.
 */
public class EsperaNumero extends Service {

    static final String CANAL_FILA = "fila";
    static final String CANAL_LLAMADOS = "llamados";
    static final String CANCELAR = "dev.melvanor.acceso.YA_NO_ESPERO";

    // Ritmo de base. Si la red cae, se espacia: 12s → 20s → 40s (tope 60s).
    private static final long CADA_MS = 12_000;
    // Tope: a las 3 h de arrancar, paramos.
    private static final long TOPE_MS = 3L * 60 * 60 * 1000;
    private static final int ID_FIJA = 7201;

    private HandlerThread hilo;
    private Handler manejador;
    private int fallos = 0;
    private long inicio;

    /**
     * Starts only when there is at least one live number. Any exception from the start is
     * swallowed, so the caller never fails because of it.
     */
    static void arrancarSiHace(Context c) {
        if (Mapa.numerosVivos(c).isEmpty()) return;
        try {
            c.startForegroundService(new Intent(c, EsperaNumero.class));
        } catch (Exception ignored) {
        }
    }

    static void parar(Context c) {
        try { c.stopService(new Intent(c, EsperaNumero.class)); } catch (Exception ignored) {
        }
    }

    /**
     * startForeground runs before anything else, including the cancel action. A start through
     * startForegroundService or getForegroundService must reach the foreground state even if the
     * service is about to stop.
     */
    @Override public int onStartCommand(Intent i, int f, int id) {
        canales(this);
        Notification aviso = fija("Siguiendo tu número…", "Te avisamos cuando te llamen.");
        try {
            // From API 34 a foreground service has to declare its type on start.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(ID_FIJA, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(ID_FIJA, aviso);
        } catch (Exception e) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Acción del botón: me salí de todos → paro y listo.
        if (i != null && CANCELAR.equals(i.getAction())) {
            // Runs off the main thread. terminar only runs after cancelarTodos returns.
            new Thread(() -> {
                Mapa.cancelarTodos(this);
                terminar();
            }).start();
            return START_NOT_STICKY;
        }

        // A repeated start does not open a second loop or reset inicio, so the 3 h cap counts from
        // the first start.
        if (hilo == null) {
            inicio = System.currentTimeMillis();
            hilo = new HandlerThread("espera-numero");
            hilo.start();
            manejador = new Handler(hilo.getLooper());
            manejador.post(this::vuelta);
        }
        return START_NOT_STICKY;
    }

    private void vuelta() {
        if (System.currentTimeMillis() - inicio > TOPE_MS) { terminar(); return; }
        List<String> vivos = Mapa.numerosVivos(this);
        if (vivos.isEmpty()) { terminar(); return; }

        boolean algunoLlamado = false;
        boolean caido = false;
        JSONObject primero = null;

        for (String nid : vivos) {
            JSONObject local = Mapa.miNumero(this, nid);
            if (local == null) continue;
            String token = local.optString("t");
            JSONObject r = Mapa.estadoNumero(token);
            // When a query fails, that number is kept as a fallback so the notification can still
            // show "Sin conexión". A later waiting number replaces it.
            if (r == null) { // sin conexión: se reintenta, sin tocar el estado previo
                caido = true;
                if (primero == null) primero = local;
                continue;
            }
            JSONObject num = r.optJSONObject("numero");
            if (num == null) {
                // Sin número: si el backend responde "no", ya no existe y se olvida;
                // con cualquier otro código se conserva.
                if ("no".equals(r.optString("codigo"))) Mapa.olvidarNumero(this, nid);
                continue;
            }
            // estadoPrev must be read before the copy below overwrites "estado". Otherwise the
            // called alert would never fire.
            String estadoPrev = local.optString("estado");
            String estado = num.optString("estado");
            // Copia los datos frescos al número guardado.
            try {
                // Only these three keys are refreshed. A missing value is stored as null, which
                // org.json treats as removing the key.
                for (String k : new String[]{"estado", "faltan", "puesto"}) local.put(k, num.opt(k));
            } catch (Exception ignored) {}
            Mapa.guardarNumero(this, nid, local);

            if ("llamado".equals(estado)) {
                // Se avisa una sola vez, al pasar a "llamado".
                if (!"llamado".equals(estadoPrev)) Mapa.avisarLlamado(this, nid, local);
                algunoLlamado = true;
            } else if ("esperando".equals(estado)) {
                // The last waiting number in list order is the one shown.
                primero = local;
            } else {
                Mapa.olvidarNumero(this, nid); // cualquier otro estado ya está resuelto: se saca
            }
        }

        // Con alguno llamado y ninguno más en espera, no queda nada que seguir.
        if (algunoLlamado && Mapa.numerosEsperando(this).isEmpty()) { terminar(); return; }
        // Nothing to show but still something waiting: keep polling without touching the
        // notification.
        if (primero == null) {
            if (Mapa.numerosEsperando(this).isEmpty()) { terminar(); return; }
        } else {
            actualizar(primero, caido);
        }
        // Si alguna consulta falló, se espacia (12→20→40→60 s); con todo en orden, vuelve al ritmo de base.
        fallos = caido ? Math.min(fallos + 1, 4) : 0;
        // Consecutive failures 1, 2 and 3+ give 20 s, 40 s and 60 s. fallos is capped at 4 so it
        // never grows. One success goes back to 12 s.
        long esperarMs = fallos == 0 ? CADA_MS : fallos == 1 ? 20_000 : fallos == 2 ? 40_000 : 60_000;
        manejador.postDelayed(this::vuelta, esperarMs);
    }

    private void actualizar(JSONObject n, boolean sinConexion) {
        // A missing "faltan" defaults to -1 and shows the "Sos el próximo" text.
        int faltan = n.optInt("faltan", -1);
        String titulo = "Tu número " + n.optString("etiqueta")
                + (n.optString("local").isEmpty() ? "" : " · " + n.optString("local"));
        String texto = sinConexion
                ? "Sin conexión: seguimos probando."
                : faltan <= 0 ? "Sos el próximo. Te avisamos cuando te llamen."
                : faltan == 1 ? "Hay 1 antes que vos." : "Hay " + faltan + " antes que vos.";
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting can be refused when notification permission is missing. The service keeps
        // running anyway.
        try { nm.notify(ID_FIJA, fija(titulo, texto)); } catch (SecurityException ignored) {
        }
    }

    private Notification fija(String titulo, String texto) {
        Intent abrir = new Intent(this, Principal.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tocarla abre el primer número vivo.
        List<String> vivos = Mapa.numerosVivos(this);
        String nidAbrir = vivos.isEmpty() ? null : vivos.get(0);
        if (nidAbrir != null) abrir.putExtra("abrir", "numero:" + nidAbrir);
        // The two PendingIntents use distinct request codes (7201 and 7202) so they don't replace
        // each other. FLAG_UPDATE_CURRENT refreshes the "abrir" extra on every rebuild.
        PendingIntent pi = PendingIntent.getActivity(this, ID_FIJA, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The button goes back through onStartCommand, which starts the foreground state before
        // handling CANCELAR.
        PendingIntent yaNo = PendingIntent.getForegroundService(this, ID_FIJA + 1,
                new Intent(this, EsperaNumero.class).setAction(CANCELAR),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CANAL_FILA)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .setCategory(Notification.CATEGORY_STATUS)
                .addAction(new Notification.Action.Builder(null, "Ya no espero", yaNo).build());
        // From API 31 this shows the notification right away instead of letting the system defer
        // it.
        if (Build.VERSION.SDK_INT >= 31)
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }

    /** Canal de la notificación fija (sin pitido) + canal "¡Te llaman!" (sonoro, con vibración).
     *  Solo se crean si no existen. */
    static void canales(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        // A channel is created only if it doesn't exist. Changes to name, importance or vibration
        // here therefore reach only devices that don't have the channel yet.
        if (nm.getNotificationChannel(CANAL_FILA) == null) {
            NotificationChannel ch = new NotificationChannel(CANAL_FILA,
                    "Tu lugar en la fila", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Tu número y cuántos hay antes, mientras esperás.");
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CANAL_LLAMADOS) == null) {
            NotificationChannel ch = new NotificationChannel(CANAL_LLAMADOS,
                    "¡Te llaman!", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Cuando llaman tu número en la fila.");
            ch.enableVibration(true);
            // The first value is the delay before vibrating; after that, on and off durations in
            // ms alternate.
            ch.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 600});
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Called from the loop thread or the cancel thread. stopSelf leads to onDestroy, which ends
     * the loop.
     */
    private void terminar() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
        }
        stopSelf();
    }

    @Override public void onDestroy() {
        // quitSafely drops the next delayed vuelta that isn't due yet, so no new round starts
        // after the stop.
        if (hilo != null) hilo.quitSafely();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
