// Stand-in for ML Kit (an on-device model, refused here and unable to run on a JVM).
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions opciones) { return new FaceDetector(); }
}
