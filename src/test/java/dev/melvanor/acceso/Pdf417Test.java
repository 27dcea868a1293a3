/*
 * Checks that Pdf417.leer decodes a PDF417 code from a grey frame, both upright and turned, and
 * returns null for a blank frame. The frame is one luma byte per pixel in rows, built by hand from
 * a ZXing-encoded matrix.
 */
package dev.melvanor.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Test;

/** PDF417 reading (job 15). */
public class Pdf417Test {
    private static final String DNI = "00123456789@PEREZ@ANA@F@30111222@A@01/02/1990@15/03/2020";

    @Test public void leeDerechoYGiradoYNadaEnUnCuadroVacio() throws Exception {
        BitMatrix m = new PDF417Writer().encode(DNI, BarcodeFormat.PDF_417, 600, 200);
        // The code is set in a 20 px white margin on every side, hence 40 px more per dimension.
        int w = m.getWidth() + 40, h = m.getHeight() + 40;
        byte[] luma = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean negro = x >= 20 && y >= 20 && x < w - 20 && y < h - 20 && m.get(x - 20, y - 20);
                // Black is 0 and white is 255; the byte cast keeps the bits even though Java bytes
                // are signed.
                luma[y * w + x] = (byte) (negro ? 0 : 255);
            }
        Pdf417 lector = new Pdf417();
        assertEquals(DNI, lector.leer(luma, w, h));
        // Turned 90° counter-clockwise: three clockwise turns.
        byte[] girada = Pdf417.girar90(Pdf417.girar90(Pdf417.girar90(luma, w, h), h, w), w, h);
        // girar90 takes its input's width and height, which swap after each turn. The result is h
        // wide and w tall.
        assertEquals(DNI, lector.leer(girada, h, w));
        // An all-zero frame is uniformly black and holds no code.
        assertNull(lector.leer(new byte[w * h], w, h));
    }
}
