package dev.melvanor.acceso;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Las agendas de turnos guardadas, una por marca, y las llamadas a la API de
 * agenda que las crean, las actualizan y gestionan sus reservas.
 */
public class Agendas {

    /**
     * Every request path is appended to this base, so it carries no trailing slash and each path
     * starts with one.
     */
    static final String API = BuildConfig.AGENDA_API;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("agenda", Context.MODE_PRIVATE);
    }

    public static class Agenda {
        /** Llave con la que esta agenda le habla a la API. */
        public String cred, marca, nombre;
        /** Enlace web de reserva del comercio. */
        public String reservar;
        /** Cómo se llama cada reserva para ESTE comercio: "turno" o "cita". */
        public String turnoPalabra;
        public boolean femenina;
        public int acento, fondo;
        public JSONArray turnos;
        public JSONArray creditos;
        public JSONObject geo;
        public JSONObject ingreso;
        public String cliente;
        /** Horas mínimas para cancelar. */
        public int cancelarH;
        public String rubro;
        /** Catálogo reservable. Vacío = no se reserva desde la app. */
        public JSONArray servicios;
        public JSONArray profesionales;
        public JSONArray historial;

        /**
         * Reads both the server's shape ("palabras", "colores") and the flat shape aJson writes
         * back, so one constructor serves fresh responses and stored copies.
         */
        Agenda(JSONObject j) {
            cred = j.optString("cred");
            marca = j.optString("marca");
            nombre = j.optString("nombre");
            reservar = j.optString("reservar", "");
            JSONObject p = j.optJSONObject("palabras");
            // With no "palabras" object, the flat keys are read, and a missing word falls back to
            // "turno", masculine.
            turnoPalabra = p != null ? p.optString("turno", "turno") : j.optString("turnoPalabra", "turno");
            femenina = p != null ? p.optBoolean("f", false) : j.optBoolean("femenina", false);
            JSONObject c = j.optJSONObject("colores");
            // An empty, missing or unreadable color falls back to these defaults rather than
            // failing the whole agenda.
            acento = color(c != null ? c.optString("acento") : j.optString("acentoHex"), "#2E6B63");
            fondo  = color(c != null ? c.optString("fondo")  : j.optString("fondoHex"),  "#F3F5F2");
            turnos = j.optJSONArray("turnos");
            if (turnos == null) turnos = new JSONArray();
            creditos = j.optJSONArray("creditos");
            if (creditos == null) creditos = new JSONArray();
            historial = j.optJSONArray("historial");
            if (historial == null) historial = new JSONArray();
            geo = j.optJSONObject("geo");
            ingreso = j.optJSONObject("ingreso");
            cliente = j.optString("cliente", "");
            cancelarH = j.optInt("cancelar_h", 0);
            rubro = j.optString("rubro", "generico");
            servicios = j.optJSONArray("servicios");
            if (servicios == null) servicios = new JSONArray();
            profesionales = j.optJSONArray("profesionales");
            if (profesionales == null) profesionales = new JSONArray();
        }

        /** ¿Se reserva sin salir de la app? Sí si el catálogo no está vacío. */
        public boolean reservaEnApp() { return servicios.length() > 0; }

        /** El color recibido, o {@code def} si no empieza con # o no se puede leer. */
        private static int color(String v, String def) {
            // optString gives "" for a missing key, which does not start with '#', so it also
            // takes the default.
            try { return Color.parseColor(v != null && v.startsWith("#") ? v : def); }
            catch (Exception e) { return Color.parseColor(def); }
        }

        /**
         * This is the stored form; keys must match what the constructor reads in its flat branch.
         * A failed put leaves a partial object instead of throwing.
         */
        JSONObject aJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("cred", cred);
                o.put("marca", marca);
                o.put("nombre", nombre);
                o.put("reservar", reservar);
                o.put("turnoPalabra", turnoPalabra);
                o.put("femenina", femenina);
                // The mask drops the alpha byte: 0xFF2E6B63 is stored as "#2E6B63", so a
                // translucent color comes back opaque after a reload.
                o.put("acentoHex", String.format("#%06X", 0xFFFFFF & acento));
                o.put("fondoHex",  String.format("#%06X", 0xFFFFFF & fondo));
                o.put("turnos", turnos);
                o.put("creditos", creditos);
                // geo and ingreso are left out when null, so a reload gives null again rather than
                // an empty object.
                if (geo != null) o.put("geo", geo);
                if (ingreso != null) o.put("ingreso", ingreso);
                o.put("cliente", cliente);
                o.put("cancelar_h", cancelarH);
                o.put("rubro", rubro);
                o.put("servicios", servicios);
                o.put("profesionales", profesionales);
                o.put("historial", historial);
            } catch (Exception ignored) {}
            return o;
        }

        public String otro() { return (femenina ? "otra " : "otro ") + turnoPalabra; }
        public String reservarTexto() {
            JSONObject n = proximo();
            // For example, "Reservar un turno" with nothing pending, or "Reservar otra cita" once
            // one exists.
            return "Reservar " + (n == null ? (femenina ? "una " : "un ") + turnoPalabra : otro());
        }
        public String plural() {
            // "ión" endings change form: "sesión" gives "sesiones"; anything else just adds "s",
            // as in "turnos próximos" or "citas próximas".
            String p = turnoPalabra.endsWith("ión")
                ? turnoPalabra.substring(0, turnoPalabra.length() - 3) + "iones"
                : turnoPalabra + "s";
            return p + (femenina ? " próximas" : " próximos");
        }

        /**
         * El turno que toca mirar: el primero que todavía no terminó o que
         * está esperando o siendo llamado. Si no hay ninguno, null.
         */
        public JSONObject proximo() {
            for (int i = 0; i < turnos.length(); i++) {
                JSONObject t = turnos.optJSONObject(i);
                String est = t != null ? t.optString("numero_estado", "") : "";
                // Returns the first match in array order, not the soonest. A missing fin_ts reads
                // as 0, so only a waiting or called state can select that entry.
                if (t != null && (t.optLong("fin_ts") > System.currentTimeMillis()
                    || "esperando".equals(est) || "llamado".equals(est))) return t;
            }
            return null;
        }

        /** Un turno confirmado, desde una hora y media antes de su inicio hasta su fin. */
        public JSONObject turnoParaLlegar() {
            long ahora = System.currentTimeMillis();
            for (int i = 0; i < turnos.length(); i++) {
                JSONObject t = turnos.optJSONObject(i);
                if (t == null || !"confirmada".equals(t.optString("estado"))) continue;
                // No anunciar demasiado temprano: recién 90 minutos antes del inicio.
                if (ahora >= t.optLong("inicio_ts") - 90 * 60000L && ahora <= t.optLong("fin_ts")) return t;
            }
            return null;
        }
    }

    /** Lo guardado, sin red. */
    public static List<Agenda> todas(Context c) {
        List<Agenda> out = new ArrayList<>();
        try {
            // Unreadable stored data is swallowed. Agendas parsed before the failure are still
            // returned, so the list may be partial, but never null.
            JSONArray a = new JSONArray(prefs(c).getString("lista", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(new Agenda(a.getJSONObject(i)));
        } catch (Exception ignored) {}
        return out;
    }

    public static void guardar(Context c, List<Agenda> lista) {
        JSONArray a = new JSONArray();
        for (Agenda ag : lista) a.put(ag.aJson());
        // apply() writes to disk in the background, but a later todas() in the same process
        // already sees the new list.
        prefs(c).edit().putString("lista", a.toString()).apply();
    }

    /** Guarda {@code a} reemplazando a la de su misma marca, o la agrega si no había. */
    static void poner(Context c, Agenda a) {
        List<Agenda> lista = todas(c);
        for (int i = 0; i < lista.size(); i++) {
            // marca is the identity key. optString never yields null, so equals is safe, and
            // agendas with no marca all share the key "".
            if (lista.get(i).marca.equals(a.marca)) {
                lista.set(i, a);
                guardar(c, lista);
                return;
            }
        }
        lista.add(a);
        guardar(c, lista);
    }

    public static Agenda porMarca(Context c, String marca) {
        for (Agenda a : todas(c)) if (a.marca.equals(marca)) return a;
        return null;
    }

    // — La red: sin librerías, errores como JSON. —

    /**
     * Agrega una agenda con el token {@code t}. Devuelve la agenda ya guardada.
     * Si el servidor la rechaza tira {@link Presentes.Rechazo} con su mensaje.
     */
    public static Agenda agregar(Context c, String token) throws Exception {
        JSONObject r = pedir("POST", "/agenda/app/agregar", new JSONObject().put("t", token));
        // Success needs both HTTP 200 and "ok": true. The response body itself is the new agenda.
        if (r.optInt("_codigo") != 200 || !r.optBoolean("ok"))
            throw new Presentes.Rechazo(r.optString("error", "No se pudo guardar el turno."));
        Agenda a = new Agenda(r);
        poner(c, a);
        // Runs after the agenda is stored, so reminders are built from the updated list.
        Recordatorios.programar(c);
        return a;
    }

    /** Agrega una agenda con un código de activación. */
    public static Agenda activar(Context c, String codigo) throws Exception {
        JSONObject r = pedir("POST", "/agenda/app/activar", new JSONObject().put("codigo", codigo));
        if (r.optInt("_codigo") != 200 || !r.optBoolean("ok"))
            throw new Presentes.Rechazo(r.optString("error", "Ese código no es válido."));
        Agenda a = new Agenda(r);
        poner(c, a);
        Recordatorios.programar(c);
        return a;
    }

    /** Horarios libres por día para un servicio, en los próximos {@code dias} días. */
    public static JSONArray huecos(Agenda ag, String servicio, int dias) throws Exception {
        return huecos(ag, servicio, null, dias);
    }

    public static JSONArray huecos(Agenda ag, String servicio, String profesional, int dias) throws Exception {
        JSONObject r = pedir("GET", "/agenda/app/huecos"
            + "?cred=" + Uri.encode(ag.cred)
            + "&servicio=" + Uri.encode(servicio)
            + "&dias=" + dias
            + (profesional == null ? "" : "&profesional=" + Uri.encode(profesional)), null);
        // Only "ok" is checked here. The result is null if the response has no "dias" array.
        if (!r.optBoolean("ok")) throw new Presentes.Rechazo(r.optString("error", "No pudimos ver los horarios."));
        return r.optJSONArray("dias");
    }

    /**
     * Reserva un turno y guarda la agenda que devuelve el servidor. Si no se
     * pudo, tira {@link Presentes.Rechazo} con el motivo.
     */
    public static JSONObject reservar(Context c, Agenda ag, String servicio, String fecha, String hora) throws Exception {
        return reservar(c, ag, servicio, null, fecha, hora);
    }

    public static JSONObject reservar(Context c, Agenda ag, String servicio, String profesional,
                                      String fecha, String hora) throws Exception {
        JSONObject cuerpo = new JSONObject()
            .put("cred", ag.cred).put("servicio", servicio).put("fecha", fecha).put("hora", hora);
        if (profesional != null) cuerpo.put("profesional", profesional);
        JSONObject r = pedir("POST", "/agenda/app/reservar", cuerpo);
        if (r.optInt("_codigo") != 200 || !r.optBoolean("ok"))
            throw new Presentes.Rechazo(r.optString("error", "No se pudo reservar."));
        // The reply omits the credential. Without this the stored agenda would be saved with cred
        // "" and lose access to the API. The caller also receives the reply with cred and _codigo
        // added.
        r.put("cred", ag.cred);
        poner(c, new Agenda(r));
        Recordatorios.programar(c);
        return r;
    }

    // ── Reservas gestionadas con su propio token ─────────────────────

    /** El token {@code t} del enlace de gestión del turno, o null. */
    public static String llave(JSONObject turno) {
        // Returns null when the link has no "t" parameter or parsing throws.
        try { return Uri.parse(turno.optString("gestionar")).getQueryParameter("t"); }
        catch (Exception e) { return null; }
    }

    /** La reserva consultada con su token. */
    public static JSONObject reserva(String token) throws Exception {
        JSONObject r = pedir("GET", "/agenda/reserva?t=" + Uri.encode(token), null);
        if (!r.optBoolean("ok")) throw new Presentes.Rechazo(r.optString("error", "No encontramos esa reserva."));
        return r;
    }

    /** Genera de nuevo el pago de la reserva. */
    public static JSONObject pagarOtraVez(String token) throws Exception {
        JSONObject r = pedir("POST", "/agenda/reserva/pagar", new JSONObject().put("t", token));
        if (!r.optBoolean("ok")) throw new Presentes.Rechazo(r.optString("error", "No se pudo generar el pago."));
        return r;
    }

    /** Cancela la reserva. Devuelve la respuesta tal cual, también si trae error. */
    public static JSONObject cancelar(String token, boolean aceptoPerder) throws Exception {
        // Neither "ok" nor _codigo is checked, so the caller must inspect both.
        return pedir("POST", "/agenda/reserva/cancelar",
            new JSONObject().put("t", token).put("acepto_perder", aceptoPerder));
    }

    public static JSONObject reprogramar(String token, String fecha, String hora) throws Exception {
        JSONObject r = pedir("POST", "/agenda/reserva/reprogramar",
            new JSONObject().put("t", token).put("fecha", fecha).put("hora", hora));
        if (!r.optBoolean("ok")) throw new Presentes.Rechazo(r.optString("error", "No se pudo cambiar."));
        return r;
    }

    /**
     * Consulta el estado de cada agenda. Las que el servidor ya no reconoce
     * (404 con código {@code cred}) se quitan; las que cambiaron se
     * reemplazan. Devuelve si hubo algún cambio.
     */
    public static boolean refrescar(Context c) {
        List<Agenda> lista = todas(c);
        List<Agenda> nueva = new ArrayList<>();
        boolean cambio = false;
        for (Agenda guardada : lista) {
            // Defaults to the stored copy, which is kept on a network error or on any reply other
            // than the credential-gone 404.
            Agenda mirada = guardada;
            try {
                JSONObject r = pedir("GET", "/agenda/app/estado?cred=" + Uri.encode(guardada.cred), null);
                // La credencial ya no existe: la agenda se quita.
                if (r.optInt("_codigo") == 404 && "cred".equals(r.optString("codigo"))) {
                    cambio = true;
                    continue;
                }
                if (r.optBoolean("ok")) {
                    // La respuesta no repite la credencial.
                    r.put("cred", guardada.cred);
                    mirada = new Agenda(r);
                    // Both sides pass through aJson, so they are compared in the same stored form,
                    // with alpha and null objects dropped alike.
                    if (!mirada.aJson().toString().equals(guardada.aJson().toString())) cambio = true;
                }
            } catch (Exception transitorio) {
                // una sola agenda caída no puede tumbar al resto
            }
            nueva.add(mirada);
        }
        // Storage is written only on a change, but reminders are rescheduled every time.
        if (cambio) guardar(c, nueva);
        Recordatorios.programar(c);
        return cambio;
    }

    /** Avisa que se llegó al turno {@code idTurno}. */
    public static boolean llegue(Agenda ag, String idTurno) {
        try {
            JSONObject r = pedir("POST", "/agenda/app/llegue", new JSONObject().put("cred", ag.cred).put("id", idTurno));
            // false covers both a refusal and any network or parse error.
            return r.optBoolean("ok");
        } catch (Exception e) { return false; }
    }

    /** Avisa al comercio que el ingreso está listo. Los errores se ignoran. */
    public static void ingresoListo(Context c, Agenda ag) {
        try { pedir("POST", "/agenda/app/ingreso-listo", new JSONObject().put("cred", ag.cred)); }
        catch (Exception ignored) {}
    }

    private static JSONObject pedir(String metodo, String ruta, JSONObject cuerpo) throws Exception {
        return pedirEn(metodo, API + ruta, cuerpo);
    }

    /** Una llamada JSON a cualquier URL; la respuesta lleva su código HTTP en "_codigo". */
    static JSONObject pedirEn(String metodo, String url, JSONObject cuerpo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(metodo);
        // 8 s each for connecting and for reading, so a single call can take about 16 s before
        // failing.
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        if (cuerpo != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(cuerpo.toString().getBytes("UTF-8")); }
        }
        // This call sends the request. Codes of 400 and above must be read from the error stream,
        // or an IOException would be thrown instead.
        int cod = c.getResponseCode();
        InputStream in = cod >= 400 ? c.getErrorStream() : c.getInputStream();
        StringBuilder sb = new StringBuilder();
        // Un error sin cuerpo no trae stream: queda como respuesta vacía.
        if (in != null) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                // readLine drops line breaks, which JSON does not need. A non-JSON body makes the
                // parse below throw.
                String l; while ((l = r.readLine()) != null) sb.append(l);
            }
        }
        JSONObject j = new JSONObject(sb.length() > 0 ? sb.toString() : "{}");
        // Added to every reply so callers can check the HTTP status. It overwrites any server
        // field with the same name.
        j.put("_codigo", cod);
        return j;
    }
}
