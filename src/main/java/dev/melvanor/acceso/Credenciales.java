package dev.melvanor.acceso;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Las credenciales de acceso activadas en este teléfono, guardadas como lista JSON. */
public class Credenciales {

    public static class Cred {
        public String serie, claveHex, local, localNombre, personaNombre, whatsapp;
        /** Clave del panel: solo la tiene la credencial del dueño del local. */
        public String clavePanel;

        Cred(JSONObject j) {
            serie = j.optString("serie");
            claveHex = j.optString("clave");
            local = j.optString("local");
            localNombre = j.optString("local_nombre");
            personaNombre = j.optString("persona");
            whatsapp = j.optString("whatsapp");
            clavePanel = j.optString("clave_panel");
        }
    }

    /** Lo guardado, sin red; una lista ilegible se lee hasta donde se pudo. */
    public static List<Cred> todas(Context c) {
        List<Cred> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(c.getSharedPreferences("credenciales", Context.MODE_PRIVATE)
                    .getString("lista", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(new Cred(a.getJSONObject(i)));
        } catch (Exception ignored) {}
        return out;
    }

    /** La credencial del local {@code idLocal}, o null. */
    public static Cred delLocal(Context c, String idLocal) {
        for (Cred x : todas(c)) if (x.local.equals(idLocal)) return x;
        return null;
    }

    /** La primera credencial con clave de panel (la del dueño), o null. */
    public static Cred deMostrador(Context c) {
        for (Cred x : todas(c)) if (!x.clavePanel.isEmpty()) return x;
        return null;
    }
}
