package dev.melvanor.acceso;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Lee códigos de barras PDF417 con ZXing a partir de la luminancia de un cuadro, probando
 * también la imagen girada 90°.
 */
final class Pdf417 {

    /**
     * Holds decoding state between calls, so one instance must not be used by two threads at once.
     */
    private final MultiFormatReader lector = new MultiFormatReader();

    /** Reutilizable entre cuadros. */
    Pdf417() {
        Map<DecodeHintType, Object> pistas = new EnumMap<>(DecodeHintType.class);
        // Solo PDF417, y con más esfuerzo.
        pistas.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.PDF_417));
        // TRY_HARDER makes decoding slower.
        pistas.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        lector.setHints(pistas);
    }

    /** Devuelve el PDF417 leído, o {@code null} si no hay uno legible en el cuadro.
     *  {@code luma} son los píxeles en escala de grises en bytes planos, de ancho×alto. */
    String leer(byte[] luma, int ancho, int alto) {
        String directo = intentar(luma, ancho, alto);
        if (directo != null) return directo;
        // Si no salió, se prueba la imagen girada 90°.
        return intentar(girar90(luma, ancho, alto), alto, ancho);
    }

    /** Una pasada de decodificación; {@code null} si no hay código o falla. */
    private String intentar(byte[] luma, int ancho, int alto) {
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    luma, ancho, alto, 0, 0, ancho, alto, false)));
            return lector.decodeWithState(bitmap).getText();
        } catch (Exception e) {
            return null; // sin código o cualquier error de este cuadro
        } finally {
            // Runs after a successful read as well.
            lector.reset(); // limpia el estado del lector entre cuadros
        }
    }

    /** La misma imagen girada 90° en sentido horario. */
    static byte[] girar90(byte[] luma, int ancho, int alto) {
        byte[] rotada = new byte[ancho * alto];
        for (int y = 0; y < alto; y++)
            for (int x = 0; x < ancho; x++)
                rotada[x * alto + (alto - 1 - y)] = luma[y * ancho + x];
        return rotada;
    }
}
