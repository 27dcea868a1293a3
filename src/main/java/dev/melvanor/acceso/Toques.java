package dev.melvanor.acceso;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Historial de los últimos veredictos del lector, guardado en el celular.
 *
 * Se guardan los últimos 30.
 */
public class Toques {

    /**
     * ServicioCredencial.anotar writes to this same preferences file under separate keys
     * ("ultimo", "ultimo_ts").
     */
    private static final String ARCHIVO = "toques";
    private static final String LISTA = "lista";
    private static final int MAXIMO = 30;

    /** Traduce el `motivo` del servidor a algo que una persona entiende parado en la puerta. */
    public static String enCastellano(String motivo, boolean verde) {
        // A switch on a null String throws, so null is mapped to "" and lands in the default.
        if (motivo == null) motivo = "";
        return switch (motivo) {
            case "ok" -> "Pasá";
            case "vencido" -> "Tu cuota está vencida";
            case "en_gracia" -> "Pasá — pero tu cuota está vencida";
            case "sin_derecho" -> "No tenés un plan activo";
            case "congelado" -> "Tu plan está congelado";
            case "puerta_ajena" -> "Esta credencial no es de este lugar";
            case "fuera_de_franja" -> "Tu plan no incluye este horario";
            case "sin_cupo" -> "Ya usaste todas las entradas del período";
            case "credencial_de_baja" -> "Esta credencial fue dada de baja";
            case "credencial_desconocida" -> "El equipo no te reconoció";
            // El lector llamó y el celular contestó, pero todavía no llegó el veredicto.
            case "me_preguntaron" -> "Un lector te llamó y le contestaste — todavía sin veredicto";
            // El lector llamó y el celular no tenía ninguna credencial para contestar.
            case "sin_credencial_en_el_telefono" -> "Un lector te llamó, pero este teléfono no tiene credencial activada";
            // Unknown codes depend on the flag. For example, "x" with verde=true gives "Pasá", and
            // with false gives "No podés pasar".
            default -> verde ? "Pasá" : "No podés pasar";
        };
    }

    public static class Toque {
        public boolean abrio;
        public String motivo;
        public long ts;

        public Toque(boolean abrio, String motivo, long ts) {
            this.abrio = abrio;
            this.motivo = motivo;
            this.ts = ts;
        }
    }

    public static void guardar(Context ctx, boolean verde, String motivo) {
        try {
            SharedPreferences sp = prefs(ctx);
            JSONArray actual = leerCrudo(sp);
            JSONObject t = new JSONObject();
            t.put("abrio", verde);
            t.put("motivo", motivo);
            // Wall-clock milliseconds, so entries carry the device time at the moment they are
            // saved.
            t.put("ts", System.currentTimeMillis());

            JSONArray nueva = new JSONArray();
            nueva.put(t);
            for (int i = 0; i < actual.length() && nueva.length() < MAXIMO; i++) {
                nueva.put(actual.get(i));
            }
            // apply writes asynchronously. An immediate read in the same process still sees the
            // new value.
            sp.edit().putString(LISTA, nueva.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /** El último veredicto del lector, o null si no hay ninguno guardado. */
    public static Toque ultimo(Context ctx) {
        // Index 0 is the most recent entry, because guardar always prepends.
        List<Toque> lista = todos(ctx);
        return lista.isEmpty() ? null : lista.get(0);
    }

    /**
     * Missing fields default to false, "" and 0. If an element fails to parse, the loop stops and
     * the entries read so far are returned. An unreadable stored string yields an empty list.
     */
    public static List<Toque> todos(Context ctx) {
        List<Toque> out = new ArrayList<>();
        try {
            JSONArray a = leerCrudo(prefs(ctx));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new Toque(o.optBoolean("abrio"), o.optString("motivo", ""), o.optLong("ts")));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
    }

    private static JSONArray leerCrudo(SharedPreferences sp) throws Exception {
        // An absent key means an empty history. A malformed string throws from the JSONArray
        // constructor, and callers swallow that exception.
        String s = sp.getString(LISTA, null);
        return s == null ? new JSONArray() : new JSONArray(s);
    }
}
