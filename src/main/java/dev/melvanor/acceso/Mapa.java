/*
 * Talks to a JSON HTTP API for the app and keeps the user's local state in one private
 * SharedPreferences file named "mapa". Every network call goes through pedir, which returns the
 * parsed body with the HTTP status added under "_codigo", so callers check "ok", "error" and that
 * code rather than catching HTTP errors. An anonymous account id and secret are created lazily by
 * asegurarCuenta and attached to requests by conCuenta or conCuentaQ, and the static PRUEBA test
 * code is appended when one is loaded. Local lists are stored as JSON strings and pruned by age
 * when read or written: saved places, parking reservations, business reservations, orders, tickets
 * and queue numbers. Polling methods such as avisarPedidos, avisarNumeros and avisarPromos compare
 * those lists with the server and post notifications.
 */
package dev.melvanor.acceso;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cliente de PRESENTE: lugares, cuenta, consultas, pedidos, reservas, entradas y números. */
public class Mapa {

    /**
     * Base of every request path. absoluta also derives the panel root from this value by
     * stripping a trailing version segment and swapping the host, so changing its shape affects
     * both uses.
     */
    static final String API = "https://api.lugares.example/v1";

    /**
     * Sends one request and always returns a JSONObject when no exception escapes. For status 400
     * or above the body is read from the error stream, and an empty body becomes {}. The status is
     * stored under "_codigo" so callers can tell a 401 reply apart from a network failure.
     * Timeouts, connection errors or a body that is not a JSON object still throw to the caller.
     */
    static JSONObject pedir(String metodo, String ruta, JSONObject cuerpo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + ruta).openConnection();
        c.setRequestMethod(metodo);
        // The request allows 8 s to connect and 10 s to read, so a caller's worst-case wait is
        // about 18 s before an exception.
        c.setConnectTimeout(8000);
        c.setReadTimeout(10000);
        // Only requests with a body turn on output and send a content type. GET callers pass null,
        // so they send neither.
        if (cuerpo != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(cuerpo.toString().getBytes("UTF-8")); }
        }
        int codigo = c.getResponseCode();
        // getErrorStream can return null when the server sends no body. The null check below then
        // leaves the buffer empty, and a bare 404 ends up as {"_codigo":404}.
        InputStream in = codigo >= 400 ? c.getErrorStream() : c.getInputStream();
        StringBuilder sb = new StringBuilder();
        if (in != null) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                // Lines are joined without newlines. This does not harm JSON, because raw line
                // breaks cannot appear inside JSON strings.
                String linea; while ((linea = br.readLine()) != null) sb.append(linea); }
        }
        // A body that is a JSON array or an HTML page makes this constructor throw. Callers then
        // see the same exception path as a network failure.
        JSONObject r = new JSONObject(sb.length() > 0 ? sb.toString() : "{}");
        // "_codigo" is added to the server's own object. Methods that cache a reply, such as
        // refrescarCuenta, must remove it first.
        r.put("_codigo", codigo);
        return r;
    }

    /** Negocios cerca. lat/lon null = sin ubicación (decide el servidor). */
    public static JSONObject cerca(Double lat, Double lon) throws Exception {
        // With no latitude the query is empty, so the test-code parameter must open with "?";
        // otherwise it follows the coordinates with "&". For example, lat -34.6 and lon -58.4 with
        // test code X give "?lat=-34.6&lon=-58.4&prueba=X".
        String q = lat == null ? "" : "?lat=" + lat + "&lon=" + lon;
        return pedir("GET", "/presente/cerca" + q + conPrueba(q.isEmpty() ? "?" : "&"), null);
    }

    // === Modo prueba ===
    // Con un código de prueba guardado, cada pedido lo lleva como parámetro "prueba".
    static String PRUEBA = "";
    /**
     * Reloads the static PRUEBA from preferences and returns it. PRUEBA is only filled by this
     * method, which guardarCodigoPrueba also calls. Until one of them runs in the current process,
     * every request goes out without a test code.
     */
    static String codigoPrueba(Context c) {
        PRUEBA = prefs(c).getString("prueba", "");
        return PRUEBA;
    }
    static void guardarCodigoPrueba(Context c, String cod) {
        // The code is trimmed and upper-cased before it is stored, and null clears it. The reload
        // right after keeps PRUEBA matching the stored value. For example, " abc1 " is stored and
        // sent as "ABC1".
        prefs(c).edit().putString("prueba", cod == null ? "" : cod.trim().toUpperCase()).apply();
        codigoPrueba(c);
    }
    private static String conPrueba(String sep) {
        // Returns the separator plus the encoded parameter, or an empty string when no test code
        // is loaded. This lets callers append the result without checking.
        return PRUEBA.isEmpty() ? "" : sep + "prueba=" + Uri.encode(PRUEBA);
    }

    /** La tarjeta de un lugar por su marca. */
    public static JSONObject lugar(Context c, String marca, String cred) throws Exception {
        // A failed account creation is swallowed. conCuentaQ then sends the stored id and secret,
        // which may be empty, and the place card is requested anyway.
        try { asegurarCuenta(c); } catch (Exception e) { /* sin cuenta: se pide igual */ }
        // An account query is always present, even with empty values. cred is added only when it
        // is non-null, and both marca and cred are URL-encoded.
        String ruta = "/presente/lugar?marca=" + Uri.encode(marca)
                + "&" + conCuentaQ(c)
                + (cred != null ? "&cred=" + Uri.encode(cred) : "") + conPrueba("&");
        return pedir("GET", ruta, null);
    }

    /** Deja una opinión bajo la credencial del visitante. */
    public static JSONObject opinar(Context c, String cred, int estrellas, String texto) throws Exception {
        // As in lugar, a failed account creation does not stop the review. The body gets whatever
        // id and s are stored, through conCuenta.
        try { asegurarCuenta(c); } catch (Exception e) {}
        return pedir("POST", "/presente/opinar", conCuenta(c, new JSONObject()
                .put("cred", cred).put("estrellas", estrellas).put("texto", texto)));
    }

    // === Moderación de opiniones: denunciar + bloquear ===

    static JSONObject denunciarOpinion(Context c, String marca, String opinion, String motivo, String nota) throws Exception {
        // Unlike in lugar and opinar, an exception from asegurarCuenta reaches the caller here. A
        // false return, where the server refused to create an account, still goes ahead with the
        // stored credentials.
        asegurarCuenta(c);
        return pedir("POST", "/presente/opinion/denunciar", conCuenta(c, new JSONObject()
                .put("marca", marca).put("opinion", opinion).put("motivo", motivo)
                .put("nota", nota == null ? "" : nota)));
    }

    /** Bloquea al autor; guarda localmente cuántos bloqueados hay. */
    static JSONObject bloquearAutor(Context c, String autor) throws Exception {
        asegurarCuenta(c);
        JSONObject r = pedir("POST", "/presente/opinion/bloquear", conCuenta(c, new JSONObject().put("autor", autor)));
        // Only a reply with ok true updates the local counter. The counter takes the server's
        // "bloqueados" field, and optInt gives 0 when that field is absent.
        if (r.optBoolean("ok")) prefs(c).edit().putInt("bloqueados", r.optInt("bloqueados")).apply();
        return r;
    }

    static JSONObject desbloquearTodos(Context c) throws Exception {
        // No asegurarCuenta call is made here, so with no account the stored empty id and secret
        // are sent as they are. The local counter drops to 0 only when the server answers ok.
        JSONObject r = pedir("POST", "/presente/opinion/desbloquear-todos", conCuenta(c, new JSONObject()));
        if (r.optBoolean("ok")) prefs(c).edit().putInt("bloqueados", 0).apply();
        return r;
    }

    /**
     * Reads the count cached by bloquearAutor and desbloquearTodos without any network call. It is
     * 0 until a block has succeeded.
     */
    static int bloqueados(Context c) { return prefs(c).getInt("bloqueados", 0); }

    /** Manda una solicitud al lugar y recuerda nombre y teléfono. */
    public static JSONObject solicitar(Context c, String marca,
                                       String nombre, String tel, String nota) throws Exception {
        // Name and phone are saved before the request, so they stay stored even if the request
        // throws. This request carries no account credentials, only the data typed by the visitor.
        recordarme(c, nombre, tel);
        return pedir("POST", "/presente/solicitar", new JSONObject()
                .put("marca", marca).put("nombre", nombre).put("tel", tel).put("nota", nota));
    }

    /** Opciones de reserva de un estacionamiento. */
    public static JSONObject reservaOpciones(String marca) throws Exception {
        // Only the place and the optional test code are sent. No account is involved.
        return pedir("GET", "/estac/reserva/opciones?marca=" + Uri.encode(marca) + conPrueba("&"), null);
    }

    /** Reserva lugar en un estacionamiento. */
    public static JSONObject reservarEstac(String marca, String patente, String tipo,
            int llegaMin, int paqueteMin, String nombre, String tel) throws Exception {
        // Unlike comprarEntradas, this always includes "prueba", as an empty string when no code
        // is loaded. The reply is not stored here. The reservation shows up in misReservas only
        // after guardarReserva is called with an object that has marca, token and ts.
        return pedir("POST", "/estac/reservar", new JSONObject()
                .put("marca", marca).put("patente", patente).put("tipo", tipo)
                .put("llega_min", llegaMin).put("paquete_min", paqueteMin)
                .put("nombre", nombre).put("tel", tel).put("prueba", PRUEBA));
    }

    /** Ticket de estacionamiento por token. */
    public static JSONObject ticketEstac(String token) throws Exception {
        // This call, cancelarReservaEstac and reservaEstado send no account credentials. The token
        // alone identifies the parking reservation, and it is URL-encoded only in the query-string
        // forms.
        return pedir("GET", "/estac/ticket?t=" + Uri.encode(token), null);
    }

    /** Cancelar una reserva de estacionamiento. */
    public static JSONObject cancelarReservaEstac(String token) throws Exception {
        return pedir("POST", "/estac/reserva/cancelar", new JSONObject().put("t", token));
    }

    /** Estado de la reserva de estacionamiento. */
    public static JSONObject reservaEstado(String token) throws Exception {
        return pedir("GET", "/estac/reserva?t=" + Uri.encode(token), null);
    }

    /** Mis reservas vigentes de estacionamiento (las recientes de este celular). */
    static JSONArray misReservas(Context c) {
        try {
            // The age filter runs on every read but does not rewrite storage. An entry is kept
            // while now minus "ts" is under 86,400,000 ms. An entry without "ts" reads as 0 and is
            // always dropped. A corrupt stored string yields an empty array.
            JSONArray vivas = new JSONArray(prefs(c).getString("reservas_estac", "[]"));
            JSONArray out = new JSONArray(); long ahora = System.currentTimeMillis();
            for (int i = 0; i < vivas.length(); i++) {           // solo las de las últimas 24 h
                JSONObject r = vivas.optJSONObject(i);
                if (r != null && ahora - r.optLong("ts") < 24 * 3600000L) out.put(r);
            }
            return out;
        } catch (Exception e) { return new JSONArray(); }
    }
    static void guardarReserva(Context c, JSONObject r) {
        // The list is rebuilt from misReservas, so entries older than 24 hours are removed from
        // storage on each save. r is appended last, after any earlier entry with the same marca is
        // removed.
        JSONArray vivas = misReservas(c), out = new JSONArray();
        for (int i = 0; i < vivas.length(); i++)                 // una por estacionamiento (la última)
            if (!vivas.optJSONObject(i).optString("marca").equals(r.optString("marca")))
                out.put(vivas.optJSONObject(i));
        out.put(r);
        prefs(c).edit().putString("reservas_estac", out.toString()).apply();
    }
    static JSONObject miReserva(Context c, String marca) {   // mi reserva vigente de ese lugar
        // Searches only unexpired entries. guardarReserva keeps at most one entry per marca, so
        // the first match is the only one, and null means no reservation within the last 24 hours.
        JSONArray vivas = misReservas(c);
        for (int i = 0; i < vivas.length(); i++)
            if (vivas.optJSONObject(i).optString("marca").equals(marca)) return vivas.optJSONObject(i);
        return null;
    }
    static void olvidarReserva(Context c, String marca) {
        // Because the list comes from misReservas, this removal also writes the 24-hour filter
        // back to storage. Expired entries disappear here too.
        JSONArray vivas = misReservas(c), out = new JSONArray();
        for (int i = 0; i < vivas.length(); i++)
            if (!vivas.optJSONObject(i).optString("marca").equals(marca))
                out.put(vivas.optJSONObject(i));
        prefs(c).edit().putString("reservas_estac", out.toString()).apply();
    }

    // === Mis Lugares guardados (se sincronizan con la cuenta) ===
    static JSONArray guardados(Context c) {
        // A corrupt stored string yields an empty list instead of an exception. Callers cannot
        // tell that case from having no saved places.
        try { return new JSONArray(prefs(c).getString("guardados", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static boolean esGuardado(Context c, String marca) {
        // marca must be non-null, because equals is called on it. Entries without "marca" read as
        // empty strings and never match a real marca.
        JSONArray g = guardados(c);
        for (int i = 0; i < g.length(); i++)
            if (marca.equals(g.optJSONObject(i).optString("marca"))) return true;
        return false;
    }

    /** Guarda o saca un lugar; al guardar, marca las promociones actuales como vistas
     *  (así no avisa lo que ya estaba publicado). true = ahora está guardado. */
    static boolean alternarGuardado(Context c, JSONObject l) {
        // The list is rebuilt without any entry of this marca. If such an entry was found the call
        // ends up removing the place. Otherwise a snapshot of its marca, nombre, rubro, direccion,
        // lat, lon, colores, portada and the current time is appended at the end.
        String marca = l.optString("marca");
        JSONArray  lista = guardados(c);
        JSONArray  out   = new JSONArray();
        boolean estaba = false;
        for (int i = 0; i < lista.length(); i++) {
            JSONObject g = lista.optJSONObject(i);
            if (marca.equals(g.optString("marca"))) estaba = true;
            else out.put(g);
        }
        if (!estaba) {
            try {
                // A JSON-null portada is kept as JSON null instead of going through optString, so
                // later readers can test it with isNull.
                out.put(new JSONObject()
                    .put("marca", marca).put("nombre", l.optString("nombre"))
                    .put("rubro", l.optString("rubro")).put("direccion", l.optString("direccion"))
                    .put("lat", l.opt("lat")).put("lon", l.opt("lon"))
                    .put("colores", l.optJSONObject("colores"))
                    .put("portada", l.isNull("portada") ? JSONObject.NULL : l.optString("portada", ""))
                    .put("ts", System.currentTimeMillis()));
            } catch (Exception e) {}
        }
        // guardados_sucio marks the list for upload. sincronizar then posts it instead of
        // downloading, so a local change is not overwritten by the server copy before it has been
        // sent.
        SharedPreferences.Editor ed = prefs(c).edit()
            .putString("guardados", out.toString())
            .putBoolean("guardados_sucio", true); // pendiente de subir al servidor
        // Al guardar: las promociones que el lugar ya tiene quedan como vistas.
        JSONArray ya = l.optJSONArray("promos");
        // This applies only when adding. Every promo id the place has right now is recorded as
        // seen under "marca|id", so avisarPromos will not notify promotions that existed before
        // the place was saved. For example, marca "c1" with promo ids "p1" and "p2" adds "c1|p1"
        // and "c1|p2".
        if (!estaba && ya != null && ya.length() > 0) {
            // The set returned by getStringSet is copied into a new HashSet before it is changed,
            // because SharedPreferences requires that the returned instance is not modified.
            java.util.Set<String> vistas = new java.util.HashSet<>(
                prefs(c).getStringSet("promos_vistas", new java.util.HashSet<>()));
            for (int i = 0; i < ya.length(); i++)
                vistas.add(marca + "|" + ya.optJSONObject(i).optString("id"));
            ed.putStringSet("promos_vistas", vistas);
        }
        // All three writes (the list, the dirty flag and the seen set) go through one editor and
        // are applied together.
        ed.apply();
        return !estaba;
    }

    // === Cuenta en el servidor: la lista de guardados y el código de respaldo viven
    // en el servidor; con el código se recupera la cuenta en otro celular. ===

    /** Crea la cuenta de esta app contra el servidor si todavía no hay una. */
    private static synchronized boolean asegurarCuenta(Context c) throws Exception {
        // synchronized on the class, so two threads calling at once cannot create two accounts.
        // Once cuenta_id is stored, every later call returns true without a request.
        if (!prefs(c).getString("cuenta_id", "").isEmpty()) return true;
        JSONObject r = pedir("POST", "/presente/cuenta", new JSONObject());
        // A reply without ok returns false and stores nothing. An exception from pedir propagates,
        // which callers such as lugar and sincronizar catch in their own ways.
        if (!r.optBoolean("ok")) return false;
        // id, s and respaldo are stored together. s is the secret that conCuenta and conCuentaQ
        // send next to the id, and respaldo is what respaldo() returns for recovering the account
        // elsewhere.
        prefs(c).edit()
            .putString("cuenta_id", r.optString("id"))
            .putString("cuenta_s",  r.optString("s"))
            .putString("respaldo",  r.optString("respaldo"))
            .apply();
        return true;
    }

    /** Tu código para recuperar la cuenta. */
    static String respaldo(Context c) { return prefs(c).getString("respaldo", ""); }

    /** Sincroniza los guardados: si hay cambios locales los sube; si no, baja la lista
     *  del servidor. true = cambió la lista local (para repintar). */
    static boolean sincronizar(Context c) {
        try {
            // If there is no account and one cannot be created, nothing is synced and the list
            // stays marked as pending.
            if (!asegurarCuenta(c)) return false;
            String id = prefs(c).getString("cuenta_id", ""), s = prefs(c).getString("cuenta_s", "");
            // Upload takes priority over download. While the dirty flag is set the local list is
            // posted, and the flag is cleared only on ok. The method returns false either way
            // because the local list did not change, and the download waits for the next call.
            if (prefs(c).getBoolean("guardados_sucio", false)) {
                if (pedir("POST", "/presente/guardados", new JSONObject()
                        .put("id", id).put("s", s).put("guardados", guardados(c))).optBoolean("ok"))
                    prefs(c).edit().putBoolean("guardados_sucio", false).apply();
                return false;
            }
            // The download only runs on a call that found no pending changes. The id and secret
            // travel in the query string, URL-encoded.
            JSONObject r = pedir("GET", "/presente/guardados?id=" + Uri.encode(id) + "&s=" + Uri.encode(s), null);
            if (r.optInt("_codigo") == 401) { // credencial rechazada: se olvida la cuenta y la lista queda por subir
                prefs(c).edit().remove("cuenta_id").remove("cuenta_s").putBoolean("guardados_sucio", true).apply();
                return false;
            }
            if (!r.optBoolean("ok")) return false;
            // A non-empty respaldo from the server replaces the stored recovery code. An empty one
            // leaves the current code untouched.
            if (!r.optString("respaldo").isEmpty()) prefs(c).edit().putString("respaldo", r.optString("respaldo")).apply();
            // A missing guardados array is treated as an empty list, so a server reply without it
            // clears the local places.
            String j = r.optJSONArray("guardados") == null ? "[]" : r.optJSONArray("guardados").toString();
            // Comparison is by serialized string. The same entries in a different order, or with
            // keys in another order, count as a change: the list is replaced and true is returned.
            if (j.equals(guardados(c).toString())) return false;
            prefs(c).edit().putString("guardados", j).apply();
            return true;
        } catch (Exception e) { return false; }
    }

    /** Estado de tu cuenta guardado en cache; refrescarCuenta lo actualiza desde el servidor
     *  y devuelve true si cambió. */
    static JSONObject cuentaEstado(Context c) {
        // Returns {} for a missing or corrupt value, so callers can use opt methods without null
        // checks.
        try { return new JSONObject(prefs(c).getString("cuenta_estado", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }
    static boolean refrescarCuenta(Context c) {
        try {
            if (!asegurarCuenta(c)) return false;
            String id = prefs(c).getString("cuenta_id", ""), s = prefs(c).getString("cuenta_s", "");
            JSONObject r = pedir("GET", "/presente/yo?id=" + Uri.encode(id) + "&s=" + Uri.encode(s), null);
            if (!r.optBoolean("ok")) return false;
            // ok and _codigo are removed before comparing and storing, so only the account data
            // decides whether something changed.
            r.remove("ok"); r.remove("_codigo");
            String j = r.toString();
            // An identical string returns false, which lets callers skip repainting.
            if (j.equals(prefs(c).getString("cuenta_estado", ""))) return false;
            prefs(c).edit().putString("cuenta_estado", j).apply();
            return true;
        } catch (Exception e) { return false; }
    }

    /* Registro por código: se pide un código por el canal elegido y después se verifica.
       Si el canal ya tenía una cuenta, se restaura. null = listo; si no, el motivo. */
    static String pedirCodigo(Context c, String canal, String destino) {
        try {
            // Every failure path returns a user-facing message. null is the only success value,
            // matching the rule stated above the method.
            if (!asegurarCuenta(c)) return "No se pudo conectar. Revisá la señal y probá de nuevo.";
            JSONObject r = pedir("POST", "/presente/registro/codigo", new JSONObject()
                    .put("id", prefs(c).getString("cuenta_id", ""))
                    .put("s",  prefs(c).getString("cuenta_s", ""))
                    .put("canal", canal).put("destino", destino));
            if (r.optBoolean("ok")) return null; // null = se mandó
            // The server's "error" text is passed to the user as is. The generic message is used
            // only when that field is missing.
            return r.optString("error", "No se pudo mandar el código.");
        } catch (Exception e) { return "No se pudo conectar. Revisá la señal y probá de nuevo."; }
    }

    /**
     * No asegurarCuenta call is made here. The method relies on the account already stored, for
     * example by pedirCodigo, and otherwise sends empty id and s values.
     */
    static String verificarCodigo(Context c, String canal, String codigo) {
        try {
            JSONObject r = pedir("POST", "/presente/registro/verificar", new JSONObject()
                    .put("id", prefs(c).getString("cuenta_id", ""))
                    .put("s",  prefs(c).getString("cuenta_s", ""))
                    .put("canal", canal).put("codigo", codigo));
            if (!r.optBoolean("ok")) return r.optString("error", "No se pudo verificar.");
            // The editor is opened before the branch, so both the restore branch and the plain
            // success path end in the single apply below.
            SharedPreferences.Editor ed = prefs(c).edit();
            if (r.optBoolean("volvio")) { // el canal reconoció una cuenta anterior: restaurá
                // When the server recognises an earlier account, its credentials, recovery code
                // and saved list replace the local ones. The dirty flag is cleared so the old
                // local list is not uploaded over it. llavero_restaurar makes the next
                // sincronizarLlavero download the missing keys.
                ed.putString("cuenta_id", r.optString("id"))
                  .putString("cuenta_s",  r.optString("s"))
                  .putString("respaldo",  r.optString("respaldo"))
                  .putString("guardados", r.optJSONArray("guardados") == null ? "[]" : r.optJSONArray("guardados").toString())
                  .putBoolean("guardados_sucio", false)
                  .putBoolean("llavero_restaurar", true);
            }
            // Control fields and credentials are removed, so the cached account state never holds
            // the id, the secret or the recovery code.
            r.remove("ok"); r.remove("_codigo"); r.remove("volvio");
            r.remove("id"); r.remove("s"); r.remove("respaldo");
            // The saved list itself is already stored above, so the cached state keeps only its
            // length. For example, a reply with three saved places stores "guardados":3.
            if (r.opt("guardados") instanceof JSONArray) r.put("guardados", r.getJSONArray("guardados").length());
            ed.putString("cuenta_estado", r.toString()).apply();
            return null;
        } catch (Exception e) { return "No se pudo conectar. Revisá la señal y probá de nuevo."; }
    }

    /** Manda los datos del documento para la verificación de identidad, con la selfie
     *  marcada como aprobada. null = puesta; si no, el motivo. */
    static String enviarInsignia(Context c, JSONObject dni) {
        try {
            // The account credentials are sent with the document object as given.
            JSONObject r = pedir("POST", "/presente/insignia", new JSONObject()
                    .put("id", prefs(c).getString("cuenta_id", ""))
                    .put("s",  prefs(c).getString("cuenta_s", ""))
                    .put("dni", dni).put("selfie_ok", true).put("acepta", "v1"));
            if (!r.optBoolean("ok")) return r.optString("error", "No se pudo verificar tu identidad.");
            // On ok the reply, minus ok and _codigo, becomes the cached account state directly,
            // without going through refrescarCuenta.
            r.remove("ok"); r.remove("_codigo");
            prefs(c).edit().putString("cuenta_estado", r.toString()).apply();
            return null;
        } catch (Exception e) { return "No se pudo conectar. Revisá la señal y probá de nuevo."; }
    }

    /** Borra la cuenta en el servidor y limpia este celular. null = listo. */
    static String borrarCuenta(Context c) {
        try {
            String id = prefs(c).getString("cuenta_id", "");
            // With no stored account, only the local cleanup runs. A 401 is treated like success
            // because the server no longer accepts these credentials, so local data is still
            // cleared.
            if (!id.isEmpty()) {
                JSONObject r = pedir("POST", "/presente/cuenta/borrar", new JSONObject()
                    .put("id", id).put("s", prefs(c).getString("cuenta_s", "")));
                if (!r.optBoolean("ok") && r.optInt("_codigo") != 401)
                    return r.optString("error", "No se pudo borrar la cuenta.");
            }
            // Saved places are emptied and the dirty flag is cleared, so a later sincronizar on a
            // new account does not upload the old list. Other keys, such as reservations, tickets,
            // numbers and llavero_restaurar, are left as they are.
            prefs(c).edit().remove("cuenta_id").remove("cuenta_s").remove("respaldo")
                .remove("cuenta_estado").putString("guardados", "[]").putBoolean("guardados_sucio", false).apply();
            return null;
        } catch (Exception e) { return "No se pudo conectar. Revisá la señal y probá de nuevo."; }
    }

    /** Recupera la cuenta con el código de respaldo. */
    static String recuperar(Context c, String codigo) {
        try {
            // Needs no existing account, since only the recovery code is sent. On ok the recovered
            // account replaces the local one entirely, including the saved list. Any unsent local
            // changes are discarded when the dirty flag is cleared.
            JSONObject r = pedir("POST", "/presente/recuperar", new JSONObject().put("respaldo", codigo));
            if (!r.optBoolean("ok")) return r.optString("error", "No se pudo recuperar.");
            prefs(c).edit()
                .putString("cuenta_id", r.optString("id"))
                .putString("cuenta_s",  r.optString("s"))
                .putString("respaldo",  r.optString("respaldo"))
                .putString("guardados", r.optJSONArray("guardados") == null ? "[]" : r.optJSONArray("guardados").toString())
                .putBoolean("guardados_sucio", false)
                .putBoolean("llavero_restaurar", true)
                .apply();
            return null;
        } catch (Exception e) { return "No se pudo conectar. Revisá la señal y probá de nuevo."; }
    }

    // === Llavero en el servidor: agendas, clubes, pedidos, reservas y entradas de la
    // cuenta; tras recuperar la cuenta se vuelven a bajar al celular. ===

    /** Las llaves de este celular (con marca+nombre para pintar sin red). */
    static JSONArray llavesLocales(Context c) {
        // Builds one entry per local item from six sources, each tagged with a tipo: agenda, club,
        // pedido, reserva_neg, reserva_estac and entrada. An exception in any source stops
        // collecting at that point and returns what was gathered so far.
        JSONArray out = new JSONArray();
        try {
            for (Agendas.Agenda a : Agendas.todas(c))
                out.put(llave("agenda", a.cred, a.marca, a.nombre, 0));
            for (Clubes.Club cl : Clubes.todas(c))
                out.put(llave("club", cl.cred, cl.marca, cl.club, 0));
            JSONArray hist = pedidosHechos(c);
            for (int i = 0; i < hist.length(); i++) {
                JSONObject p = hist.optJSONObject(i);
                out.put(llave("pedido", p.optString("token"), p.optString("marca"),
                               p.optString("negocio"), p.optLong("ts")));
            }
            JSONArray pn = pedidosNeg(c);
            for (int i = 0; i < pn.length(); i++) {
                JSONObject p = pn.optJSONObject(i);
                out.put(llave("reserva_neg", p.optString("token"), p.optString("marca"),
                               p.optString("negocio"), p.optLong("ts")));
            }
            // Parking reservations come through misReservas, so only those from the last 24 hours
            // become keys.
            JSONArray res = misReservas(c);
            for (int i = 0; i < res.length(); i++) {
                JSONObject p = res.optJSONObject(i);
                // Parking reservations keep the place name under "nombre", while the other
                // histories use "negocio". Both end up in the key's "nombre".
                out.put(llave("reserva_estac", p.optString("token"), p.optString("marca"),
                               p.optString("nombre"), p.optLong("ts")));
            }
            JSONArray ent = misEntradas(c);
            for (int i = 0; i < ent.length(); i++) {
                JSONObject en = ent.optJSONObject(i);
                out.put(llave("entrada", en.optString("token"), en.optString("marca"),
                               en.optString("negocio"), en.optLong("ts")));
            }
        } catch (Exception e) {}
        return out;
    }
    /**
     * ts is left out when it is not positive, which is always the case for agendas and clubs.
     * restaurar then reads it back as 0.
     */
    private static JSONObject llave(String tipo, String llave, String marca, String nombre, long ts) throws Exception {
        JSONObject o = new JSONObject().put("tipo", tipo).put("llave", llave)
            .put("marca", marca).put("nombre", nombre);
        if (ts > 0) o.put("ts", ts);
        return o;
    }

    /** Sube el llavero; si quedó marcado para restaurar, baja las llaves que faltan.
     *  true = se restauró algo. */
    static boolean sincronizarLlavero(Context c) {
        try {
            // The local keys are uploaded on every call. The server's returned list is used only
            // when llavero_restaurar is set, which recuperar and verificarCodigo do after a
            // recovery.
            if (!asegurarCuenta(c)) return false;
            String id = prefs(c).getString("cuenta_id", ""), s = prefs(c).getString("cuenta_s", "");
            JSONObject r = pedir("POST", "/presente/llavero", new JSONObject()
                    .put("id", id).put("s", s).put("llaves", llavesLocales(c)));
            if (!r.optBoolean("ok")) return false;
            if (!prefs(c).getBoolean("llavero_restaurar", false)) return false;
            boolean ok = restaurar(c, r.optJSONArray("llaves"));
            // The flag is cleared after one restore attempt even if no key could be fetched, so
            // restoring runs once per recovery. An exception before this line leaves the flag set
            // for the next call.
            prefs(c).edit().putBoolean("llavero_restaurar", false).apply();
            return ok;
        } catch (Exception e) { return false; }
    }

    /** Baja al celular las llaves remotas que no están en local. */
    private static boolean restaurar(Context c, JSONArray remotas) {
        if (remotas == null) return false;
        // Local keys are indexed as "tipo|llave", so a remote key already on the device is skipped
        // without any network call. For example, an agenda with cred "A7" is indexed as
        // "agenda|A7".
        java.util.Set<String> tengo = new java.util.HashSet<>();
        JSONArray locales = llavesLocales(c);
        for (int i = 0; i < locales.length(); i++)
            tengo.add(locales.optJSONObject(i).optString("tipo") + "|" + locales.optJSONObject(i).optString("llave"));
        boolean hubo = false;
        for (int i = 0; i < remotas.length(); i++) {
            JSONObject l = remotas.optJSONObject(i);
            if (l == null) continue;
            String tipo = l.optString("tipo"), llave = l.optString("llave");
            String marca = l.optString("marca"), nombre = l.optString("nombre");
            if (tengo.contains(tipo + "|" + llave)) continue; // ya la tenés local, sin red
            try {
                switch (tipo) {
                    case "agenda":
                        // Agendas and clubs are also skipped when one already exists for that
                        // marca, even if it has a different credential.
                        if (Agendas.porMarca(c, marca) != null) break;
                        JSONObject ra = pedir("GET", "/agenda/app/estado?cred=" + Uri.encode(llave), null);
                        if (!ra.optBoolean("ok")) break;
                        // The state fetched with the credential is stored with "cred" added and
                        // "_codigo" removed before it reaches the local constructor.
                        ra.remove("_codigo"); ra.put("cred", llave);
                        Agendas.poner(c, new Agendas.Agenda(ra));
                        hubo = true; break;
                    case "club":
                        if (Clubes.porMarca(c, marca) != null) break;
                        JSONObject rc = pedir("GET", "/club/app/estado?cred=" + Uri.encode(llave), null);
                        if (!rc.optBoolean("ok")) break;
                        rc.remove("_codigo"); rc.put("cred", llave);
                        Clubes.poner(c, new Clubes.Club(rc));
                        hubo = true; break;
                    case "pedido":
                        // A restored order keeps the key's ts and takes etapa from the reply, or
                        // from estado when etapa is missing. etapa and vivo then see the same
                        // stage they would for a freshly placed order.
                        JSONObject rp = pedir("GET", "/presente/negocio/pedido?t=" + Uri.encode(llave), null).optJSONObject("pedido");
                        if (rp == null) break;
                        JSONArray ha = pedidosHechos(c);
                        ha.put(new JSONObject().put("token", llave).put("marca", marca).put("negocio", nombre)
                            .put("ts", l.optLong("ts")).put("etapa", rp.optString("etapa", rp.optString("estado")))
                            .put("estado", rp.optString("estado")).put("numero", rp.optInt("numero")));
                        prefs(c).edit().putString("pedidos_hechos", ha.toString()).apply();
                        hubo = true; break;
                    case "reserva_neg":
                        JSONObject rn = pedir("GET", "/presente/negocio/reserva?t=" + Uri.encode(llave), null).optJSONObject("reserva");
                        if (rn == null) break;
                        // Business reservations go through guardarPedidoNeg, so its 60-day date
                        // cutoff and same-token replacement apply here as well.
                        guardarPedidoNeg(c, rn); hubo = true; break;
                    case "reserva_estac":
                        if (System.currentTimeMillis() - l.optLong("ts") > 24 * 3600000L) break; // <24h
                        // Parking reservations are rebuilt only from the key, without a network
                        // call. The key's ts keeps the same 24-hour expiry that misReservas
                        // applies.
                        guardarReserva(c, new JSONObject().put("marca", marca).put("nombre", nombre)
                            .put("token", llave).put("ts", l.optLong("ts")));
                        hubo = true; break;
                    case "entrada":
                        JSONObject re = pedir("GET", "/presente/entradas?t=" + Uri.encode(llave), null).optJSONObject("entrada");
                        if (re == null) break;
                        // Tickets go through guardarEntrada, which flattens the fetched ticket and
                        // drops records older than 120 days.
                        guardarEntrada(c, llave, re); hubo = true; break;
                }
            } catch (Exception e) {}
        }
        return hubo;
    }

    // === Novedades en segundo plano ===

    /** Avisa como notificación si algún lugar guardado publicó una promoción nueva.
     *  La primera pasada registra lo existente sin avisar. */
    static void avisarPromos(Context c) {
        // The marcas of all saved places are joined with commas into one request. For example,
        // saved "a1" and "b2" become "a1,b2". With nothing saved, no request is made.
        StringBuilder ids = new StringBuilder();
        JSONArray g = guardados(c);
        for (int i = 0; i < g.length(); i++) {
            String m = g.optJSONObject(i).optString("marca");
            if (!m.isEmpty()) ids.append(ids.length() > 0 ? "," : "").append(m);
        }
        if (ids.length() == 0) return;
        try {
            JSONObject r = pedir("GET", "/presente/novedades?marcas=" + Uri.encode(ids.toString()), null);
            JSONArray promos = r.optJSONArray("promos");
            if (promos == null) return;
            SharedPreferences p = prefs(c);
            // Promociones y publicaciones del muro ("m_") llevan cada una su propio visto.
            boolean pBase = p.contains("promos_vistas"), mBase = p.contains("muro_vistas");
            java.util.Set<String> pv = new java.util.HashSet<>(p.getStringSet("promos_vistas", new java.util.HashSet<>()));
            java.util.Set<String> mv = new java.util.HashSet<>(p.getStringSet("muro_vistas", new java.util.HashSet<>()));
            boolean cambio = false;
            for (int i = 0; i < promos.length(); i++) {
                JSONObject pr = promos.optJSONObject(i);
                String key = pr.optString("marca") + "|" + pr.optString("id");
                // Ids beginning with "m_" are tracked in muro_vistas and all others in
                // promos_vistas, so each kind has its own first-pass baseline.
                boolean esMuro = pr.optString("id").startsWith("m_");
                java.util.Set<String> conjunto = esMuro ? mv : pv;
                // add returns true only for a key not seen before, so a promotion is notified only
                // on the first pass that finds it.
                if (conjunto.add(key)) {
                    cambio = true;
                    if (esMuro ? mBase : pBase) notificarPromo(c, pr, false);
                }
            }
            // The sets are also saved when one did not exist yet. An empty first result therefore
            // still creates the baseline, and later passes do notify.
            if (cambio || !pBase || !mBase)
                p.edit().putStringSet("promos_vistas", pv).putStringSet("muro_vistas", mv).apply();
        } catch (Exception e) {}
    }

    static final String CANAL_PROMOS = "promos";
    /** Notificación en el canal de promociones; con soloTitulo, el título va sin el negocio. */
    static void notificarPromo(Context c, JSONObject pr, boolean soloTitulo) {
        // The channel is created on first use. Notification channels and the channel-id builder
        // below need Android API level 26 or later.
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CANAL_PROMOS) == null)
            nm.createNotificationChannel(new NotificationChannel(CANAL_PROMOS,
                "Promociones de tus lugares", NotificationManager.IMPORTANCE_DEFAULT));
        String marca = pr.optString("marca");
        // Qué abre la notificación viene en "abrir"; si no, la ficha del lugar.
        String titulo = soloTitulo ? pr.optString("titulo")
            : pr.optString("negocio") + ": " + pr.optString("titulo");
        // An empty or missing text is replaced by a generic line, so the notification body is
        // never blank.
        String texto  = pr.optString("texto", "");
        if (texto.isEmpty()) texto = "Nueva promoción en uno de tus lugares.";
        // NEW_TASK is required because c may not be an activity. CLEAR_TOP brings an existing
        // Principal forward instead of stacking another one.
        android.content.Intent i = new android.content.Intent(c, Principal.class)
            .putExtra("abrir", pr.optString("abrir", "g:" + marca))
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code and the notification id both hash marca plus id. A repeated promo
        // therefore replaces its earlier notification and, through FLAG_UPDATE_CURRENT, its extras
        // instead of adding another.
        android.app.PendingIntent pi = android.app.PendingIntent.getActivity(c,
            (marca + pr.optString("id")).hashCode(), i,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, CANAL_PROMOS)
            .setSmallIcon(R.drawable.ic_notif).setContentTitle(titulo).setContentText(texto)
            .setStyle(new Notification.BigTextStyle().bigText(texto))
            .setAutoCancel(true).setContentIntent(pi);
        // A SecurityException from notify is ignored, so a background pass keeps running when
        // posting is not allowed.
        try { nm.notify((marca + pr.optString("id")).hashCode(), b.build()); }
        catch (SecurityException ignorada) {}
    }

    // === Consultas: preguntar a los locales y leer sus respuestas. ===

    /** Escribirle a un local: manda la consulta con el nombre y, si hay, la ubicación. */
    static JSONObject escribirleA(Context c, String marca, String texto,
            String nombre, double[] coords) throws Exception {
        // coords must hold the latitude at index 0 and the longitude at index 1; a null array
        // sends no location. Account creation is attempted first, and its exception reaches the
        // caller.
        asegurarCuenta(c);
        JSONObject body = new JSONObject().put("marca", marca).put("texto", texto).put("nombre", nombre).put("prueba", PRUEBA);
        if (coords != null) body.put("lat", coords[0]).put("lon", coords[1]);
        return pedir("POST", "/presente/consultas", conCuenta(c, body));
    }

    // === Consulta abierta a los lugares de alrededor, por ubicación. usaConsultas marca
    // que ya se usó la función (así avisarConsultas consulta la red). ===
    static JSONObject publicarConsulta(Context c, String texto, String nombre, double lat, double lon) throws Exception {
        // Posts to the same endpoint as escribirleA but without a marca. The coordinates are
        // required and are sent for any nearby place.
        asegurarCuenta(c);
        return pedir("POST", "/presente/consultas", conCuenta(c, new JSONObject()
            .put("texto", texto).put("nombre", nombre).put("lat", lat).put("lon", lon).put("prueba", PRUEBA)));
    }
    /**
     * In this class only usaConsultas sets consultas_usa, and only to true. avisarConsultas reads
     * it before making any request.
     */
    static boolean usaConsultasYa(Context c) { return prefs(c).getBoolean("consultas_usa", false); }
    static void usaConsultas(Context c) { prefs(c).edit().putBoolean("consultas_usa", true).apply(); }

    static JSONObject misConsultas(Context c) throws Exception {
        asegurarCuenta(c);
        // Returns the raw reply, ok and _codigo included. avisarConsultas reads its "consultas"
        // array.
        return pedir("GET", "/presente/consultas?" + conCuentaQ(c), null);
    }

    /** Una consulta completa. */
    static JSONObject consulta(Context c, String hiloId) throws Exception {
        // Unlike misConsultas, no account is ensured here. The stored credentials are sent as they
        // are, with the thread id encoded.
        return pedir("GET", "/presente/consulta?" + conCuentaQ(c) + "&c=" + Uri.encode(hiloId), null);
    }

    /** El cliente responde en su hilo con ese local. */
    static JSONObject mensajeConsulta(Context c, String hiloId, String local, String texto) throws Exception {
        return pedir("POST", "/presente/consulta/mensaje",
            conCuenta(c, new JSONObject().put("c", hiloId).put("local", local).put("texto", texto)));
    }

    /** Marca como leídos los mensajes del local en el hilo. Si falla, se ignora. */
    static void leidoConsulta(Context c, String hiloId, String local) {
        // Any failure is swallowed, so the caller cannot tell whether the thread was marked as
        // read.
        try { pedir("POST", "/presente/consulta/leido", conCuenta(c, new JSONObject().put("c", hiloId).put("local", local))); }
        catch (Exception e) {}
    }

    /** Cierra la consulta. */
    static JSONObject cerrarConsulta(Context c, String hiloId) throws Exception {
        return pedir("POST", "/presente/consulta/cerrar", conCuenta(c, new JSONObject().put("c", hiloId)));
    }

    /** Avisa como notificación cada respuesta nueva sin leer de un local en tus consultas.
     *  true = hubo alguna. */
    static boolean avisarConsultas(Context c) {
        try {
            // Two local checks come first. With no account, or if the feature has never been used,
            // no request is made at all.
            if (prefs(c).getString("cuenta_id", "").isEmpty()) return false;
            if (!prefs(c).getBoolean("consultas_usa", false)) return false; // función sin usar: cero red
            JSONObject crudo = misConsultas(c);
            if (!crudo.optBoolean("ok")) return false;
            JSONObject avisadas;
            // consultas_avisadas maps "consultaId|local" to the ts of the last reply already
            // notified. A corrupt value restarts the map from empty, so current unread replies are
            // notified again.
            try { avisadas = new JSONObject(prefs(c).getString("consultas_avisadas", "{}")); }
            catch (Exception e) { avisadas = new JSONObject(); }
            boolean cambio = false;
            JSONArray arr = crudo.optJSONArray("consultas");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject co = arr.optJSONObject(i);
                JSONArray hilos = co.optJSONArray("hilos");
                for (int h = 0; hilos != null && h < hilos.length(); h++) { // un aviso por hilo
                    JSONObject hilo = hilos.optJSONObject(h), ultimo = hilo.optJSONObject("ultimo");
                    // Threads with no unread messages or no last message are skipped and leave the
                    // map unchanged.
                    if (hilo.optInt("sin_leer") <= 0 || ultimo == null) continue;
                    String clave = co.optString("id") + "|" + hilo.optString("local");
                    // A reply is notified only when its ts is newer than the stored one. For
                    // example, a stored 1000 and a last reply at 1500 notifies and stores 1500,
                    // and the next pass with 1500 skips it.
                    if (avisadas.optLong(clave) >= ultimo.optLong("ts")) continue;
                    avisadas.put(clave, ultimo.optLong("ts"));
                    JSONObject lugar = hilo.optJSONObject("lugar");
                    // A non-null price is rounded and formatted with Argentine grouping and placed
                    // before the reply text. For example, 12500.4 becomes "$ 12.500 · ".
                    String plata = hilo.isNull("precio") ? "" : ("$ " + java.text.NumberFormat
                        .getIntegerInstance(java.util.Locale.forLanguageTag("es-AR"))
                        .format(Math.round(hilo.optDouble("precio"))) + " · ");
                    // The promo notifier is reused with soloTitulo true, so the title has no
                    // business prefix. Marca "consulta" plus the thread key gives each thread its
                    // own notification id, and "abrir" points at that thread.
                    notificarPromo(c, new JSONObject().put("marca", "consulta").put("id", clave).put("negocio", "")
                        .put("titulo", (lugar == null ? "Un local" : lugar.optString("nombre")) + " te respondió")
                        .put("texto", plata + ultimo.optString("texto"))
                        .put("abrir", "consulta:" + co.optString("id") + "|" + hilo.optString("local")), true);
                    cambio = true;
                }
            }
            // The map is written even when nothing was notified, and the return value reports only
            // whether a notification went out.
            prefs(c).edit().putString("consultas_avisadas", avisadas.toString()).apply();
            return cambio;
        } catch (Exception e) { return false; }
    }

    // === Productos de los locales, con distancia desde el usuario. ===

    /** Busca productos de los locales; lat/lon opcionales. */
    static JSONObject buscarProductos(String q, Double lat, Double lon) throws Exception {
        // The search text is URL-encoded. Coordinates are added only when lat is given, and lon is
        // then sent without a separate check.
        return pedir("GET", "/presente/productos?q=" + Uri.encode(q)
            + (lat != null ? "&lat=" + lat + "&lon=" + lon : "") + conPrueba("&"), null);
    }

    // === Entradas: cartelera, funciones y compra. ===

    static JSONObject cartelera(String marca) throws Exception {
        // The billboard request carries only the place and the optional test code.
        return pedir("GET", "/presente/cartelera?marca=" + Uri.encode(marca) + conPrueba("&"), null);
    }
    static JSONObject funcion(String marca, String id) throws Exception {
        return pedir("GET", "/presente/funcion?marca=" + Uri.encode(marca) + "&id=" + Uri.encode(id) + conPrueba("&"), null);
    }
    /** Compra con butacas concretas o por cantidad. */
    static JSONObject comprarEntradas(String marca, String funcion, JSONArray butacas,
            int cantidad, String nombre, String tel) throws Exception {
        JSONObject p = new JSONObject().put("marca", marca).put("funcion", funcion)
            .put("nombre", nombre).put("tel", tel);
        // Explicit seats take priority. A non-empty butacas array is sent and cantidad is ignored;
        // otherwise only cantidad is sent.
        if (butacas != null && butacas.length() > 0) p.put("butacas", butacas);
        else p.put("cantidad", cantidad);
        // prueba is included only when a test code is loaded.
        if (!PRUEBA.isEmpty()) p.put("prueba", PRUEBA);
        return pedir("POST", "/presente/entradas/comprar", p);
    }
    static JSONObject entrada(String token) throws Exception {
        // Token-only request with no account, used by restaurar to rebuild tickets from keys.
        return pedir("GET", "/presente/entradas?t=" + Uri.encode(token), null);
    }
    static JSONObject cancelarEntrada(String token) throws Exception {
        return pedir("POST", "/presente/entradas/cancelar", new JSONObject().put("t", token));
    }
    static JSONArray misEntradas(Context c) {
        // A missing or corrupt stored value gives an empty array.
        try { return new JSONArray(prefs(c).getString("entradas", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }
    /** Guarda/actualiza la entrada; descarta las de más de 120 días. */
    static void guardarEntrada(Context c, String token, JSONObject e) {
        try {
            // Flattens the server's ticket into one record from its funcion, obra and lugar parts.
            // Missing parts become empty strings, and ts comes from "alta", or from the current
            // time when "alta" is absent.
            JSONObject f = e.optJSONObject("funcion"), ob = e.optJSONObject("obra"), lu = e.optJSONObject("lugar");
            JSONObject rec = new JSONObject()
                .put("token", token).put("estado", e.optString("estado"))
                .put("codigo", e.isNull("codigo") ? "" : e.optString("codigo"))
                .put("titulo", ob == null ? "" : ob.optString("titulo"))
                .put("poster", (ob != null && !ob.isNull("poster")) ? ob.optString("poster") : "")
                .put("fecha",  f == null ? "" : f.optString("fecha"))
                .put("hora",   f == null ? "" : f.optString("hora"))
                .put("sala",   f == null ? "" : f.optString("sala"))
                .put("negocio", lu == null ? "" : lu.optString("nombre"))
                .put("marca",  lu != null ? lu.optString("marca") : "")
                .put("cantidad", e.optInt("cantidad"))
                .put("butacas", e.optJSONArray("butacas") == null ? new JSONArray() : e.optJSONArray("butacas"))
                .put("usada",  e.optBoolean("usada"))
                .put("ts",     e.optLong("alta", System.currentTimeMillis()));
            JSONArray todas = misEntradas(c), out = new JSONArray();
            // Records with a ts at or before 120 days ago (10,368,000,000 ms) are dropped. A
            // record with the same token is always replaced, and the new record is appended last.
            long corte = System.currentTimeMillis() - 120L*24*3600*1000L; // ~4 meses
            for (int i = 0; i < todas.length(); i++) {
                JSONObject x = todas.optJSONObject(i);
                if (x == null) continue;
                if (token.equals(x.optString("token"))) continue;
                if (x.optLong("ts") > corte) out.put(x);
            }
            out.put(rec);
            prefs(c).edit().putString("entradas", out.toString()).apply();
        } catch (Exception ig) {}
    }
    /** La entrada pagada o pendiente de pago, de hoy o futura, para ese lugar. */
    static JSONObject miEntrada(Context c, String marca) {
        // Dates are compared as yyyy-MM-dd strings, which sort the same way as the dates they
        // encode, so any show dated today or later passes the check.
        String hoy = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date());
        JSONArray todas = misEntradas(c);
        // Scanning from the end returns the most recently stored match, because guardarEntrada
        // appends each new record.
        for (int i = todas.length() - 1; i >= 0; i--) {      // la más reciente primero
            JSONObject x = todas.optJSONObject(i);
            if (x == null) continue;
            if (marca.equals(x.optString("marca")) && x.optString("fecha").compareTo(hoy) >= 0
                && ("pagada".equals(x.optString("estado")) || "esperando_pago".equals(x.optString("estado"))))
                return x;
        }
        return null;
    }

    // === Reservas en negocios. ===

    public static JSONObject reservarNegocio(String marca, String nombre, String tel,
            String fecha, String hora, int personas, String nota) throws Exception {
        // Nothing is stored locally here. The local list grows only through guardarPedidoNeg.
        return pedir("POST", "/presente/negocio/reservar", new JSONObject()
            .put("marca", marca).put("nombre", nombre).put("tel", tel)
            .put("fecha", fecha).put("hora", hora).put("personas", personas).put("nota", nota));
    }
    public static JSONObject cancelarReservaNegocio(String token) throws Exception {
        return pedir("POST", "/presente/negocio/reserva/cancelar", new JSONObject().put("t", token));
    }

    // Mis reservas de negocio en este celular (las de los últimos 60 días).
    static JSONArray pedidosNeg(Context c) {
        // Any parse failure yields an empty array.
        try { return new JSONArray(prefs(c).getString("pedidos_neg", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }
    static void guardarPedidoNeg(Context c, JSONObject p) {
        // The cutoff here is a date, not a timestamp. Entries whose fecha is earlier than the day
        // 60 days ago are dropped, an entry with the same token is replaced, and p goes last. An
        // entry without fecha compares as an empty string and is dropped.
        JSONArray todas = pedidosNeg(c), out = new JSONArray();
        String corte = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
            .format(new java.util.Date(System.currentTimeMillis() - 60L*24*3600*1000L)); // ~2 meses de historial
        for (int i = 0; i < todas.length(); i++) {
            JSONObject x = todas.optJSONObject(i);
            if (x.optString("token").equals(p.optString("token"))) continue;
            if (x.optString("fecha").compareTo(corte) >= 0) out.put(x);
        }
        out.put(p);
        prefs(c).edit().putString("pedidos_neg", out.toString()).apply();
    }
    /** Mi reserva pendiente o confirmada, de hoy o futura, en ese lugar. */
    static JSONObject miPedidoNeg(Context c, String marca) {
        // Scanning backwards returns the latest pending or confirmed reservation for this place.
        // Past dates and other states are ignored.
        String hoy = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date());
        JSONArray todas = pedidosNeg(c);
        for (int i = todas.length() - 1; i >= 0; i--) {
            JSONObject x = todas.optJSONObject(i);
            if (marca.equals(x.optString("marca")) && x.optString("fecha").compareTo(hoy) >= 0
                    && ("pendiente".equals(x.optString("estado")) || "confirmada".equals(x.optString("estado"))))
                return x;
        }
        return null;
    }

    /** Avisa cuando una reserva se confirmó o fue rechazada (solo las pendientes o
     *  confirmadas con fecha ≥ hoy). true = alguna cambió. */
    static boolean avisarReservasNeg(Context c) {
        // The day string is computed once, so every reservation in the pass is judged against the
        // same date.
        String hoy = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date());
        JSONArray todas = pedidosNeg(c);
        boolean hubo = false;
        for (int i = 0; i < todas.length(); i++) {
            JSONObject p = todas.optJSONObject(i);
            String estado = p.optString("estado");
            if (p.optString("fecha").compareTo(hoy) < 0) continue;          // pasada: ni red
            if (!"pendiente".equals(estado) && !"confirmada".equals(estado)) continue;
            try {
                JSONObject r = pedir("GET", "/presente/negocio/reserva?t=" + Uri.encode(p.optString("token")), null).optJSONObject("reserva");
                // A reply with the same estado changes nothing. A different one is saved over the
                // local entry, so the next pass compares against the new state.
                if (r == null || r.optString("estado").equals(estado)) continue;
                hubo = true; guardarPedidoNeg(c, r);
                // Only confirmada and rechazada produce a notification; any other new state is
                // saved without notifying. The id "res" plus the token keeps one notification per
                // reservation.
                String titulo = "confirmada".equals(r.optString("estado")) ? "\u2713 " + r.optString("negocio") + " confirmó tu reserva"
                    : "rechazada".equals(r.optString("estado")) ? r.optString("negocio") + " no puede recibirte" : null;
                if (titulo != null) notificarPromo(c, new JSONObject().put("marca", r.optString("marca")).put("id", "res" + r.optString("token"))
                    .put("negocio", "").put("titulo", titulo).put("texto", fechaLinda(r.optString("fecha")) + " · " + r.optString("hora") + " h" + (r.optString("respuesta").isEmpty() ? "" : " — " + r.optString("respuesta"))), true);
            } catch (Exception e) {}
        }
        return hubo;
    }
    static String fechaLinda(String iso) {
        // Turns yyyy-MM-dd into a Spanish weekday, day and month text. Anything that cannot be
        // parsed is returned unchanged.
        try { return new java.text.SimpleDateFormat("EEE d 'de' MMMM", new java.util.Locale("es","AR"))
                .format(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).parse(iso)); }
        catch (Exception e) { return iso; }
    }

    /** Las URLs pueden venir absolutas o relativas a la raíz del panel. */
    static String absoluta(String u) {
        // Empty input, null or the literal string "null" all give "". A value that already starts
        // with http is returned untouched.
        if (u == null || u.isEmpty() || "null".equals(u)) return "";
        if (u.startsWith("http")) return u;
        // The panel root is built from API by removing a trailing v1 or api/v1 segment and
        // swapping the api host for the panel host. A relative path gets a leading slash if it
        // lacks one.
        String raiz = API.replaceAll("/(api/)?v1/?$", "").replace("://api.lugares.example", "://panel.lugares.example");
        return raiz + (u.startsWith("/") ? u : "/" + u);
    }

    // === Pedidos a negocios: la página de pedir vive en el panel; acá solo se arma la URL. ===
    static String paginaPedir() { return absoluta("/pedir-presente.html"); }
    // Pedidos hechos desde este celular (últimos 60 días), para seguir su estado.
    static JSONArray pedidosHechos(Context c) {
        // A corrupt stored value gives an empty history instead of an exception.
        try { return new JSONArray(prefs(c).getString("pedidos_hechos", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }
    static void anotarPedido(Context c, String token, String marca, String negocio) {
        // Entries older than 60 days by ts are dropped, and an entry with the same token is
        // replaced. token must be non-null because equals is called on it.
        JSONArray todas = pedidosHechos(c), out = new JSONArray();
        long corte = System.currentTimeMillis() - 60L*24*3600*1000L;
        for (int i = 0; i < todas.length(); i++) {
            JSONObject x = todas.optJSONObject(i);
            if (token.equals(x.optString("token"))) continue;
            if (x.optLong("ts") > corte) out.put(x);
        }
        // Every new order starts as esperando_pago. etapa turns that into "pagar", so vivo counts
        // the order as live and avisarPedidos starts polling it.
        try { out.put(new JSONObject().put("token", token).put("marca", marca).put("negocio", negocio)
                .put("estado", "esperando_pago").put("ts", System.currentTimeMillis())); } catch (Exception e) {}
        prefs(c).edit().putString("pedidos_hechos", out.toString()).apply();
    }
    /** El pedido vivo de este local hecho en las últimas 8 h, o null. */
    static JSONObject miPedidoVivo(Context c, String marca) {
        // Only orders from the last 8 hours (28,800,000 ms) count, and the scan runs newest first.
        JSONArray todas = pedidosHechos(c);
        long corte = System.currentTimeMillis() - 8L*3600*1000L;
        for (int i = todas.length() - 1; i >= 0; i--) {
            JSONObject x = todas.optJSONObject(i);
            if (marca.equals(x.optString("marca")) && x.optLong("ts") > corte && vivo(x)) return x;
        }
        return null;
    }
    private static String etapa(JSONObject x) {
        // A stored etapa takes priority. Otherwise esperando_pago becomes "pagar", en_cocina
        // becomes "preparando", and any other estado passes through unchanged.
        String e = x.optString("etapa", ""); if (!e.isEmpty()) return e;
        String est = x.optString("estado");
        return "esperando_pago".equals(est) ? "pagar" : "en_cocina".equals(est) ? "preparando" : est;
    }
    private static boolean vivo(JSONObject x) {
        String e = etapa(x);
        // Five stages count as live. Any other stage makes miPedidoVivo ignore the order and
        // avisarPedidos stop querying it.
        return "pagar".equals(e) || "preparando".equals(e) || "listo".equals(e)
            || "listo_envio".equals(e) || "en_camino".equals(e);
    }
    /**
     * Exposes the private etapa mapping to other classes in the package.
     */
    static String etapaDe(JSONObject x) { return etapa(x); }

    /** Sigue los pedidos vivos: por cada uno con etapa cambiada, guarda lo nuevo y
     *  avisa si salió en camino o está listo. true = alguno cambió. */
    static boolean avisarPedidos(Context c) {
        JSONArray todas = pedidosHechos(c);
        // Same 8-hour window as miPedidoVivo, so the polling and the displayed order cover the
        // same orders.
        long corte = System.currentTimeMillis() - 8L*3600*1000L;
        boolean hubo = false;
        for (int i = 0; i < todas.length(); i++) {
            JSONObject p = todas.optJSONObject(i);
            String antes = etapa(p);
            // Orders older than 8 hours, or no longer live, are not queried.
            if (p.optLong("ts") < corte || !vivo(p)) continue;
            try {
                JSONObject r = pedir("GET", "/presente/negocio/pedido?t=" + Uri.encode(p.optString("token")), null).optJSONObject("pedido");
                if (r == null) continue;
                // The server's etapa, or its estado when etapa is missing, is compared with the
                // stored stage as computed by etapa().
                String ahora = r.optString("etapa", r.optString("estado"));
                if (ahora.equals(antes)) continue;
                hubo = true;
                // The entry is updated in place inside todas, so writing todas at the end saves
                // every change from this pass.
                p.put("etapa", ahora).put("estado", r.optString("estado"));
                JSONObject envio = r.optJSONObject("envio");
                // En camino con datos de envío: avisa quién lo lleva y el código de entrega.
                if ("en_camino".equals(ahora) && envio != null) {
                    // The notification id "cam" plus the token differs from the "ped" id used for
                    // ready orders, so both notifications can exist for one order. The delivery
                    // code comes from the reply's "pin".
                    notificarPromo(c, new JSONObject().put("marca", p.optString("marca"))
                        .put("id", "cam" + p.optString("token")).put("negocio", "")
                        .put("abrir", "pedido:" + p.optString("token") + "|" + p.optString("marca"))
                        .put("titulo", "🛵 Tu pedido está en camino")
                        .put("texto", (envio.isNull("cadete") ? "Sale" : "Lo lleva " + envio.optString("cadete"))
                            + " desde " + p.optString("negocio") + ". Cuando llegue, dale el código "
                            + envio.optString("pin") + "."), true);
                }
                // Listo: avisa que se retira en el mostrador.
                if ("listo".equals(ahora))
                    notificarPromo(c, new JSONObject().put("marca", p.optString("marca"))
                        .put("id", "ped" + p.optString("token")).put("negocio", "")
                        .put("abrir", "pedido:" + p.optString("token") + "|" + p.optString("marca"))
                        .put("titulo", "¡Tu pedido " + r.optInt("numero") + " está listo!")
                        .put("texto", "Retiralo en el mostrador de " + p.optString("negocio") + "."), true);
            } catch (Exception e) { /* a la vuelta */ }
        }
        // Storage is rewritten only when at least one order changed stage.
        if (hubo) prefs(c).edit().putString("pedidos_hechos", todas.toString()).apply();
        return hubo;
    }

    /** Sumarse a la agenda del negocio. */
    static JSONObject sumarme(Context c, String marca, String nombre, String tel) throws Exception {
        // Unlike most calls here, the account credentials go directly into the body instead of
        // through conCuenta. An exception from asegurarCuenta reaches the caller.
        asegurarCuenta(c);
        return pedir("POST", "/agenda/app/sumarme", new JSONObject()
            .put("marca", marca).put("nombre", nombre).put("tel", tel)
            .put("id", prefs(c).getString("cuenta_id", ""))
            .put("s",  prefs(c).getString("cuenta_s", "")));
    }

    // === Fila virtual: sacar número en un local y seguir su estado. ===

    /** Saca número en la fila indicada; con coords se manda también la ubicación y su precisión. */
    static JSONObject sacarNumero(Context c, String marca, String etiqueta, double[] coords, float precision) throws Exception {
        asegurarCuenta(c);
        JSONObject p = new JSONObject().put("marca", marca).put("fila", etiqueta)
            .put("id", prefs(c).getString("cuenta_id", ""))
            .put("s",  prefs(c).getString("cuenta_s", ""));
        // The location accuracy is rounded to a whole number. coords follows the same layout as in
        // escribirleA.
        if (coords != null) p.put("lat", coords[0]).put("lon", coords[1])
            .put("precision", Math.round(precision));
        JSONObject r = pedir("POST", "/presente/numero", p);
        JSONObject n = r.optJSONObject("numero");
        // The number is saved under the marca as its key, so a second number taken at the same
        // place replaces the first one locally.
        if (r.optBoolean("ok") && n != null) guardarNumero(c, marca, n);
        return r;
    }

    /** Estado de un número. null = no se pudo consultar. */
    static JSONObject estadoNumero(String token) {
        // Any exception becomes null, which avisarNumeros treats as "try again on the next pass".
        try { return pedir("GET", "/presente/numero?t=" + Uri.encode(token), null); }
        catch (Exception e) { return null; }
    }

    // === Mis números guardados: "numeros" = { clave → número + momento en que se guardó }. ===
    private static JSONObject numeros(Context c) {
        // A missing or corrupt value gives an empty map.
        try { return new JSONObject(prefs(c).getString("numeros", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }
    static void guardarNumero(Context c, String clave, JSONObject n) {
        JSONObject m = numeros(c);
        // The save time is written into n itself under "guardado". miNumero uses it for the
        // 14-hour limit.
        try { m.put(clave, n.put("guardado", System.currentTimeMillis())); } catch (Exception e) {}
        prefs(c).edit().putString("numeros", m.toString()).apply();
    }
    static void olvidarNumero(Context c, String clave) {
        JSONObject m = numeros(c); m.remove(clave);
        prefs(c).edit().putString("numeros", m.toString()).apply();
    }
    /** Mi número vigente de esta clave (esperando o llamado, guardado hace 14 h o menos), o null. */
    static JSONObject miNumero(Context c, String clave) {
        // The limit is 50,400,000 ms. For example, a number saved 15 hours ago returns null even
        // if its state is still esperando, and so does any state other than esperando or llamado.
        JSONObject x = numeros(c).optJSONObject(clave);
        if (x == null) return null;
        String est = x.optString("estado");
        if (System.currentTimeMillis() - x.optLong("guardado") > 14L * 3600 * 1000L) return null;
        return ("esperando".equals(est) || "llamado".equals(est)) ? x : null;
    }
    /** Actualiza los números guardados contra el servidor y avisa si te llamaron.
     *  true = hubo cambios. */
    static boolean avisarNumeros(Context c) {
        JSONObject m = numeros(c);
        // Keys are copied to a list first, because entries are removed from and replaced in m
        // during the loop.
        java.util.Iterator<String> it = m.keys();
        java.util.List<String> claves = new java.util.ArrayList<>();
        while (it.hasNext()) claves.add(it.next());
        boolean hubo = false;
        for (String clave : claves) {
            JSONObject dato = miNumero(c, clave); // ya filtra vencidos/terminados
            // Expired or finished entries are removed from storage here.
            if (dato == null) { m.remove(clave); hubo = true; continue; }
            JSONObject r = estadoNumero(dato.optString("t"));
            if (r == null) continue; // a la vuelta
            JSONObject n = r.optJSONObject("numero");
            if (n == null) {
                // A reply whose codigo is "no" drops the number locally. Any other reply without a
                // numero leaves it for the next pass.
                if ("no".equals(r.optString("codigo"))) { m.remove(clave); hubo = true; }
                continue;
            }
            String antes = dato.optString("estado"), ahora = n.optString("estado");
            // Only estado, faltan and puesto are copied from the server. hubo is set even if those
            // values did not change, so storage is rewritten on every pass that has a live number.
            try { for (String k : new String[]{"estado", "faltan", "puesto"}) dato.put(k, n.opt(k)); m.put(clave, dato); }
            catch (Exception ig) {}
            hubo = true;
            // The call notification fires only on the change into llamado, not on every pass while
            // the number stays called.
            if ("llamado".equals(ahora) && !"llamado".equals(antes)) avisarLlamado(c, clave, dato);
        }
        if (hubo) prefs(c).edit().putString("numeros", m.toString()).apply();
        return hubo;
    }
    /** Notificación de llamado: a qué puesto o mostrador pasar. */
    static void avisarLlamado(Context c, String clave, JSONObject n) {
        try {
            // EsperaNumero.canales runs first, and the notification below is posted on
            // EsperaNumero.CANAL_LLAMADOS.
            EsperaNumero.canales(c);
            String puesto = n.isNull("puesto") ? "" : n.optString("puesto", "");
            String titulo = "¡Te llaman! Tu número " + n.optString("etiqueta");
            // When a puesto is present the text names it; otherwise it sends the user to the
            // counter. The local name is added whenever it is present.
            String texto = puesto.isEmpty()
                ? "Acercate al mostrador" + (n.optString("local").isEmpty() ? "." : " de " + n.optString("local") + ".")
                : "Pasá a " + puesto + (n.optString("local").isEmpty() ? "." : " en " + n.optString("local") + ".");
            android.content.Intent i = new android.content.Intent(c, Principal.class)
                .putExtra("abrir", "numero:" + clave)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Both the request code and the notification id are the hash of "num" plus the token,
            // so a repeated call notification replaces the earlier one.
            android.app.PendingIntent pi = android.app.PendingIntent.getActivity(c,
                ("num" + n.optString("t")).hashCode(), i,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = new Notification.Builder(c, EsperaNumero.CANAL_LLAMADOS)
                .setSmallIcon(R.drawable.ic_notif).setContentTitle(titulo).setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setAutoCancel(true).setContentIntent(pi)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_MAX).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            try { nm.notify(("num" + n.optString("t")).hashCode(), b.build()); }
            catch (SecurityException ig) {}
        } catch (Exception ig) {}
    }
    /** Claves con número vigente. */
    static java.util.List<String> numerosVivos(Context c) {
        java.util.List<String> out = new java.util.ArrayList<>();
        java.util.Iterator<String> it = numeros(c).keys();
        while (it.hasNext()) { String k = it.next(); if (miNumero(c, k) != null) out.add(k); }
        return out;
    }
    /** Claves donde todavía estás esperando. */
    static java.util.List<String> numerosEsperando(Context c) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Subset of numerosVivos whose state is still esperando. Numbers already called are
        // excluded.
        for (String k : numerosVivos(c)) {
            JSONObject x = miNumero(c, k);
            if (x != null && "esperando".equals(x.optString("estado"))) out.add(k);
        }
        return out;
    }
    /** Salir de la fila. null = cancelado (o no había número); si no, el motivo. */
    static String cancelarNumero(Context c, String clave) {
        JSONObject x = miNumero(c, clave);
        // With no live number there is nothing to cancel, so null is returned without a request.
        if (x == null) return null;
        try {
            JSONObject r = pedir("POST", "/presente/numero/cancelar", new JSONObject().put("t", x.optString("t")));
            // A codigo of "no" counts as already cancelled, so the local entry is removed just as
            // on ok.
            if (!r.optBoolean("ok") && !"no".equals(r.optString("codigo")))
                return r.optString("error", "No se pudo.");
        } catch (Exception e) { return "No se pudo conectar. Probá de nuevo."; }
        olvidarNumero(c, clave);
        return null;
    }
    /** Sale de todas las filas donde todavía esperás. */
    static void cancelarTodos(Context c) {
        // Only waiting numbers are cancelled. Each call's result message is discarded, so failures
        // go unreported.
        for (String k : numerosEsperando(c)) cancelarNumero(c, k);
    }
    /** La patente recordada en este celular. */
    static String miPatente(Context c) { return prefs(c).getString("patente", ""); }
    static void recordarPatente(Context c, String p) {
        prefs(c).edit().putString("patente", p).apply();
    }

    private static SharedPreferences prefs(Context c) {
        // Every stored value in this class lives in this one private preferences file, and all
        // keys share its namespace.
        return c.getSharedPreferences("mapa", Context.MODE_PRIVATE);
    }
    static void recordarme(Context c, String nombre, String tel) {
        // Overwrites the stored name and phone each time solicitar runs, including with empty
        // values.
        prefs(c).edit().putString("nombre", nombre).putString("tel", tel).apply();
    }
    static String miNombre(Context c) { return prefs(c).getString("nombre", ""); }
    static String miTel(Context c)    { return prefs(c).getString("tel", ""); }

    // Motivos de denuncia (clave + texto).
    static final String[][] MOTIVOS = {
        {"ofensiva", "Ofensiva o con insultos"}, {"spam", "Spam o publicidad"},
        {"datos", "Tiene datos personales"}, {"falsa", "No es real"}, {"otro", "Otro motivo"},
    };

    // === Muro: publicaciones de los lugares. Los pedidos llevan la credencial de la cuenta. ===
    private static String conCuentaQ(Context c) {
        // Returns the fragment without a leading separator, so callers add "?" or "&". Missing
        // credentials are sent as empty values.
        return "id=" + Uri.encode(prefs(c).getString("cuenta_id", ""))
            + "&s="  + Uri.encode(prefs(c).getString("cuenta_s", ""));
    }
    private static JSONObject conCuenta(Context c, JSONObject body) throws Exception {
        // Adds id and s to the given body and returns that same object, so it can wrap a chained
        // builder.
        return body.put("id", prefs(c).getString("cuenta_id", ""))
            .put("s",  prefs(c).getString("cuenta_s", ""));
    }
    static JSONObject muroDe(Context c, String marcas) throws Exception { // muro de las marcas indicadas (separadas por coma)
        // Account creation is attempted first, and its exception reaches the caller. The marcas
        // are comma-separated and encoded as a single value.
        asegurarCuenta(c);
        return pedir("GET", "/presente/muro?ver=mios&" + conCuentaQ(c)
            + "&marcas=" + Uri.encode(marcas) + conPrueba("&"), null);
    }

    /** Timeline. ver = mios manda también las marcas guardadas; tipo opcional;
       lat/lon opcionales; antes = cursor. */
    static JSONObject muro(Context c, String ver, String tipo, Double lat, Double lon, long antes) throws Exception {
        asegurarCuenta(c);
        StringBuilder q = new StringBuilder("/presente/muro?ver=").append(ver).append("&").append(conCuentaQ(c));
        // tipo is appended without encoding, unlike marcas and the credentials.
        if (tipo != null)  q.append("&tipo=").append(tipo);
        if (lat != null)   q.append("&lat=").append(lat).append("&lon=").append(lon);
        // antes is sent only when it is positive, so 0 requests the newest page.
        if (antes > 0)     q.append("&antes=").append(antes);
        if ("mios".equals(ver)) { // manda sus locales guardados
            StringBuilder m = new StringBuilder();
            JSONArray g = guardados(c);
            for (int i = 0; i < g.length(); i++) {
                String mm = g.optJSONObject(i).optString("marca");
                if (!mm.isEmpty()) m.append(m.length() > 0 ? "," : "").append(mm);
            }
            // The saved marcas are joined with commas as in avisarPromos, and an empty list sends
            // an empty marcas value.
            q.append("&marcas=").append(Uri.encode(m.toString()));
        }
        return pedir("GET", q.toString() + conPrueba("&"), null);
    }

    /** Una publicación del muro; lat/lon opcionales. */
    static JSONObject publicacion(Context c, String pub, Double lat, Double lon) throws Exception {
        // No account is ensured here, so the stored credentials are sent as they are.
        String q = "/presente/muro/pub?pub=" + Uri.encode(pub) + "&" + conCuentaQ(c)
            + (lat != null ? "&lat=" + lat + "&lon=" + lon : "") + conPrueba("&");
        return pedir("GET", q, null);
    }

    static JSONObject meGusta(Context c, String pub, boolean si) throws Exception {
        // si true likes the post and false removes the like.
        asegurarCuenta(c);
        return pedir("POST", "/presente/muro/megusta", conCuenta(c, new JSONObject().put("pub", pub).put("si", si)));
    }

    static JSONObject comentar(Context c, String pub, String texto) throws Exception {
        // No account is ensured before commenting or deleting; the stored credentials are sent as
        // they are.
        return pedir("POST", "/presente/muro/comentar", conCuenta(c, new JSONObject().put("pub", pub).put("texto", texto)));
    }
    static JSONObject borrarComentario(Context c, String pub, String com) throws Exception {
        return pedir("POST", "/presente/muro/comentario/borrar", conCuenta(c, new JSONObject().put("pub", pub).put("com", com)));
    }

    /** Cambia el apodo visible en los comentarios. */
    static JSONObject alias(Context c, String alias) throws Exception {
        return pedir("POST", "/presente/muro/alias", conCuenta(c, new JSONObject().put("alias", alias)));
    }
    /** Denuncia una publicación (com=null) o un comentario. */
    static JSONObject denunciar(Context c, String pub, String com) throws Exception {
        // com is added only when it is non-null, so the server tells a post report from a comment
        // report by whether com is present.
        JSONObject b = new JSONObject().put("pub", pub);
        if (com != null) b.put("com", com);
        return pedir("POST", "/presente/muro/denunciar", conCuenta(c, b));
    }
}
