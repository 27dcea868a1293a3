package dev.melvanor.acceso;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * El veredicto de la puerta, como notificación y en pantalla.
 */
public class Aviso {

	/**
	 * Once a channel exists its sound and importance belong to the user, so new channel settings
	 * only apply under a different id.
	 */
	private static final String CANAL     = "puerta2";
	private static final int    ID        = 1;

	/**
	 * Muestra si se pasó o no como notificación y abre {@link Resultado} con
	 * el motivo. Si algo falla, sólo queda en el log.
	 */
	public static void mostrar(Context c, boolean abrio, String motivo) {
		try {
			crearCanal(c);
			Intent i = new Intent(c, Resultado.class)
				.putExtra(Resultado.EXTRA_ABRIO, abrio)
				.putExtra(Resultado.EXTRA_MOTIVO, motivo)
				// Tarea nueva, limpia encima y sin quedar en el historial.
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_HISTORY);

			// Same request code and target, so the existing PendingIntent is reused.
			// UPDATE_CURRENT swaps in the latest extras, so tapping an older notification shows
			// the latest verdict.
			PendingIntent pi = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder n = new Notification.Builder(c, CANAL)
				.setSmallIcon(android.R.drawable.ic_lock_idle_lock)
				.setContentTitle(abrio ? "PASÁ" : "NO PASÁS")
				.setContentText(Toques.enCastellano(motivo, abrio))
				.setAutoCancel(true)
				.setContentIntent(pi);

			n.setPriority(Notification.PRIORITY_MAX);

			// Categoría ALARMA: el sistema entiende qué clase de cosa nos llegó.
			n.setCategory(Notification.CATEGORY_ALARM);
			n.setColor(abrio ? 0xFF0E6B3D : 0xFF93291B);

			NotificationManager m = c.getSystemService(NotificationManager.class);
			// ID constante: cada veredicto reemplaza al anterior.
			if (m != null) m.notify(ID, n.build());

			// NEW_TASK is required because c need not be an Activity.
			c.startActivity(i);
		} catch (Exception e) {
			Log.i("pb-credencial", "no pude mostrar el veredicto", e);
		}
	}

	private static void crearCanal(Context c) {
		NotificationManager m = c.getSystemService(NotificationManager.class);
		if (m == null) return;
		if (m.getNotificationChannel(CANAL) != null) return; // el usuario manda una vez que existe

		NotificationChannel ch = new NotificationChannel(CANAL, "Puerta", NotificationManager.IMPORTANCE_HIGH);
		ch.setDescription("El resultado de apoyar el teléfono en el lector");
		// Visible con el celular bloqueado.
		ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		// Vibra, pero sin sonido.
		ch.enableVibration(true);
		// A null sound makes the channel silent while still vibrating.
		ch.setSound(null, null);
		m.createNotificationChannel(ch);
	}

}
