/*
 * Tests the background news run and the notifiers behind it. Stored state is the "mapa" and "club"
 * SharedPreferences files, replies come from the fake Backend, and posted notifications are read
 * through Robolectric's NotificationManager shadow. One test checks that Novedades.programar
 * schedules a single periodic job, and that one job run queries news, reservations, orders, queue
 * numbers, questions and club status in that order. The other tests call each Mapa or Clubes
 * notifier directly and check that a new or changed item raises one notification and that a repeat
 * raises none.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Background news and clubs (job 9). */
@RunWith(RobolectricTestRunner.class)
public class NovedadesTest {
    /**
     * Prefix stripped from recorded routes so the order check compares bare paths.
     */
    private static final String API = "api.lugares.example/v1";
    private static final String NOVEDADES = "GET " + API + "/presente/novedades";
    private Context app;
    private Backend backend;

    @Before public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = Backend.nuevo();
    }

    private void prefs(String archivo, String clave, String valor) {
        // Turns single quotes into double quotes so JSON can be written inline. commit() writes at
        // once, so the code under test reads the value right away.
        app.getSharedPreferences(archivo, 0).edit().putString(clave, valor.replace('\'', '"')).commit();
    }

    private List<Notification> avisos() {
        // Copies the posted notifications before cancelAll clears them, so each call returns only
        // what was posted since the last one.
        List<Notification> out = new ArrayList<>(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications());
        app.getSystemService(NotificationManager.class).cancelAll();
        return out;
    }

    /**
     * "android.title" and "android.text" are the values of Notification.EXTRA_TITLE and
     * EXTRA_TEXT.
     */
    private static String titulo(Notification n) { return n.extras.getString("android.title"); }

    private static String texto(Notification n) { return n.extras.getString("android.text"); }

    /**
     * Reads the "abrir" extra of the intent inside the notification's content PendingIntent, which
     * is what a tap on it opens.
     */
    private static String abre(Notification n) { return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("abrir"); }

    /**
     * Today as yyyy-MM-dd, the format the stored reservations use. Locale.ROOT keeps the digits
     * ASCII.
     */
    private static String hoy() { return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()); }

    @Test public void programaUnaVezYCadaCorridaRevisaTodoEnOrden() throws Exception {
        Novedades.programar(app);
        JobScheduler js = app.getSystemService(JobScheduler.class);
        JobInfo primero = js.getPendingJob(Novedades.ID);
        Novedades.programar(app);
        // The same JobInfo object is still pending, so the second call did not schedule the job
        // again.
        assertSame(primero, js.getPendingJob(Novedades.ID));
        assertTrue(primero.isPeriodic());

        // Seeds one item for each check so that every step has something to ask the server. The
        // questions step also needs cuenta_id and consultas_usa, set below.
        prefs("mapa", "guardados", "[{'marca':'cafe'}]");
        prefs("mapa", "pedidos_neg", "[{'token':'R1','estado':'pendiente','fecha':'" + hoy() + "'}]");
        prefs("mapa", "pedidos_hechos", "[{'token':'P1','estado':'en_cocina','ts':" + System.currentTimeMillis() + "}]");
        NumerosTest.guardar(app, "a", "T1", "esperando");
        app.getSharedPreferences("mapa", 0).edit().putString("cuenta_id", "C1").putBoolean("consultas_usa", true).commit();
        prefs("club", "lista", "[{'cred':'K1','marca':'gym','club':'Club Gym'}]");
        Novedades job = Robolectric.setupService(Novedades.class);
        // Returning true means the job keeps working after onStartJob returns. The test then waits
        // for the shadow to record jobFinished before reading the routes.
        assertTrue(job.onStartJob(null));
        Backend.esperar(() -> shadowOf(job).getIsJobFinished());
        List<String> rutas = new ArrayList<>();
        for (Backend.Pedido p : backend.pedidos) rutas.add(p.ruta.replace(API, ""));
        assertEquals(List.of("/presente/novedades", "/presente/negocio/reserva", "/presente/negocio/pedido",
                "/presente/numero", "/presente/consultas", "/club/app/estado"), rutas);
    }

    @Test public void promosYMuroAvisanLoNuevoDesdeLaSegundaPasada() throws Exception {
        prefs("mapa", "guardados", "[{'marca':'cafe'}]");
        // Three replies, one for each avisarPromos pass below.
        backend.ok(NOVEDADES, "{'promos':[{'marca':'cafe','id':'p1','negocio':'Café','titulo':'2x1'}]}")
                .ok(NOVEDADES, "{'promos':[{'marca':'cafe','id':'p1'},{'marca':'cafe','id':'p2','negocio':'Café',"
                        + "'titulo':'Torta','abrir':'promo:p2'},{'marca':'cafe','id':'m_1','negocio':'Café','titulo':'Hola'}]}")
                .ok(NOVEDADES, "{'promos':[{'marca':'cafe','id':'m_2'},{'marca':'cafe','id':'p3','negocio':'Café','titulo':'Café'}]}");
        Mapa.avisarPromos(app);
        // The first pass only records p1 as seen and posts nothing.
        assertTrue(avisos().isEmpty());
        Mapa.avisarPromos(app);
        List<String> vistos = new ArrayList<>();
        // Titles read "negocio: titulo". m_1 has no "abrir", so it opens "g:" plus its marca. p2
        // opens its own "abrir" value.
        for (Notification x : avisos()) vistos.add(titulo(x) + " > " + abre(x));
        // Sorted because the order in which the two are posted is not checked.
        assertEquals(List.of("Café: Hola > g:cafe", "Café: Torta > promo:p2"), vistos.stream().sorted().toList());
        // The saved place's marca is sent as the marcas query.
        assertTrue(backend.a(NOVEDADES).get(0).query.contains("marcas=cafe"));
        // The wall keeps its own seen set: without it, its first pass is silent again.
        app.getSharedPreferences("mapa", 0).edit().remove("muro_vistas").commit();
        // m_2 raises nothing because the wall's seen set was just cleared. p3 is new to the promo
        // set, so exactly one notification is posted.
        Mapa.avisarPromos(app);
        List<Notification> n = avisos();
        assertEquals(1, n.size());
        assertEquals("Café: Café", titulo(n.get(0)));

        // Saving a place marks its current promos as seen.
        Mapa.alternarGuardado(app, new JSONObject("{\"marca\":\"pan\",\"promos\":[{\"id\":\"x\"}]}"));
        // The reply repeats x, which alternarGuardado already marked as seen.
        backend.ok(NOVEDADES, "{'promos':[{'marca':'pan','id':'x','titulo':'Ya estaba'}]}");
        Mapa.avisarPromos(app);
        assertTrue(avisos().isEmpty());
    }

    @Test public void reservasYPedidosAvisanSuCambio() throws Exception {
        String fecha = hoy();
        // R0 has an old date, so it is not queried: one request in all, for R1.
        prefs("mapa", "pedidos_neg", "[{'token':'R1','marca':'bar','estado':'pendiente','fecha':'" + fecha + "'},"
                + "{'token':'R0','marca':'bar','estado':'pendiente','fecha':'2001-01-01'}]");
        backend.ok("GET " + API + "/presente/negocio/reserva", "{'reserva':{'token':'R1','marca':'bar','negocio':'Bar',"
                + "'estado':'confirmada','fecha':'" + fecha + "','hora':'21:00'}}");
        assertTrue(Mapa.avisarReservasNeg(app));
        Notification n = avisos().get(0);
        assertEquals("✓ Bar confirmó tu reserva", titulo(n));
        // The text joins fechaLinda's form of the date and the hour with " · " and a trailing "
        // h".
        assertEquals(Mapa.fechaLinda(fecha) + " · 21:00 h", texto(n));
        assertEquals("confirmada", Mapa.miPedidoNeg(app, "bar").getString("estado"));
        assertEquals(1, backend.pedidos.size());
        // A second pass reports nothing new.
        assertFalse(Mapa.avisarReservasNeg(app));

        long ahora = System.currentTimeMillis();
        prefs("mapa", "pedidos_hechos", "[{'token':'P1','marca':'pizza','negocio':'Pizzería','estado':'en_cocina','ts':" + ahora + "},"
                + "{'token':'P2','marca':'sushi','negocio':'Sushi','estado':'en_cocina','ts':" + ahora + "}]");
        String pedido = "GET " + API + "/presente/negocio/pedido";
        // Replies are consumed in list order: the first for P1 (pizza), the second for P2 (sushi).
        backend.ok(pedido, "{'pedido':{'etapa':'en_camino','estado':'enviado','envio':{'cadete':'Leo','pin':'4321'}}}")
                .ok(pedido, "{'pedido':{'etapa':'listo','estado':'listo','numero':17}}");
        assertTrue(Mapa.avisarPedidos(app));
        List<String> textos = new ArrayList<>();
        for (Notification x : avisos()) textos.add(titulo(x) + " / " + texto(x));
        assertTrue(textos.contains("🛵 Tu pedido está en camino / Lo lleva Leo desde Pizzería. Cuando llegue, dale el código 4321."));
        assertTrue(textos.contains("¡Tu pedido 17 está listo! / Retiralo en el mostrador de Sushi."));
        // The new stage is written back to the stored order.
        assertEquals("en_camino", Mapa.etapaDe(Mapa.miPedidoVivo(app, "pizza")));
    }

    @Test public void consultasUnAvisoPorHiloSinRepetir() throws Exception {
        String consultas = "GET " + API + "/presente/consultas";
        backend.ok(consultas, "{'ok':true,'consultas':[{'id':'Q1','hilos':["
                + "{'local':'L1','sin_leer':2,'precio':1500,'lugar':{'nombre':'Ferretería'},'ultimo':{'ts':5,'texto':'Hay stock'}},"
                + "{'local':'L2','sin_leer':0,'ultimo':{'ts':5,'texto':'Leído'}}]}]}");
        // With no cuenta_id this returns false.
        assertFalse(Mapa.avisarConsultas(app));
        app.getSharedPreferences("mapa", 0).edit().putString("cuenta_id", "C1").commit();
        // A cuenta_id alone is still not enough: no request is sent until usaConsultas marks the
        // feature as used.
        assertFalse(Mapa.avisarConsultas(app));
        assertTrue(backend.pedidos.isEmpty());
        Mapa.usaConsultas(app);
        assertTrue(Mapa.avisarConsultas(app));
        Notification n = avisos().get(0);
        // Only the L1 thread has unread messages (sin_leer 2), so L2 posts nothing.
        assertEquals("Ferretería te respondió", titulo(n));
        // Worked: price 1500 renders as "$ 1.500", with a dot as the thousands separator, followed
        // by the last message.
        assertEquals("$ 1.500 · Hay stock", texto(n));
        assertEquals("consulta:Q1|L1", abre(n));
        // A second call does not notify the same thread again.
        assertFalse(Mapa.avisarConsultas(app));
    }

    @Test public void clubesSeRefrescanYAvisanSusNovedades() throws Exception {
        // K1 already holds n1. Replies go in list order: K1 gets news, K2 a 404 with codigo
        // "cred", and K3 a null body.
        prefs("club", "lista", "[{'cred':'K1','marca':'gym','club':'Gym','novedades':[{'id':'n1','titulo':'Viejo'}]},"
                + "{'cred':'K2','marca':'pile','club':'Pileta'},{'cred':'K3','marca':'golf','club':'Golf'}]");
        String estado = "GET " + API + "/club/app/estado";
        backend.ok(estado, "{'ok':true,'marca':'gym','club':'Gym','novedades':[{'id':'n1'},{'id':'n2','titulo':'Clase nueva','texto':'Lunes'}]}")
                .responder(estado, 404, "{'codigo':'cred'}").responder(estado, 200, null);
        Clubes.avisarNovedades(app);
        // Before the refresh only n1 is stored, and it raises nothing.
        assertTrue(avisos().isEmpty());
        Clubes.refrescar(app);
        // The 404 removed "pile". The null reply left "golf" as it was, and "gym" keeps its
        // credential.
        assertNull(Clubes.porMarca(app, "pile"));
        assertEquals("Golf", Clubes.porMarca(app, "golf").club);
        assertEquals("K1", Clubes.porMarca(app, "gym").cred);
        Clubes.avisarNovedades(app);
        List<Notification> n = avisos();
        assertEquals(1, n.size());
        // After the refresh only n2 is new, so one notification is posted, titled with the club
        // and the news title.
        assertEquals("Gym: Clase nueva", titulo(n.get(0)));
        Clubes.avisarNovedades(app);
        assertTrue(avisos().isEmpty());
    }
}
