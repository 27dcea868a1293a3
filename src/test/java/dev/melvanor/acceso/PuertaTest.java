/*
 * Tests ServicioCredencial, a host card emulation service, by feeding raw command APDUs to
 * processCommandApdu and comparing the byte replies and the Toques history it writes. In these
 * tests the select command gets the first credential's serial, and a 0x71 challenge gets an
 * HMAC-SHA256 of the challenge keyed by the credential of the local named after it. A 0x72 verdict
 * is stored, notified, vibrated and shown in Resultado. Unknown or short commands get
 * NO_ENCONTRADO or MAL and start no activity.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The door credential over HCE and the reader's verdict (jobs 3 and 4). */
@RunWith(RobolectricTestRunner.class)
public class PuertaTest {
    /**
     * Two-byte status words that end every reply, after any data.
     */
    private static final byte[] OK = {(byte) 0x90, 0}, NO_ENCONTRADO = {0x6A, (byte) 0x82}, MAL = {0x6A, (byte) 0x86};
    /**
     * The application identifier the select command must carry, given in hex for Cripto.deHex.
     */
    private static final String AID = "F0504249454452414131";

    private Context app;
    private ServicioCredencial hce;

    @Before public void preparar() {
        app = RuntimeEnvironment.getApplication();
        hce = Robolectric.setupService(ServicioCredencial.class);
    }

    /**
     * Header bytes CLA, INS, P1 and P2, with everything but INS left at zero, then a one-byte Lc
     * holding the data length, then the data.
     */
    private static byte[] apdu(int ins, byte[] datos) {
        byte[] out = new byte[5 + datos.length];
        out[1] = (byte) ins;
        out[4] = (byte) datos.length;
        System.arraycopy(datos, 0, out, 5, datos.length);
        return out;
    }

    /**
     * Returns a followed by b in a new array.
     */
    private static byte[] con(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test public void contestaElSelectYElDesafioConLaClaveDelLocal() throws Exception {
        Backend.credenciales(app, "[{'serie':'S-1','clave':'00112233','local':'L1'},"
                + "{'serie':'S-2','clave':'A0B0C0D0','local':'L2'}]");
        byte[] select = hce.processCommandApdu(apdu(0xA4, Cripto.deHex(AID)), null);
        // Worked: the reply is the bytes of "S-1" followed by 90 00. The select is also logged
        // with motivo "me_preguntaron".
        assertArrayEquals(con("S-1".getBytes(StandardCharsets.UTF_8), OK), select);
        assertEquals("me_preguntaron", Toques.ultimo(app).motivo);

        // The key is the "clave" hex decoded to bytes: A0B0C0D0 gives A0 B0 C0 D0, the credential
        // for L2. The challenge is 16 bytes with the local's id appended.
        byte[] desafio = new byte[16];
        Arrays.fill(desafio, (byte) 7);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[]{(byte) 0xA0, (byte) 0xB0, (byte) 0xC0, (byte) 0xD0}, "HmacSHA256"));
        assertArrayEquals(con(mac.doFinal(desafio), OK),
                hce.processCommandApdu(apdu(0x71, con(desafio, "L2".getBytes())), null));
        // Without a local the first credential answers.
        mac.init(new SecretKeySpec(new byte[]{0, 0x11, 0x22, 0x33}, "HmacSHA256"));
        // With no local after the 16 bytes, the key of S-1 (00112233) signs the challenge.
        assertArrayEquals(con(mac.doFinal(desafio), OK), hce.processCommandApdu(apdu(0x71, desafio), null));
    }

    @Test public void elVeredictoQuedaEnElHistorialYSeAvisa() {
        // Verdict data: the first byte 1 means opened, and the rest is the motivo text.
        byte[] r = hce.processCommandApdu(apdu(0x72, con(new byte[]{1}, "en_gracia".getBytes())), null);
        assertArrayEquals(OK, r);
        Toques.Toque t = Toques.ultimo(app);
        assertTrue(t.abrio);
        assertEquals("en_gracia", t.motivo);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("PASÁ", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Resultado.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("abrio", false));
        assertEquals("en_gracia", i.getStringExtra("motivo"));
        Vibrator v = app.getSystemService(Vibrator.class);
        // Vibration pattern: no delay, then 90 ms on.
        assertArrayEquals(new long[]{0, 90}, shadowOf(v).getPattern());

        // A single 0 byte is a refusal with no motivo, and the history grows to two entries.
        hce.processCommandApdu(apdu(0x72, new byte[]{0}), null);
        assertFalse(Toques.ultimo(app).abrio);
        assertEquals(2, Toques.todos(app).size());
    }

    @Test public void elHistorialGuardaLosUltimos30() {
        for (int i = 0; i < 31; i++) Toques.guardar(app, true, "m" + i);
        // Worked: 31 saves keep 30, newest first. m30 is the latest, index 29 holds m1, and m0 was
        // dropped.
        assertEquals(30, Toques.todos(app).size());
        assertEquals("m30", Toques.ultimo(app).motivo);
        assertEquals("m1", Toques.todos(app).get(29).motivo);
    }

    @Test public void comandosAjenosOMalFormados() {
        // With no credentials stored, select is refused and logged with that motivo.
        assertArrayEquals(NO_ENCONTRADO, hce.processCommandApdu(apdu(0xA4, Cripto.deHex(AID)), null));
        assertEquals("sin_credencial_en_el_telefono", Toques.ultimo(app).motivo);

        Backend.credenciales(app, "[{'serie':'S-1','clave':'00112233','local':'L1'}]");
        // A different identifier is refused even with a credential present.
        assertArrayEquals(NO_ENCONTRADO, hce.processCommandApdu(apdu(0xA4, Cripto.deHex("A0000000031010")), null));
        // A challenge naming an unknown local is refused.
        assertArrayEquals(NO_ENCONTRADO, hce.processCommandApdu(apdu(0x71, con(new byte[16], "L9".getBytes())), null));
        // Three bytes are too short for a header.
        assertArrayEquals(MAL, hce.processCommandApdu(new byte[]{0, (byte) 0xA4, 4}, null));
        // A challenge shorter than 16 bytes is malformed.
        assertArrayEquals(MAL, hce.processCommandApdu(apdu(0x71, new byte[15]), null));
        // A verdict needs at least its first byte.
        assertArrayEquals(MAL, hce.processCommandApdu(apdu(0x72, new byte[0]), null));
        // None of the refused or malformed commands started Resultado.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
