package dev.melvanor.acceso;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Los lugares donde se es cliente preferencial, uno por marca con sus locales, guardados en el
 *  celular junto a los avisos de llegada. */
public class Presentes {

    /** El servidor no aceptó el pedido; el mensaje es el suyo. */
    public static class Rechazo extends Exception {
        public Rechazo(String mensaje) { super(mensaje); }
    }

    public static class Local {
        public final String id, nombre;
        /** null si el local no tiene ubicación cargada. */
        public final Double lat, lon;
        /** Metros. */
        public final int radio;

        Local(JSONObject j) {
            id = j.optString("id");
            nombre = j.optString("nombre");
            lat = j.isNull("lat") ? null : j.optDouble("lat");
            lon = j.isNull("lon") ? null : j.optDouble("lon");
            radio = j.optInt("radio", 150);
        }
    }

    public static class Presente {
        public final String marca;
        private final JSONArray locales;

        Presente(JSONObject j) {
            marca = j.optString("marca");
            JSONArray l = j.optJSONArray("locales");
            locales = l == null ? new JSONArray() : l;
        }

        public List<Local> lista() {
            List<Local> out = new ArrayList<>();
            for (int i = 0; i < locales.length(); i++) {
                JSONObject l = locales.optJSONObject(i);
                if (l != null) out.add(new Local(l));
            }
            return out;
        }
    }

    /** Lo guardado, sin red. */
    public static List<Presente> todas(Context c) {
        List<Presente> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(c.getSharedPreferences("presente", Context.MODE_PRIVATE)
                    .getString("lista", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(new Presente(a.getJSONObject(i)));
        } catch (Exception ignored) {}
        return out;
    }

    public static Presente porMarca(Context c, String marca) {
        for (Presente p : todas(c)) if (p.marca.equals(marca)) return p;
        return null;
    }
}
