/*
 * Checks the request that each Mapa call builds against the places API, and the local state Mapa
 * keeps in the mapa preferences. The fake Backend's account route hands out id C1, s S1 and backup
 * R-1, and calls that need an account carry these values. query and cuerpo read the query string
 * or JSON body of the latest request to a route, so each assertion sees the call just made. Stored
 * reservations, tickets and orders are filtered by age, date or state, so fecha writes day strings
 * for them.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The places backend calls (job 12), one test a purpose. */
@RunWith(RobolectricTestRunner.class)
public class MapaTest {
    private static final String API = "api.lugares.example/v1/presente";
    private Context app;
    private Backend backend;
    private SharedPreferences prefs;

    @Before public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("mapa", 0);
        Mapa.codigoPrueba(app);
        // The account route is requested only on first use, as laCuenta checks with its single
        // POST; later calls reuse C1 and S1.
        backend = Backend.nuevo().ok("POST " + API + "/cuenta", "{'ok':true,'id':'C1','s':'S1','respaldo':'R-1'}");
    }

    /**
     * Query string of the most recent request to the route; with no request, get fails with an
     * index error.
     */
    private String query(String ruta) { List<Backend.Pedido> p = backend.a(ruta); return p.get(p.size() - 1).query; }

    private JSONObject cuerpo(String ruta) throws Exception { List<Backend.Pedido> p = backend.a(ruta); return p.get(p.size() - 1).json(); }

    /**
     * yyyy-MM-dd in the default time zone with a root locale, the day format the tests put in
     * stored entries.
     */
    private static String fecha(long ms) { return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(ms)); }

    @Test public void cercaYLaTarjetaDelLugarConElModoPrueba() throws Exception {
        // Null coordinates leave lat and lon out, so the query is empty.
        Mapa.cerca(null, null);
        assertEquals("", query("GET " + API + "/cerca"));
        Mapa.cerca(-34.5, -58.25);
        assertEquals("lat=-34.5&lon=-58.25", query("GET " + API + "/cerca"));
        // The code is trimmed and upper-cased, then added as prueba to the following queries and
        // to the ticket purchase body.
        Mapa.guardarCodigoPrueba(app, " demo7 ");
        assertEquals("DEMO7", Mapa.codigoPrueba(app));
        Mapa.cerca(null, null);
        assertEquals("prueba=DEMO7", query("GET " + API + "/cerca"));
        Mapa.lugar(app, "cafe", "K1");
        assertEquals("marca=cafe&id=C1&s=S1&cred=K1&prueba=DEMO7", query("GET " + API + "/lugar"));
        Mapa.reservaOpciones("estac");
        Mapa.buscarProductos("yerba mate", -34.5, -58.25);
        assertEquals("q=yerba%20mate&lat=-34.5&lon=-58.25&prueba=DEMO7", query("GET " + API + "/productos"));
        Mapa.comprarEntradas("cine", "F1", null, 2, "Ana", "11");
        assertEquals("DEMO7", cuerpo("POST " + API + "/entradas/comprar").getString("prueba"));
        // Saving null removes the code, and the query goes back to having no prueba.
        Mapa.guardarCodigoPrueba(app, null);
        Mapa.cerca(null, null);
        assertEquals("", query("GET " + API + "/cerca"));
    }

    @Test public void opinionesYModeracion() throws Exception {
        Mapa.opinar(app, "K1", 5, "Muy bien");
        assertEquals(5, cuerpo("POST " + API + "/opinar").getInt("estrellas"));
        assertEquals("C1", cuerpo("POST " + API + "/opinar").getString("id"));
        // MOTIVOS[1][0] is sent as spam, and a null note goes out as an empty string.
        Mapa.denunciarOpinion(app, "cafe", "O1", Mapa.MOTIVOS[1][0], null);
        assertEquals("spam", cuerpo("POST " + API + "/opinion/denunciar").getString("motivo"));
        assertEquals("", cuerpo("POST " + API + "/opinion/denunciar").getString("nota"));
        backend.ok("POST " + API + "/opinion/bloquear", "{'ok':true,'bloqueados':3}")
                .ok("POST " + API + "/opinion/desbloquear-todos", "{'ok':true}");
        // bloqueados holds the count from the block answer, 3, and becomes 0 after unblocking
        // everyone.
        Mapa.bloquearAutor(app, "A9");
        assertEquals(3, Mapa.bloqueados(app));
        Mapa.desbloquearTodos(app);
        assertEquals(0, Mapa.bloqueados(app));
    }

    @Test public void solicitarRecuerdaNombreYTelefono() throws Exception {
        // Besides sending the note, the request stores the name and phone, which miNombre and
        // miTel read back.
        Mapa.solicitar(app, "cafe", "Ana", "115555", "mesa afuera");
        assertEquals("mesa afuera", cuerpo("POST " + API + "/solicitar").getString("nota"));
        assertEquals("Ana", Mapa.miNombre(app));
        assertEquals("115555", Mapa.miTel(app));
    }

    @Test public void estacionamientoYSusReservas() throws Exception {
        // Arguments map to body fields: 15 becomes llega_min and AB123CD becomes patente.
        Mapa.reservarEstac("estac", "AB123CD", "auto", 15, 60, "Ana", "11");
        JSONObject b = cuerpo("POST api.lugares.example/v1/estac/reservar");
        assertEquals(15, b.getInt("llega_min"));
        assertEquals("AB123CD", b.getString("patente"));
        Mapa.ticketEstac("T1");
        Mapa.reservaEstado("T1");
        Mapa.cancelarReservaEstac("T1");
        assertEquals("t=T1", query("GET api.lugares.example/v1/estac/ticket"));
        assertEquals("t=T1", query("GET api.lugares.example/v1/estac/reserva"));
        assertEquals("T1", cuerpo("POST api.lugares.example/v1/estac/reserva/cancelar").getString("t"));

        long ahora = System.currentTimeMillis();
        // T2 replaces T1 for the same brand, and the entry 25 hours old is dropped, which leaves
        // one.
        Mapa.guardarReserva(app, new JSONObject().put("marca", "estac").put("token", "T1").put("ts", ahora));
        Mapa.guardarReserva(app, new JSONObject().put("marca", "estac").put("token", "T2").put("ts", ahora));
        Mapa.guardarReserva(app, new JSONObject().put("marca", "viejo").put("token", "T0").put("ts", ahora - 25 * 3600_000L));
        assertEquals(1, Mapa.misReservas(app).length());
        assertEquals("T2", Mapa.miReserva(app, "estac").getString("token"));
        Mapa.olvidarReserva(app, "estac");
        assertNull(Mapa.miReserva(app, "estac"));
        Mapa.recordarPatente(app, "AB123CD");
        assertEquals("AB123CD", Mapa.miPatente(app));
    }

    @Test public void lugaresGuardadosYSuSincronizacion() throws Exception {
        JSONObject cafe = new JSONObject().put("marca", "cafe").put("nombre", "Café").put("lat", -34.6).put("lon", -58.4);
        // alternarGuardado returns true when the place becomes saved, and false when a second
        // toggle removes it.
        assertTrue(Mapa.alternarGuardado(app, cafe));
        assertTrue(Mapa.esGuardado(app, "cafe"));
        // Queued answers: the upload, then a download with pan and backup R-2, then a 401 for the
        // next download.
        backend.ok("POST " + API + "/guardados", "{'ok':true}")
                .ok("GET " + API + "/guardados", "{'ok':true,'guardados':[{'marca':'pan'}],'respaldo':'R-2'}")
                .responder("GET " + API + "/guardados", 401, "{}");
        // The first sync uploads the local list with cafe and returns false; the second brings in
        // pan and R-2 and returns true.
        assertFalse(Mapa.sincronizar(app));
        assertEquals("cafe", cuerpo("POST " + API + "/guardados").getJSONArray("guardados").getJSONObject(0).getString("marca"));
        assertTrue(Mapa.sincronizar(app));
        assertTrue(Mapa.esGuardado(app, "pan"));
        assertEquals("R-2", Mapa.respaldo(app));
        // A 401 makes sync forget the account id and mark the saved list as dirty.
        assertFalse(Mapa.sincronizar(app));
        assertEquals("", prefs.getString("cuenta_id", ""));
        assertTrue(prefs.getBoolean("guardados_sucio", false));
        assertFalse(Mapa.alternarGuardado(app, new JSONObject().put("marca", "pan")));
        assertFalse(Mapa.esGuardado(app, "pan"));
    }

    @Test public void laCuenta() throws Exception {
        backend.ok("GET " + API + "/yo", "{'ok':true,'nivel':2}")
                .ok("POST " + API + "/registro/codigo", "{'ok':false,'error':'Número inválido'}")
                .ok("POST " + API + "/registro/verificar", "{'ok':true,'volvio':true,'id':'C9','s':'S9','respaldo':'R-9','guardados':[{'marca':'x'}]}")
                .ok("POST " + API + "/insignia", "{'ok':true,'insignia':true}")
                .responder("POST " + API + "/cuenta/borrar", 401, "{}")
                .ok("POST " + API + "/recuperar", "{'ok':true,'id':'C5','s':'S5','respaldo':'R-5'}");
        // The first refresh returns true and the second false, yet cuentaEstado still holds nivel
        // 2, and only one account was ever created.
        assertTrue(Mapa.refrescarCuenta(app));
        assertFalse(Mapa.refrescarCuenta(app));
        assertEquals(2, Mapa.cuentaEstado(app).getInt("nivel"));
        assertEquals(1, backend.a("POST " + API + "/cuenta").size());
        // pedirCodigo returns the server's error text. verificarCodigo returns null on success,
        // adopts account C9, sets llavero_restaurar when the answer has volvio true, and counts
        // the one saved place it returned.
        assertEquals("Número inválido", Mapa.pedirCodigo(app, "sms", "11"));
        assertNull(Mapa.verificarCodigo(app, "sms", "1234"));
        assertEquals("C9", prefs.getString("cuenta_id", ""));
        assertTrue(prefs.getBoolean("llavero_restaurar", false));
        assertEquals(1, Mapa.cuentaEstado(app).getInt("guardados"));
        // enviarInsignia returns null on success; its body also carries selfie_ok true, and the
        // account state then shows the badge.
        assertNull(Mapa.enviarInsignia(app, new JSONObject().put("numero", "30111222")));
        assertTrue(cuerpo("POST " + API + "/insignia").getBoolean("selfie_ok"));
        assertTrue(Mapa.cuentaEstado(app).getBoolean("insignia"));
        // Even after a 401, borrarCuenta returns null and clears the account and the saved places
        // locally. recuperar with backup R-5 then adopts account C5.
        assertNull(Mapa.borrarCuenta(app));
        assertEquals("", prefs.getString("cuenta_id", ""));
        assertEquals(0, Mapa.guardados(app).length());
        assertNull(Mapa.recuperar(app, "R-5"));
        assertEquals("C5", prefs.getString("cuenta_id", ""));
    }

    @Test public void llaveroSubeYRestauraLoQueFalta() throws Exception {
        AgendasTest.guardar(app, "{'cred':'K1','marca':'pelu','nombre':'Pelu'}");
        Clubes.poner(app, new Clubes.Club(new JSONObject().put("cred", "Q1").put("marca", "gym").put("club", "Gym")));
        Mapa.anotarPedido(app, "P1", "pizza", "Pizzería");
        Mapa.guardarPedidoNeg(app, new JSONObject().put("token", "N1").put("marca", "bar").put("fecha", fecha(System.currentTimeMillis())));
        Mapa.guardarReserva(app, new JSONObject().put("marca", "estac").put("token", "E1").put("ts", System.currentTimeMillis()));
        Mapa.guardarEntrada(app, "T1", new JSONObject().put("estado", "pagada").put("lugar", new JSONObject().put("marca", "cine")));
        // One key for each stored agenda, club, order, business booking, parking reservation and
        // ticket, in that order.
        JSONArray llaves = Mapa.llavesLocales(app);
        StringBuilder tipos = new StringBuilder();
        for (int i = 0; i < llaves.length(); i++) tipos.append(llaves.getJSONObject(i).getString("tipo")).append(' ');
        assertEquals("agenda club pedido reserva_neg reserva_estac entrada ", tipos.toString());

        // With llavero_restaurar set, the sync uploads all 6 local keys and restores the server
        // keys that are missing. Club Q2 is restored through the club state route and ticket T2
        // through entradas. Agenda K1 already exists, so no agenda state is fetched, and the flag
        // is cleared afterwards.
        prefs.edit().putBoolean("llavero_restaurar", true).apply();
        backend.ok("POST " + API + "/llavero", "{'ok':true,'llaves':[{'tipo':'agenda','llave':'K1','marca':'pelu'},"
                + "{'tipo':'club','llave':'Q2','marca':'golf'},{'tipo':'entrada','llave':'T2'}]}")
                .ok("GET api.lugares.example/v1/club/app/estado", "{'ok':true,'marca':'golf','club':'Golf'}")
                .ok("GET " + API + "/entradas", "{'entrada':{'estado':'pagada','lugar':{'marca':'teatro'}}}");
        assertTrue(Mapa.sincronizarLlavero(app));
        assertEquals(6, cuerpo("POST " + API + "/llavero").getJSONArray("llaves").length());
        assertEquals("Q2", Clubes.porMarca(app, "golf").cred);
        assertEquals(2, Mapa.misEntradas(app).length());
        assertFalse(prefs.getBoolean("llavero_restaurar", true));
        assertTrue(backend.a("GET api.lugares.example/v1/agenda/app/estado").isEmpty());
    }

    @Test public void consultas() throws Exception {
        Mapa.escribirleA(app, "ferre", "¿Tienen tornillos?", "Ana", new double[]{-34.5, -58.25});
        // Coordinates passed as a two-element array end up as lat and lon in the body.
        assertEquals(-34.5, cuerpo("POST " + API + "/consultas").getDouble("lat"), 0);
        Mapa.publicarConsulta(app, "¿Quién arregla bicis?", "Ana", -34.5, -58.25);
        assertEquals("C1", cuerpo("POST " + API + "/consultas").getString("id"));
        Mapa.misConsultas(app);
        Mapa.consulta(app, "Q1");
        // The query carries the account id, s, and the consultation id as c.
        assertEquals("id=C1&s=S1&c=Q1", query("GET " + API + "/consulta"));
        Mapa.mensajeConsulta(app, "Q1", "L1", "Gracias");
        assertEquals("L1", cuerpo("POST " + API + "/consulta/mensaje").getString("local"));
        // A fresh backend answers the read mark with status 200 and no body.
        Backend.nuevo().responder("POST " + API + "/consulta/leido", 200, null);
        Mapa.leidoConsulta(app, "Q1", "L1");
    }

    @Test public void entradas() throws Exception {
        Mapa.cartelera("cine");
        Mapa.funcion("cine", "F1");
        assertEquals("marca=cine&id=F1", query("GET " + API + "/funcion"));
        // With a seat list, cantidad is left out; with an empty list, the count 3 is sent as
        // cantidad.
        Mapa.comprarEntradas("cine", "F1", new JSONArray().put("A1"), 0, "Ana", "11");
        assertFalse(cuerpo("POST " + API + "/entradas/comprar").has("cantidad"));
        Mapa.comprarEntradas("cine", "F1", new JSONArray(), 3, "Ana", "11");
        assertEquals(3, cuerpo("POST " + API + "/entradas/comprar").getInt("cantidad"));
        Mapa.entrada("T1");
        Mapa.cancelarEntrada("T1");
        assertEquals("T1", cuerpo("POST " + API + "/entradas/cancelar").getString("t"));

        long ahora = System.currentTimeMillis();
        JSONObject lugar = new JSONObject().put("marca", "cine");
        // VIEJA was added 121 days ago, AYER is dated yesterday, and CANCELADA is cancelled. Three
        // of the four tickets are listed, and the current ticket for cine is HOY, which is dated
        // today and not cancelled.
        Mapa.guardarEntrada(app, "VIEJA", new JSONObject().put("estado", "pagada").put("alta", ahora - 121 * 86400_000L));
        Mapa.guardarEntrada(app, "AYER", new JSONObject().put("estado", "pagada").put("lugar", lugar)
                .put("funcion", new JSONObject().put("fecha", fecha(ahora - 86400_000L))));
        Mapa.guardarEntrada(app, "HOY", new JSONObject().put("estado", "esperando_pago").put("lugar", lugar)
                .put("funcion", new JSONObject().put("fecha", fecha(ahora))));
        Mapa.guardarEntrada(app, "CANCELADA", new JSONObject().put("estado", "cancelada").put("lugar", lugar)
                .put("funcion", new JSONObject().put("fecha", fecha(ahora))));
        assertEquals(3, Mapa.misEntradas(app).length());
        assertEquals("HOY", Mapa.miEntrada(app, "cine").getString("token"));
    }

    @Test public void reservasEnNegociosYPedidos() throws Exception {
        Mapa.reservarNegocio("bar", "Ana", "11", "2030-01-01", "21:00", 4, "");
        assertEquals(4, cuerpo("POST " + API + "/negocio/reservar").getInt("personas"));
        Mapa.cancelarReservaNegocio("N1");
        long ahora = System.currentTimeMillis();
        // N0 is dated 61 days ago, N1 is pending and N2 is rejected. Two of the three are listed,
        // and the live order for bar is the pending N1.
        Mapa.guardarPedidoNeg(app, new JSONObject().put("token", "N0").put("marca", "bar").put("estado", "confirmada")
                .put("fecha", fecha(ahora - 61 * 86400_000L)));
        Mapa.guardarPedidoNeg(app, new JSONObject().put("token", "N1").put("marca", "bar").put("estado", "pendiente")
                .put("fecha", fecha(ahora)));
        Mapa.guardarPedidoNeg(app, new JSONObject().put("token", "N2").put("marca", "bar").put("estado", "rechazada")
                .put("fecha", fecha(ahora)));
        assertEquals(2, Mapa.pedidosNeg(app).length());
        assertEquals("N1", Mapa.miPedidoNeg(app, "bar").getString("token"));

        assertEquals("https://panel.lugares.example/pedir-presente.html", Mapa.paginaPedir());
        // A fresh order is at the pagar stage. Once its ts is moved 9 hours back, miPedidoVivo no
        // longer returns it.
        Mapa.anotarPedido(app, "P1", "pizza", "Pizzería");
        assertEquals("pagar", Mapa.etapaDe(Mapa.miPedidoVivo(app, "pizza")));
        JSONArray h = Mapa.pedidosHechos(app);
        h.getJSONObject(0).put("ts", ahora - 9 * 3600_000L);
        prefs.edit().putString("pedidos_hechos", h.toString()).apply();
        assertNull(Mapa.miPedidoVivo(app, "pizza"));
        // The server state en_cocina maps to the preparando stage.
        assertEquals("preparando", Mapa.etapaDe(new JSONObject().put("estado", "en_cocina")));
    }

    @Test public void sumarmeYElMuro() throws Exception {
        Mapa.sumarme(app, "pelu", "Ana", "11");
        // sumarme posts to the agenda route with the account id C1.
        assertEquals("C1", cuerpo("POST api.lugares.example/v1/agenda/app/sumarme").getString("id"));
        for (String marca : new String[]{"cafe", "pan"})
            Mapa.alternarGuardado(app, new JSONObject().put("marca", marca).put("lat", 1).put("lon", 2));
        // Saved brands are joined by a comma, sent as %2C, in marcas; null filters and antes 0 are
        // left out of the second query.
        Mapa.muro(app, "mios", "promo", -34.5, -58.25, 99);
        assertEquals("ver=mios&id=C1&s=S1&tipo=promo&lat=-34.5&lon=-58.25&antes=99&marcas=cafe%2Cpan", query("GET " + API + "/muro"));
        Mapa.muro(app, "cerca", null, null, null, 0);
        assertEquals("ver=cerca&id=C1&s=S1", query("GET " + API + "/muro"));
        Mapa.muroDe(app, "cafe");
        // muroDe asks for the mios view with marcas set to the one brand.
        assertEquals("ver=mios&id=C1&s=S1&marcas=cafe", query("GET " + API + "/muro"));
        // Null arguments leave everything but pub, id and s out of the query.
        Mapa.publicacion(app, "M1", null, null);
        assertEquals("pub=M1&id=C1&s=S1", query("GET " + API + "/muro/pub"));
        Mapa.meGusta(app, "M1", true);
        Mapa.comentar(app, "M1", "¡Bien!");
        Mapa.borrarComentario(app, "M1", "X1");
        Mapa.alias(app, "anita");
        Mapa.denunciar(app, "M1", null);
        assertTrue(cuerpo("POST " + API + "/muro/megusta").getBoolean("si"));
        assertEquals("X1", cuerpo("POST " + API + "/muro/comentario/borrar").getString("com"));
        assertEquals("anita", cuerpo("POST " + API + "/muro/alias").getString("alias"));
        // A null comment id leaves com out of the report body.
        assertFalse(cuerpo("POST " + API + "/muro/denunciar").has("com"));
        assertEquals("C1", cuerpo("POST " + API + "/muro/comentar").getString("id"));
    }
}
