package dev.melvanor.acceso;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Un recordatorio por turno confirmado de las agendas, dos horas antes de que empiece. */
public class Recordatorios {

    private static final String CANAL = "recordatorios";
    private static final long ANTES_MS = 2 * 60 * 60 * 1000L;

    /** Reemplaza las alarmas anteriores por una por turno confirmado que todavía no empezó;
     *  si ya faltan menos de dos horas, suena enseguida. */
    static void programar(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences sp = c.getSharedPreferences("recordatorios", Context.MODE_PRIVATE);
        for (String codigo : sp.getStringSet("codigos", new HashSet<>()))
            am.cancel(alarma(c, Integer.parseInt(codigo), new Intent(c, Receptor.class)));
        Set<String> codigos = new HashSet<>();
        long ahora = System.currentTimeMillis();
        for (Agendas.Agenda a : Agendas.todas(c)) {
            for (int i = 0; i < a.turnos.length(); i++) {
                JSONObject t = a.turnos.optJSONObject(i);
                if (t == null || !"confirmada".equals(t.optString("estado")) || t.optLong("inicio_ts") <= ahora) continue;
                int codigo = (a.marca + "|" + t.optString("id")).hashCode();
                Intent aviso = new Intent(c, Receptor.class)
                        .putExtra("nombre", a.nombre).putExtra("hora", t.optString("hora"))
                        .putExtra("palabra", a.turnoPalabra).putExtra("codigo", codigo);
                am.set(AlarmManager.RTC_WAKEUP, Math.max(ahora, t.optLong("inicio_ts") - ANTES_MS), alarma(c, codigo, aviso));
                codigos.add(String.valueOf(codigo));
            }
        }
        sp.edit().putStringSet("codigos", codigos).apply();
    }

    private static PendingIntent alarma(Context c, int codigo, Intent i) {
        return PendingIntent.getBroadcast(c, codigo, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Cuando suena la alarma: la notificación del turno. */
    public static class Receptor extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CANAL) == null)
                nm.createNotificationChannel(new NotificationChannel(CANAL,
                        "Recordatorios de turnos", NotificationManager.IMPORTANCE_HIGH));
            PendingIntent pi = PendingIntent.getActivity(c, 0,
                    new Intent(c, Principal.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = new Notification.Builder(c, CANAL)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle("Tu " + i.getStringExtra("palabra") + " en " + i.getStringExtra("nombre")
                            + " es a las " + i.getStringExtra("hora"))
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            try { nm.notify(i.getIntExtra("codigo", 0), b.build()); }
            catch (SecurityException ignorada) {}
        }
    }
}
