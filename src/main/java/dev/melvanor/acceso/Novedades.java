package dev.melvanor.acceso;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Revisa las novedades en segundo plano: avisa promos, reservas, pedidos, números y consultas,
 * y refresca los clubes y avisa sus novedades. Corre periódicamente, solo con red.
 */
public class Novedades extends JobService {
    static final int ID = 7101;

    /** Deja programada la revisión periódica; si ya está programada no hace nada. */
    static void programar(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Scheduling again would replace the pending job and restart its period.
        if (js.getPendingJob(ID) != null) return; // ya programada: no la re-encolo
        js.schedule(new JobInfo.Builder(ID, new ComponentName(c, Novedades.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L) // cada 15 min
                .setPersisted(true)           // sobrevive reinicios
                .build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            // The steps run in order, and an exception skips the rest until the next run.
            try {
                Mapa.avisarPromos(this);
                Mapa.avisarReservasNeg(this);
                Mapa.avisarPedidos(this);
                Mapa.avisarNumeros(this);
                Mapa.avisarConsultas(this);
                Clubes.refrescar(this);
                Clubes.avisarNovedades(this);
            } catch (Exception ignorar) {} // los errores se ignoran; queda la próxima corrida
            // false: no retry is requested. The periodic schedule goes on.
            jobFinished(params, false);
        }).start();
        // Returning true means the job is still running until jobFinished is called.
        return true; // el trabajo sigue en un hilo
    }

    /**
     * true asks the system to reschedule the job.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; } // que se reintente
}
