// Stand-in for ML Kit (an on-device model, refused here and unable to run on a JVM): reports the
// faces that a stand-in camera frame carries, and none for any other image.
package com.google.mlkit.vision.face;

import androidx.camera.core.Cuadro;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public final class FaceDetector {
    private boolean cerrado;

    FaceDetector() {}

    public Task<List<Face>> process(InputImage imagen) {
        if (cerrado) return Task.fallido(new IllegalStateException("detector closed"));
        return Task.listo(imagen.imagen instanceof Cuadro ? ((Cuadro) imagen.imagen).caras
                : Collections.<Face>emptyList());
    }

    public void close() { cerrado = true; }
}
