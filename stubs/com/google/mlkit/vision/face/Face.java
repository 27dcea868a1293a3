// Stand-in for ML Kit (an on-device model, refused here and unable to run on a JVM): a detected
// face with its eye and head readings.
package com.google.mlkit.vision.face;

public final class Face {
    private final Float ojoIzquierdo, ojoDerecho;
    private final float giroY;

    public Face(Float ojoIzquierdo, Float ojoDerecho, float giroY) {
        this.ojoIzquierdo = ojoIzquierdo; this.ojoDerecho = ojoDerecho; this.giroY = giroY;
    }

    public Float getLeftEyeOpenProbability() { return ojoIzquierdo; }

    public Float getRightEyeOpenProbability() { return ojoDerecho; }

    public float getHeadEulerAngleY() { return giroY; }
}
