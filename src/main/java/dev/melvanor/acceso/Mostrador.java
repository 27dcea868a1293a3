/*
 * Shows the day's door activity for a panel credential. onCreate builds a fixed header and a
 * scrolling column, then refrescar fetches the day's state on a background thread and posts the
 * result to the main-thread handler, which stores it in ultimo or error and redraws everything
 * through pintar. The loop repeats while vivo is true, which onResume sets and onPause clears, and
 * enMarcha stops a resume from starting a second loop while a request or delay is still pending.
 * Filter taps only change soloRechazos and call pintar, so they redraw without a new request.
 */
package dev.melvanor.acceso;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** La vista para el dueño, en la puerta: lo que pasó hoy, en grande. Consulta /mostrador y se
 *  refresca a sí misma cada pocos segundos mientras está a la vista. */
public class Mostrador extends AppCompatActivity {

    /**
     * Colors carry meaning throughout: PASE for entries that opened, AVISO for entries let in
     * during the grace period, RECHAZO for refused ones.
     */
    private static final int PASE = Ui.BIEN;
    private static final int AVISO = Ui.ATENCION;
    private static final int RECHAZO = Ui.PELIGRO;

    /**
     * Worker threads post their results here, so ultimo, error and every view change only on the
     * main thread; the 4-second wait between requests is also scheduled on it.
     */
    private final Handler hilo = new Handler(Looper.getMainLooper());
    /**
     * The loop checks this flag before each request and again after each reply, so a pause ends
     * the loop at its next step.
     */
    private boolean vivo = false;
    /** A request or the wait for the next one is under way, so a resume does not start a second loop. */
    private boolean enMarcha = false;

    /**
     * clave goes out as "k" in every request; nombreLocal is the title when there is no reply yet
     * or the reply has no "local".
     */
    private String clave, nombreLocal;
    private LinearLayout contenido;
    private View punto;

    private boolean soloRechazos = false;
    /**
     * Holds the last successful reply and is kept when later requests fail, so the screen keeps
     * showing stale data under a warning.
     */
    private JSONObject ultimo = null;
    /**
     * Message from the latest failed attempt; a successful reply resets it to null.
     */
    private String error = null;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Credenciales.Cred c = Credenciales.deMostrador(this);
        // Without panel credentials the activity closes before any view is built.
        if (c == null) { finish(); return; }
        clave = c.clavePanel; nombreLocal = c.localNombre;

        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Ui.FONDO);
        LinearLayout cont = Ui.columna(this);
        raiz.addView(cont);

        // Cabecera: marca, en vivo, y volver.
        LinearLayout barra = Ui.fila(this);
        barra.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 6));
        barra.setMinimumHeight(Ui.dp(this, 60));
        ImageView marca = new ImageView(this);
        marca.setImageResource(R.drawable.ic_marca);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26));
        pm.rightMargin = Ui.dp(this, 10);
        barra.addView(marca, pm);
        barra.addView(Ui.texto(this, "Mostrador", 20, Ui.NEGRITA, Ui.TEXTO), Ui.estirar());
        LinearLayout pastilla = Ui.fila(this);
        pastilla.setBackground(Ui.redondo(Ui.alfa(PASE, 0.14f), Ui.dp(this, 99)));
        pastilla.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        punto = new View(this);
        punto.setBackground(Ui.redondo(PASE, Ui.dp(this, 4)));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(Ui.dp(this, 8), Ui.dp(this, 8));
        pp.rightMargin = Ui.dp(this, 6);
        pastilla.addView(punto, pp);
        pastilla.addView(Ui.rotulo(this, "En vivo", PASE));
        barra.addView(pastilla);
        ImageButton cerrar = Ui.iconoBoton(this, R.drawable.ic_cerrar, "Volver a mis lugares");
        cerrar.setOnClickListener(v -> finish());
        barra.addView(cerrar);
        cont.addView(barra);

        // Contenido, con scroll: el resumen, los filtros y la lista de pasadas.
        ScrollView cuerpo = new ScrollView(this);
        cuerpo.setBackgroundColor(Ui.FONDO); cuerpo.setDefaultFocusHighlightEnabled(false);
        contenido = Ui.columna(this);
        contenido.setPadding(Ui.dp(this, 20), Ui.dp(this, 4), Ui.dp(this, 20), Ui.dp(this, 28));
        cuerpo.addView(contenido);
        // Height 0 with weight 1 makes the scroll area take all the height left under the header.
        cont.addView(cuerpo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(raiz);
        // System bar insets become padding on the root, and are consumed so no child view applies
        // them again.
        ViewCompat.setOnApplyWindowInsetsListener(raiz, (vv, ins) -> {
            Insets s = ins.getInsets(WindowInsetsCompat.Type.systemBars());
            vv.setPadding(s.left, s.top, s.right, s.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // With ultimo and error both still null, this first render shows only the title and
        // "Conectando con la puerta…".
        pintar();      // mientras llega el primer dato
        latir();
    }

    /** El punto respira, para que se vea que está escuchando. */
    private void latir() {
        if (punto == null) return;
        // Fades out over 700 ms, back in over 700 ms, and the fade-in's end action calls latir
        // again, giving a 1.4 s pulse; onDestroy cancels the running animation.
        punto.animate().alpha(0.25f).setDuration(700).withEndAction(() -> {
            punto.animate().alpha(1f).setDuration(700).withEndAction(this::latir).start();
        }).start();
    }

    /**
     * If enMarcha is still true, the pending delayed call resumes the loop by itself, so only the
     * flag is set.
     */
    @Override protected void onResume() { super.onResume(); vivo = true; if (!enMarcha) refrescar(); }

    @Override protected void onPause() { super.onPause(); vivo = false; }

    @Override protected void onDestroy() { super.onDestroy(); if (punto != null) punto.animate().cancel(); }

    /** Pide el estado del día y se vuelve a pedir cada 4 segundos, mientras esté a la vista. */
    private void refrescar() {
        // Called after a pause, this clears enMarcha and stops, so the next onResume knows it must
        // start a fresh loop.
        enMarcha = vivo;
        if (!vivo) return;
        new Thread(() -> {
            JSONObject d = null; String err = null;
            // A reply carrying an "error" key counts as a failure with the server's message; any
            // exception, network or JSON, gets the fixed offline message.
            try { d = Servidor.post("/api/v1/mostrador", new JSONObject().put("k", clave)); if (d.has("error")) { err = d.optString("error"); d = null; } }
            catch (Exception e) { err = "Sin conexión. Reintentando…"; }
            JSONObject fin = d; String ferr = err;
            hilo.post(() -> {
                // On failure ultimo is left untouched, so pintar shows the old data with the
                // offline card.
                if (fin != null) { ultimo = fin; error = null; } else error = ferr;
                pintar();
                // The next request starts 4000 ms after this reply is drawn, so the real period is
                // request time plus 4 s.
                if (vivo) hilo.postDelayed(this::refrescar, 4000); else enMarcha = false;
            });
        }).start();
    }

    private void pintar() {
        // Each call rebuilds the whole column from ultimo, error and soloRechazos.
        contenido.removeAllViews();
        // optString falls back to nombreLocal only when "local" is absent; an empty value is
        // caught on the next line and shown as "Tu local".
        String local = (ultimo != null) ? ultimo.optString("local", nombreLocal) : nombreLocal;

        contenido.addView(Ui.rotulo(this, "Hoy en la puerta", Ui.ACENTO), Ui.ancho(this, 8));
        contenido.addView(Ui.titulo(this, local == null || local.isEmpty() ? "Tu local" : local), Ui.ancho(this, 8));

        if (ultimo == null) {
            contenido.addView(Ui.parrafo(this, error == null ? "Conectando con la puerta…" : error), Ui.ancho(this, 16));
            return;
        }
        if (error != null) contenido.addView(Ui.tarjetaAviso(this, R.drawable.ic_alerta, AVISO,
                "Sin conexión", "Mostramos lo último que vimos. Reintentando…", null), Ui.ancho(this, 14));

        // Resumen del día: dos números grandes.
        LinearLayout resumen = Ui.fila(this);
        // optInt gives 0 when a count is missing, so the summary still shows two numbers.
        resumen.addView(numero(ultimo.optInt("entraron"), "entraron", PASE),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View sep = new View(this); resumen.addView(sep, new LinearLayout.LayoutParams(Ui.dp(this, 12), 1));
        resumen.addView(numero(ultimo.optInt("rechazos"), "no entraron", RECHAZO),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        contenido.addView(resumen, Ui.ancho(this, 20));

        // Filtro de la lista.
        LinearLayout fila = Ui.fila(this);
        fila.addView(Ui.seccion(this, "Últimas pasadas"), Ui.estirar());
        LinearLayout segmento = Ui.fila(this);
        segmento.setBackground(Ui.borde(Ui.SUPERFICIE, Ui.LINEA, Ui.dp(this, 1), Ui.dp(this, 99)));
        segmento.setPadding(Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3));
        String[] etiquetas = { "Todas", "No entraron" };
        // Two segments: index 0 is "Todas", index 1 is "No entraron"; with soloRechazos false,
        // index 0 is active and drawn on the accent background.
        for (int i = 0; i < 2; i++) {
            boolean rechazos = (i == 1);
            boolean activo = rechazos == soloRechazos;
            TextView b = Ui.texto(this, etiquetas[i], 13, Ui.SEMI, activo ? Ui.SOBRE_ACENTO : Ui.TEXTO_2);
            b.setPadding(Ui.dp(this, 14), Ui.dp(this, 7), Ui.dp(this, 14), Ui.dp(this, 7));
            if (activo) b.setBackground(Ui.redondo(Ui.ACENTO, Ui.dp(this, 99)));
            // Each listener captures its own rechazos value; tapping the active segment just
            // redraws the same list.
            b.setOnClickListener(v -> { soloRechazos = rechazos; pintar(); });
            segmento.addView(b);
        }
        fila.addView(segmento);
        contenido.addView(fila, Ui.ancho(this, 28));

        // La lista en sí, en el orden en que llegó.
        JSONArray pasadas = ultimo.optJSONArray("pasadas");
        // One formatter per render, shared by every row.
        SimpleDateFormat hh = new SimpleDateFormat("HH:mm", new Locale("es", "AR"));
        MaterialCardView tarjeta = Ui.tarjeta(this);
        LinearLayout lista = Ui.columna(this);
        tarjeta.addView(lista);
        int mostrados = 0;
        for (int i = 0; pasadas != null && i < pasadas.length(); i++) {
            JSONObject p = pasadas.optJSONObject(i);
            if (p == null) continue;
            // With the filter on, only entries whose "abrio" is true are skipped; a missing
            // "abrio" reads as false and the entry stays.
            if (soloRechazos && p.optBoolean("abrio")) continue;
            // The post-increment puts separators only between rows: the first row sees 0 and gets
            // none.
            if (mostrados++ > 0) lista.addView(Ui.separador(this));
            lista.addView(filaPasada(p, hh));
        }

        // The empty message depends on the filter, and the card is added only when at least one
        // row was drawn.
        if (mostrados == 0) contenido.addView(Ui.parrafo(this,
                soloRechazos ? "Hoy no rebotó nadie." : "Todavía no pasó nadie hoy."), Ui.ancho(this, 14));
        else contenido.addView(tarjeta, Ui.ancho(this, 12));
    }

    /** Un número grande sobre una etiqueta, para el resumen del día. */
    private View numero(int cantidad, String rotulo, int color) {
        MaterialCardView t = Ui.tarjeta(this);
        LinearLayout col = Ui.cajaEn(this, t, 18);
        col.addView(Ui.texto(this, String.valueOf(cantidad), 40, Ui.DISPLAY_FUERTE, color));
        col.addView(Ui.texto(this, rotulo, 14, Ui.MEDIA, Ui.TEXTO_2), Ui.ancho(this, 4));
        return t;
    }

    /** Una línea: la inicial de color según cómo pasó, el nombre y la hora, y la palabra del motivo. */
    private View filaPasada(JSONObject p, SimpleDateFormat hh) {
        boolean abrio = p.optBoolean("abrio");
        String motivo = p.optString("motivo", "");
        // Example: abrio true with motivo "en_gracia" gives AVISO; abrio false gives RECHAZO
        // whatever the motivo.
        boolean enGracia = "en_gracia".equals(motivo);
        int color = !abrio ? RECHAZO : (enGracia ? AVISO : PASE);
        // isNull is true both for an explicit null and for a missing key, so either one shows the
        // placeholder label.
        String nombre = p.isNull("nombre") ? "Credencial no reconocida" : p.optString("nombre");

        LinearLayout fila = Ui.fila(this);
        fila.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

        View inicial = Ui.avatar(this, nombre, Ui.alfa(color, 0.22f), null, 40);
        ((LinearLayout.LayoutParams) inicial.getLayoutParams()).rightMargin = Ui.dp(this, 12);
        // The avatar's text color changes only when Ui.avatar returns a TextView.
        if (inicial instanceof TextView) ((TextView) inicial).setTextColor(color);
        fila.addView(inicial);

        LinearLayout col = Ui.columna(this);
        TextView nom = Ui.texto(this, nombre, 15, Ui.SEMI, Ui.TEXTO);
        nom.setSingleLine(true); nom.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(nom);
        // ts is read as epoch milliseconds and shown in the device's default time zone; a missing
        // ts gives 0, the epoch.
        col.addView(Ui.texto(this, hh.format(new Date(p.optLong("ts"))), 13, Ui.REGULAR, Ui.TEXTO_3), Ui.ancho(this, 3));
        fila.addView(col, Ui.estirar());

        fila.addView(Ui.pastilla(this, motivoTexto(motivo, abrio), color));
        return fila;
    }

    /** Cada motivo dicho en pocas palabras, para leer de un vistazo desde la puerta. */
    private String motivoTexto(String m, boolean abrio) {
        switch (m) {
            case "ok":             return "pasó";
            case "en_gracia":      return "venció · pasó";
            case "vencido":        return "cuota vencida";
            case "sin_cupo":       return "sin cupo";
            case "fuera_de_franja": return "fuera de horario";
            case "congelado":      return "congelado";
            case "sin_derecho":    return "sin plan";
            case "puerta_ajena":   return "otro acceso";
            case "credencial_desconocida":
            case "credencial_de_baja": return "no reconocida";
            // An unlisted code reads "pasó" when the door opened; otherwise the raw code itself is
            // shown.
            default:               return abrio ? "pasó" : m;
        }
    }
}
