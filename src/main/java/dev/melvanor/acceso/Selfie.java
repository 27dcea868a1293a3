/*
 * Runs a liveness check in a full-screen dialog that shows the front camera preview with a text
 * panel over it. CameraX feeds frames to the analyzer Prueba, which sends each one to an ML Kit
 * face detector. Prueba then advances a state machine: hold the face frontal, close both eyes,
 * open them, and turn the head. Every exit goes through termina, which runs once, releases the
 * camera and detector, closes the dialog and reports the result to hecho. The exits are success, a
 * cancel, a camera error and the 40-second timeout.
 */
package dev.melvanor.acceso;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;

/**
 * Prueba de vida con la cámara frontal, en tres pasos —mirá a la cámara,
 * parpadeá, girá un poco la cabeza— usando la detección de caras de ML Kit.
 */
final class Selfie {

    /**
     * Only static entry points, so it is never instantiated.
     */
    private Selfie() {}

    /** Abre la prueba a pantalla completa. {@code hecho} vuelve en el hilo de la UI. */
    static void probar(AppCompatActivity act, java.util.function.Consumer<Boolean> hecho) {
        // Uses a dialog rather than its own activity, so the camera binds to the caller's
        // lifecycle.
        final android.app.Dialog dialog = new android.app.Dialog(act,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        android.widget.FrameLayout raiz = new android.widget.FrameLayout(act);
        PreviewView preview = new PreviewView(act);
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        raiz.addView(preview, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        android.widget.LinearLayout abajo = Ui.columna(act);
        abajo.setBackgroundColor(0xCC0E1013);
        abajo.setPadding(Ui.dp(act, 24), Ui.dp(act, 20), Ui.dp(act, 24), Ui.dp(act, 36));
        TextView paso = Ui.texto(act, "1 de 3", 13, Ui.MEDIA, Ui.ACENTO);
        TextView titulo = Ui.texto(act, "Mirá a la cámara", 24, Ui.DISPLAY, android.graphics.Color.WHITE);
        TextView ayuda = Ui.texto(act, "Que se vea sólo tu cara, con buena luz.", 15, Ui.REGULAR, 0xFFB8BCC4);
        abajo.addView(paso);
        abajo.addView(titulo);
        abajo.addView(ayuda);
        raiz.addView(abajo, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));

        dialog.setContentView(raiz);

        // Single-element arrays act as mutable holders that the lambdas can capture. All of them
        // are touched on the main thread: the handler, the camera listener and the analyzer all
        // use the main looper or executor.
        final boolean[] cerrada = {false};
        final Handler handler = new Handler(Looper.getMainLooper());
        // Stays null until the camera provider resolves, so a timeout or cancel before then skips
        // unbindAll.
        final ProcessCameraProvider[] provRef = new ProcessCameraProvider[1];

        // Classification mode is needed to get the eye-open probabilities that the blink steps
        // read. Fast mode keeps per-frame latency low.
        FaceDetector det = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .build());

        // Único puerto de salida: una trabada o un cierre no dejan la cámara abierta.
        final java.util.function.Consumer<Boolean> termina = ok -> {
            // Makes termina idempotent. Example: success closes it at 30 s, and the pending 40 s
            // timeout then returns here without calling hecho a second time.
            if (cerrada[0]) return;
            cerrada[0] = true;
            ProcessCameraProvider p = provRef[0];
            if (p != null) p.unbindAll();
            det.close();
            try { dialog.dismiss(); } catch (Exception ignored) {}
            hecho.accept(ok);
        };

        // Back or any other cancel of the dialog counts as a failure.
        dialog.setOnCancelListener(d -> termina.accept(false));
        // Sin rostro nunca llegás; que no te quedes con la cámara prendida para siempre.
        handler.postDelayed(() -> termina.accept(false), LIMITE_MS);
        dialog.show();

        // The Pantalla lambda updates the three texts. The success callback shows "¡Listo!" and
        // reports true half a second later.
        Prueba prueba = new Prueba(det, (n, t, d) -> {
            paso.setText(n + " de 3");
            titulo.setText(t);
            ayuda.setText(d);
        }, () -> {
            titulo.setText("¡Listo!");
            handler.postDelayed(() -> termina.accept(true), 500);
        });

        // The provider resolves asynchronously, and its listener runs on the main executor.
        ListenableFuture<ProcessCameraProvider> futuro = ProcessCameraProvider.getInstance(act);
        futuro.addListener(() -> {
            try {
                ProcessCameraProvider prov = futuro.get();
                provRef[0] = prov;
                Preview p = new Preview.Builder().build();
                p.setSurfaceProvider(preview.getSurfaceProvider());
                // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed,
                // instead of queueing them.
                ImageAnalysis analisis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                // Running the analyzer on the main executor keeps Prueba's fields and the
                // TextViews on the UI thread.
                analisis.setAnalyzer(ContextCompat.getMainExecutor(act), prueba);
                // Clears any use cases already bound before binding preview and analysis together.
                prov.unbindAll();
                prov.bindToLifecycle(act, CameraSelector.DEFAULT_FRONT_CAMERA, p, analisis);
            } catch (Exception e) {
                titulo.setText("No pudimos abrir la cámara");
                handler.postDelayed(() -> termina.accept(false), 1500);
            }
        }, ContextCompat.getMainExecutor(act));
    }

    /**
     * Counted from when the dialog is shown, not from when a face first appears.
     */
    private static final long LIMITE_MS = 40_000L;

    /** Dónde se ve cuánto llevás. */
    interface Pantalla { void mostrar(int paso, String titulo, String detalle); }

    /**
     * Los tres pasos en orden, con umbrales distintos para ojos cerrados y
     * ojos abiertos en el parpadeo.
     */
    private static final class Prueba implements ImageAnalysis.Analyzer {
        private final FaceDetector det;
        private final Pantalla pantalla;
        private final Runnable aprobada;

        /**
         * cuadrosQuieto counts consecutive frontal frames and is used only in stage 0.
         */
        private int etapa = 0;          // 0 mirar · 1 parpadeo cerrar · 2 parpadeo abrir · 3 girar · 4 listo
        private int cuadrosQuieto = 0;
        /**
         * Keeps at most one frame inside the detector at a time.
         */
        private boolean ocupado = false;

        Prueba(FaceDetector det, Pantalla pantalla, Runnable aprobada) {
            this.det = det;
            this.pantalla = pantalla;
            this.aprobada = aprobada;
        }

        @Override
        public void analyze(ImageProxy img) {
            // Every path must close the ImageProxy. CameraX delivers no further frames until the
            // current one is closed.
            if (ocupado || etapa >= 4 || img.getImage() == null) { img.close(); return; }
            ocupado = true;
            InputImage in = InputImage.fromMediaImage(img.getImage(), img.getImageInfo().getRotationDegrees());
            // paso runs only on success. The completion listener runs on success or failure, so a
            // detector error just skips that frame.
            det.process(in)
                    .addOnSuccessListener(this::paso)
                    .addOnCompleteListener(t -> { ocupado = false; img.close(); });
        }

        private void paso(List<Face> caras) {
            // Zero or several faces show a prompt and reset the frontal streak. The step shown is
            // min(etapa+1, 3): stage 0 shows 1, stage 1 shows 2, and stages 2 and 3 show 3.
            if (caras.size() != 1) {
                pantalla.mostrar(Math.min(etapa + 1, 3), caras.isEmpty() ? "No te vemos" : "Una sola cara",
                        "Que se vea sólo tu cara, con buena luz.");
                cuadrosQuieto = 0;
                return;
            }
            Face f = caras.get(0);
            // These are Float objects and may be null when classification yields no value.
            Float ojoI = f.getLeftEyeOpenProbability();
            Float ojoD = f.getRightEyeOpenProbability();
            // Head yaw in degrees, with sign depending on direction.
            float giro = f.getHeadEulerAngleY();

            switch (etapa) {
                case 0 -> {
                    // Needs four analyzed frames in a row with |yaw| < 12. Example: yaws 5, 8, −3,
                    // 20 reset at 20, and counting starts again.
                    if (Math.abs(giro) < 12) {
                        if (++cuadrosQuieto >= 4) {
                            etapa = 1;
                            pantalla.mostrar(2, "Parpadeá", "Cerrá los ojos un momento y abrilos.");
                        }
                    } else {
                        cuadrosQuieto = 0;
                        pantalla.mostrar(1, "Mirá de frente", "Poné la cara derecha, mirando a la cámara.");
                    }
                }
                // Both eyes must read below 0.25. The move to stage 2 does not update the screen.
                case 1 -> { if (ojoI != null && ojoD != null && ojoI < 0.25f && ojoD < 0.25f) etapa = 2; }
                case 2 -> {
                    // Reopening needs both eyes above 0.6. Readings between 0.25 and 0.6 change
                    // nothing, so a half-closed frame is not counted as a blink.
                    if (ojoI != null && ojoD != null && ojoI > 0.6f && ojoD > 0.6f) {
                        etapa = 3;
                        pantalla.mostrar(3, "Girá un poco la cabeza", "Hacia un costado, despacio.");
                    }
                }
                case 3 -> {
                    // Either direction counts. etapa is set to 4 before the callback, so later
                    // frames are closed at the top of analyze.
                    if (Math.abs(giro) > 22) {
                        etapa = 4;
                        aprobada.run();
                    }
                }
                default -> {}
            }
        }
    }
}
