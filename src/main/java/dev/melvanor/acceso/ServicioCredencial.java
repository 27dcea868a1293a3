package dev.melvanor.acceso;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.util.Log;

import java.util.List;

/**
 * El celular como credencial de acceso por HCE: contesta el SELECT del lector
 * con su serie, responde el desafío con la clave de la credencial del local y
 * avisa el veredicto que le manda el lector.
 *
 * Si cambia el AID, hay que cambiarlo también en los lectores.
 * AID: F0504249454452414131 (F0 = uso propio + "PBIEDRAA1" en ASCII).
 */
public class ServicioCredencial extends HostApduService {

    private static final String TAG = "pb-credencial";

    // SELECT por AID: INS A4, el AID en algún lugar del comando
    private static final byte INS_SELECT = (byte) 0xA4;
    // Desafío del lector: INS 71, len <16 bytes de desafío> <idLocal opcional>
    private static final byte INS_DESAFIO = (byte) 0x71;
    // Veredicto del lector: INS 72, len <1 byte: 1=verde, otro=rojo> <motivo opcional>
    private static final byte INS_RESULTADO = (byte) 0x72;

    // OK: 9000
    private static final byte[] OK = {(byte) 0x90, (byte) 0x00};
    // No encontrado: 6A82
    private static final byte[] NO_ENCONTRADO = {(byte) 0x6A, (byte) 0x82};
    // Comando mal formado: 6A86
    private static final byte[] MAL_FORMADO = {(byte) 0x6A, (byte) 0x86};
    // Falla al responder el desafío: 6F00
    private static final byte[] FALLA = {(byte) 0x6F, (byte) 0x00};

    private static final byte[] AID =
            Cripto.deHex("F0504249454452414131");

    @Override
    public byte[] processCommandApdu(byte[] cmd, Bundle extras) {
        // A command needs at least CLA, INS, P1 and P2. Only INS, cmd[1], is checked, and CLA, P1
        // and P2 are ignored.
        if (cmd == null || cmd.length < 4) return MAL_FORMADO;

        // — SELECT AID: ¿me preguntan por NOSOTROS? Si no, fuera.
        if (cmd[1] == INS_SELECT) {
            if (!contieneAid(cmd)) {
                anotar(this, "Me preguntaron por otra cosa, no por Piedra Blanca");
                return NO_ENCONTRADO;
            }
            // Cada llamado queda anotado, haya o no credencial, para saber si el
            // lector llegó a hablar con el celular.
            final List<Credenciales.Cred> c = Credenciales.todas(this);
            if (c.isEmpty()) {
                anotar(this, "Un lector me llamó y NO TENGO ninguna credencial guardada");
                Toques.guardar(this, false, "sin_credencial_en_el_telefono");
                Log.i(TAG, "me llamaron y no tengo ninguna credencial activada");
                return NO_ENCONTRADO;
            }
            anotar(this, "Un lector me llamó y le contesté: " + c.get(0).serie);
            // Queda en el historial que un lector llamó, todavía sin veredicto.
            Toques.guardar(this, true, "me_preguntaron");
            // The reply is the first credential's serie bytes in the platform default charset,
            // followed by 9000.
            return concat(c.get(0).serie.getBytes(), OK);
        }

        // — Desafío del lector: la respuesta va con la clave de la credencial de ese local.
        if (cmd[1] == INS_DESAFIO) {
            byte[] datos = cuerpo(cmd);
            // The first 16 body bytes are the challenge and the rest is the local id. For example,
            // length 20 gives a 16-byte challenge plus a 4-byte id.
            if (datos == null || datos.length < 16) return MAL_FORMADO;
            byte[] desafio = new byte[16];
            System.arraycopy(datos, 0, desafio, 0, 16);
            String idLocal = datos.length > 16
                    ? new String(datos, 16, datos.length - 16).trim()
                    : "";
            // Si el lector no se identifica, va la primera credencial.
            Credenciales.Cred c = idLocal.isEmpty()
                    ? primera()
                    : Credenciales.delLocal(this, idLocal);
            if (c == null) {
                Log.i(TAG, "no tengo credencial para el local " + idLocal);
                return NO_ENCONTRADO;
            }
            try {
                // Success returns the response bytes plus 9000. An exception returns 6F00 and
                // leaves no history entry.
                byte[] sig = Cripto.responder(c.claveHex, desafio);
                return concat(sig, OK);
            } catch (Exception e) {
                Log.e(TAG, "no pude responder el desafío", e);
                return FALLA;
            }
        }

        // — Veredicto del lector: se guarda y se avisa en el celular.
        if (cmd[1] == INS_RESULTADO) {
            byte[] datos = cuerpo(cmd);
            if (datos == null || datos.length < 1) return MAL_FORMADO;
            // Only the exact byte 1 is green. Any other value is red.
            boolean verde = datos[0] == 1;
            String motivo = datos.length > 1
                    ? new String(datos, 1, datos.length - 1).trim()
                    : "";
            // OK is returned only after avisar has finished.
            avisar(verde, motivo);
            return OK;
        }

        return MAL_FORMADO;
    }

    /**
     * El veredicto, en el celular: queda en el historial, se muestra en
     * pantalla y se avisa con vibración y sonido.
     */
    private void avisar(boolean abrio, String motivo) {
        Toques.guardar(this, abrio, motivo); // para el historial de la app

        Aviso.mostrar(this, abrio, motivo);
        try {
            android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null) {
                // un pulso si pasa, dos si no.
                long[] patron = abrio ? new long[]{0, 90} : new long[]{0, 90, 110, 90};
                v.vibrate(VibrationEffect.createWaveform(patron, -1));
            }
            ToneGenerator tono = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90);
            if (abrio) tono.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
            else       tono.startTone(ToneGenerator.TONE_PROP_BEEP2, 250);
            // The release comes 600 ms later, after the longer 250 ms tone has finished playing.
            new Handler(Looper.getMainLooper()).postDelayed(tono::release, 600);
        } catch (Exception e) {
            Log.i(TAG, "no pude avisar con sonido/vibración", e);
        }
    }

    @Override
    public void onDeactivated(int motivo) {
        Log.d(TAG, "campo perdido (" + motivo + ")");
    }

    private Credenciales.Cred primera() {
        List<Credenciales.Cred> todas = Credenciales.todas(this);
        return todas.isEmpty() ? null : todas.get(0);
    }

    /** ¿El SELECT trae nuestro AID en algún lado del buffer? */
    private boolean contieneAid(byte[] cmd) {
        // The bound keeps i + j inside cmd. A buffer shorter than the AID returns false.
        for (int i = 0; i + AID.length <= cmd.length; i++) {
            boolean ok = true;
            for (int j = 0; j < AID.length; j++) {
                if (cmd[i + j] != AID[j]) { ok = false; break; }
            }
            if (ok) return true;
        }
        return false;
    }

    /** Cuerpo de un APDU con marco corto: cmd[4] = largo, datos desde cmd[5]. */
    private byte[] cuerpo(byte[] cmd) {
        if (cmd.length < 5) return null;
        // The mask reads the length as unsigned, so 0x90 gives 144 rather than -112. A length of 0
        // yields null, so the callers answer 6A86. Trailing bytes such as Le are ignored.
        int lon = cmd[4] & 0xFF;
        if (lon == 0 || cmd.length < 5 + lon) return null;
        byte[] out = new byte[lon];
        System.arraycopy(cmd, 5, out, 0, lon);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Deja anotado el último llamado de un lector y cuándo fue, haya o no
     * veredicto.
     */
    static void anotar(android.content.Context ctx, String motivo) {
        try {
            ctx.getSharedPreferences("toques", android.content.Context.MODE_PRIVATE).edit()
                    .putString("ultimo", motivo)
                    .putLong("ultimo_ts", System.currentTimeMillis())
                    .apply();
        } catch (Exception ignored) {}
    }

}
