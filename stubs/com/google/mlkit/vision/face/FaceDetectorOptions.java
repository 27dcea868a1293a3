// Stand-in for ML Kit (an on-device model, refused here and unable to run on a JVM).
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    private FaceDetectorOptions() {}

    public static final class Builder {
        public Builder setPerformanceMode(int modo) { return this; }

        public Builder setClassificationMode(int modo) { return this; }

        public FaceDetectorOptions build() { return new FaceDetectorOptions(); }
    }
}
