package dev.melvanor.acceso;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Los clubes de los lugares a los que se pertenece, uno por marca, con su credencial. Se
 *  refrescan contra la API de lugares y se avisan sus novedades. */
public class Clubes {

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("club", Context.MODE_PRIVATE);
    }

    public static class Club {
        /** Llave con la que este club le habla a la API. */
        public final String cred, marca, club;
        /** Lo que mandó el servidor, tal cual se guarda. */
        final JSONObject datos;

        Club(JSONObject j) {
            datos = j;
            cred = j.optString("cred");
            marca = j.optString("marca");
            club = j.optString("club");
        }
    }

    /** Lo guardado, sin red. */
    public static List<Club> todas(Context c) {
        List<Club> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString("lista", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(new Club(a.getJSONObject(i)));
        } catch (Exception ignored) {}
        return out;
    }

    private static void guardar(Context c, List<Club> lista) {
        JSONArray a = new JSONArray();
        for (Club cl : lista) a.put(cl.datos);
        prefs(c).edit().putString("lista", a.toString()).apply();
    }

    public static Club porMarca(Context c, String marca) {
        for (Club cl : todas(c)) if (cl.marca.equals(marca)) return cl;
        return null;
    }

    /** Guarda {@code cl} reemplazando al de su misma marca, o lo agrega si no había. */
    static void poner(Context c, Club cl) {
        List<Club> lista = todas(c);
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i).marca.equals(cl.marca)) {
                lista.set(i, cl);
                guardar(c, lista);
                return;
            }
        }
        lista.add(cl);
        guardar(c, lista);
    }

    /** Consulta el estado de cada club: los que el servidor ya no reconoce (404 con código
     *  {@code cred}) se quitan y los demás se reemplazan por lo nuevo. Sin red, queda lo guardado. */
    static void refrescar(Context c) {
        List<Club> nueva = new ArrayList<>();
        boolean cambio = false;
        for (Club guardado : todas(c)) {
            Club mirado = guardado;
            try {
                JSONObject r = Mapa.pedir("GET", "/club/app/estado?cred=" + Uri.encode(guardado.cred), null);
                if (r.optInt("_codigo") == 404 && "cred".equals(r.optString("codigo"))) {
                    cambio = true;
                    continue;
                }
                if (r.optBoolean("ok")) {
                    r.remove("_codigo");
                    r.put("cred", guardado.cred);
                    mirado = new Club(r);
                    if (!r.toString().equals(guardado.datos.toString())) cambio = true;
                }
            } catch (Exception transitorio) {}
            nueva.add(mirado);
        }
        if (cambio) guardar(c, nueva);
    }

    /** Avisa cada novedad de los clubes que todavía no se vio. La primera pasada registra lo
     *  existente sin avisar. */
    static void avisarNovedades(Context c) {
        SharedPreferences p = prefs(c);
        boolean base = p.contains("novedades_vistas");
        Set<String> vistas = new HashSet<>(p.getStringSet("novedades_vistas", new HashSet<>()));
        try {
            for (Club cl : todas(c)) {
                JSONArray nov = cl.datos.optJSONArray("novedades");
                for (int i = 0; nov != null && i < nov.length(); i++) {
                    JSONObject n = nov.optJSONObject(i);
                    if (n == null || !vistas.add(cl.marca + "|" + n.optString("id"))) continue;
                    if (base) Mapa.notificarPromo(c, new JSONObject().put("marca", cl.marca)
                            .put("id", "club" + n.optString("id")).put("negocio", cl.club)
                            .put("titulo", n.optString("titulo")).put("texto", n.optString("texto")), false);
                }
            }
        } catch (Exception ignored) {}
        p.edit().putStringSet("novedades_vistas", vistas).apply();
    }
}
