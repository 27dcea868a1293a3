/*
 * Shows a full-screen verdict that appears over the lock screen and wakes the display. The intent
 * extras EXTRA_ABRIO and EXTRA_MOTIVO choose the background colour, icon and title, and
 * Toques.enCastellano turns the reason into the subtitle. A "Pagar ahora" button is added for debt
 * reasons, and it asks the server for a payment link on a background thread. A message button is
 * added when entry was denied or granted in grace. The screen closes itself after six seconds only
 * if neither button was added.
 */
package dev.melvanor.acceso;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

/**
 * Veredicto a pantalla completa: VERDE (pasá), NARANJA (pasá en gracia) o ROJO (no).
 * Se muestra encima de la pantalla de bloqueo y, si no hay nada para tocar, se
 * cierra sola a los segundos. Si el motivo es de plata, ofrece pagar.
 */
public class Resultado extends Activity {

    /**
     * Intent extra keys the caller fills in. A missing EXTRA_ABRIO reads as false, so the screen
     * comes out red.
     */
    public static final String EXTRA_ABRIO = "abrio";
    public static final String EXTRA_MOTIVO = "motivo";

    private static final int VERDE = Color.parseColor("#0E6B3D");
    private static final int NARANJA = Color.parseColor("#7A4F07");
    private static final int ROJO = Color.parseColor("#93291B");

    /**
     * Starts true and is cleared whenever a button is added. It is read only once, after the
     * layout is built, to decide whether to schedule the auto-close.
     */
    private boolean cerrarSola = true;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // On API 27 and above the activity-level calls replace the window flags. Both paths let
        // the screen draw over the keyguard and switch the display on.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final boolean abrio = getIntent().getBooleanExtra(EXTRA_ABRIO, false);
        final String motivo = getIntent().getStringExtra(EXTRA_MOTIVO);
        // Grace applies only when the reason is exactly "en_gracia", and a null reason gives
        // false. Because the colour checks abrio first, abrio=false with "en_gracia" still paints
        // red.
        final boolean gracia = "en_gracia".equals(motivo);

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setGravity(Gravity.CENTER);
        // Fondo verde si pasaste, naranja si pasaste en gracia, rojo si no.
        raiz.setBackgroundColor(!abrio ? ROJO : (gracia ? NARANJA : VERDE));
        raiz.setPadding(p(28), p(28), p(28), p(28));

        // El resultado se ve sin leer: palomita o cruz de neón, grandes y blancas.
        raiz.addView(Ui.iconoNeon(this, abrio ? R.drawable.ic_check : R.drawable.ic_cerrar, Color.WHITE, 56));

        TextView titulo = Ui.texto(this, abrio ? "PASÁ" : "NO PASÁS", 60, Ui.DISPLAY_FUERTE, Color.WHITE);
        titulo.setGravity(Gravity.CENTER);
        titulo.setPadding(0, p(4), 0, 0);
        raiz.addView(titulo);

        // A null reason becomes "" inside enCastellano and falls to its default, which here
        // depends on abrio.
        TextView sub = Ui.texto(this, Toques.enCastellano(motivo, abrio), 19, Ui.MEDIA, Color.WHITE);
        sub.setAlpha(0.92f);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, p(14), 0, 0);
        raiz.addView(sub);

        // This depends only on the reason, not on abrio. A green "en_gracia" verdict therefore
        // shows the pay button next to the orange background.
        if (deuda(motivo)) {
            Button pagar = new Button(this);
            pagar.setText("Pagar ahora");
            pagar.setAllCaps(false);
            pagar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            pagar.setTypeface(Ui.fuente(this, Ui.SEMI));
            pagar.setBackground(Ui.redondo(Color.WHITE, p(28))); // blanca, contra el color de fondo
            pagar.setMinHeight(p(56));
            pagar.setStateListAnimator(null);
            pagar.setTextColor(Color.BLACK);

            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            plp.setMargins(p(24), p(30), p(24), 0);
            pagar.setLayoutParams(plp);
            // pedirLink disables this same button while the request runs and restores it when the
            // result arrives.
            pagar.setOnClickListener(v -> pedirLink(pagar));
            raiz.addView(pagar);

            // Once there is something to tap, the six-second auto-close must not fire under the
            // user's finger.
            cerrarSola = false;
        }

        // Si no pasaste (o pasaste en gracia), un mensaje ya armado por WhatsApp
        // a la primera credencial que tenga número cargado.
        if (!abrio || gracia) {
            Credenciales.Cred dueno = null;
            // Picks the first credential, in Credenciales.todas order, that has a non-empty
            // number. If none qualifies, no button is added and cerrarSola keeps its value.
            for (Credenciales.Cred c : Credenciales.todas(this)) {
                if (c.whatsapp != null && !c.whatsapp.isEmpty()) { dueno = c; break; }
            }
            if (dueno != null) {
                Button wa = new Button(this);
                wa.setText("Escribirle a " + dueno.localNombre);
                wa.setAllCaps(false);
                wa.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                wa.setTypeface(Ui.fuente(this, Ui.SEMI));
                wa.setBackground(Ui.redondo(Color.parseColor("#25D366"), p(28)));
                wa.setMinHeight(p(56));
                wa.setStateListAnimator(null);
                wa.setTextColor(Color.BLACK);

                LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                wlp.setMargins(p(24), p(14), p(24), 0);
                wa.setLayoutParams(wlp);

                // Example: a denial with reason "vencido" gives "Hola, soy <personaNombre>. No me
                // deja entrar: Tu cuota está vencida".
                final String msg = "Hola, soy " + dueno.personaNombre + ". "
                        + (abrio ? "Me avisa la app: " : "No me deja entrar: ")
                        + Toques.enCastellano(motivo, abrio);
                // dueno is reassigned in the loop and so cannot be captured by the lambda. This
                // final copy can.
                final Credenciales.Cred aQuien = dueno;
                wa.setOnClickListener(v -> Principal.whatsapp(this, aQuien.whatsapp, msg));
                raiz.addView(wa);

                cerrarSola = false; // la persona todavía está usando el cartel
            }
        }

        setContentView(raiz);

        if (cerrarSola) {
            // Posted on the main looper, so finish runs on the UI thread 6000 ms after onCreate.
            new Handler(Looper.getMainLooper()).postDelayed(this::finish, 6000);
        }
    }

    /**
     * Always pays for the first stored credential. With none stored it shows a toast and never
     * touches the button.
     */
    private void pedirLink(final Button pagar) {
        final List<Credenciales.Cred> todas = Credenciales.todas(this);
        if (todas.isEmpty()) {
            Toast.makeText(this, "No tenés credencial activada", Toast.LENGTH_LONG).show();
            return;
        }
        final Credenciales.Cred c = todas.get(0);
        pagar.setEnabled(false);
        pagar.setText("Buscando el pago…");
        new Thread(() -> {
            String link = null;
            String msgError = null;
            try {
                // The server reply is read two ways: a "link" field opens the browser, and
                // otherwise its "error" text or a default message is shown.
                JSONObject json = Servidor.post("/api/v1/pagar",
                        new JSONObject().put("local", c.local).put("serie", c.serie));
                if (json.has("link")) link = json.getString("link");
                else msgError = json.optString("error", "No pude generar el pago.");
            } catch (Exception e) {
                // Any failure, whether network, JSON or thrown by Servidor.post, collapses into
                // this one retry message.
                msgError = "No pudimos conectarnos. Probá de nuevo.";
            }
            final String fLink = link;
            final String fMsg = msgError;
            // UI changes must happen on the main thread. The button is re-enabled on both the
            // success and the error path.
            runOnUiThread(() -> {
                pagar.setEnabled(true);
                pagar.setText("Pagar ahora");
                if (fLink != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fLink)));
                } else {
                    Toast.makeText(this, fMsg, Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * These reasons are the ones that get the pay button. "ok" and the access-rule reasons such as
     * "fuera_de_franja" do not.
     */
    private static boolean deuda(String motivo) {
        return "vencido".equals(motivo) || "en_gracia".equals(motivo) || "sin_derecho".equals(motivo);
    }

    /**
     * Converts dp to pixels and truncates the result. For example, at density 2.75, p(28) = 77.
     */
    private int p(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
