package dev.melvanor.acceso;

import org.json.JSONObject;

/** El backend de la puerta (pagos y mostrador), en {@link BuildConfig#INGRESO_BASE}. */
final class Servidor {

    private Servidor() {}

    /** POST con cuerpo JSON; la respuesta como JSON, también la de error, con "_codigo". */
    static JSONObject post(String ruta, JSONObject cuerpo) throws Exception {
        return Agendas.pedirEn("POST", BuildConfig.INGRESO_BASE + ruta, cuerpo);
    }
}
