// Stand-in for ML Kit (an on-device model, refused here and unable to run on a JVM).
package com.google.mlkit.vision.common;

import android.media.Image;

public final class InputImage {
    public final Image imagen;

    private InputImage(Image imagen) { this.imagen = imagen; }

    public static InputImage fromMediaImage(Image imagen, int rotacion) { return new InputImage(imagen); }
}
