// Stand-in for CameraX (a device, refused here and unable to run on a JVM).
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer { void analyze(ImageProxy cuadro); }

    private Executor ejecutor;
    private Analyzer analizador;

    private ImageAnalysis() {}

    public void setAnalyzer(Executor ejecutor, Analyzer analizador) {
        this.ejecutor = ejecutor;
        this.analizador = analizador;
    }

    /** Hands a frame to the analyzer on its executor; without one the frame is closed. */
    public void entregar(ImageProxy cuadro) {
        if (analizador == null) { cuadro.close(); return; }
        ejecutor.execute(() -> analizador.analyze(cuadro));
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int estrategia) { return this; }

        public ImageAnalysis build() { return new ImageAnalysis(); }
    }
}
