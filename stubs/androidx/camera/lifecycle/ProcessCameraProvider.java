// Stand-in for CameraX (a device, refused here and unable to run on a JVM): binds the use cases
// and hands each bound analyzer the frames that its caller gives it.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider UNICO = new ProcessCameraProvider();

    /** Whether the phone has a camera to open. */
    public static boolean hayCamara = true;

    private final List<UseCase> ligados = new ArrayList<>();

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context c) {
        return Futures.immediateFuture(UNICO);
    }

    public void bindToLifecycle(LifecycleOwner dueno, CameraSelector camara, UseCase... casos) {
        if (!hayCamara) throw new IllegalArgumentException("No available camera can be found");
        for (UseCase u : casos) ligados.add(u);
    }

    public void unbindAll() { ligados.clear(); }

    public boolean enUso() { return !ligados.isEmpty(); }

    /** The camera takes a frame: every bound analysis gets it. */
    public void entregar(ImageProxy cuadro) {
        for (UseCase u : new ArrayList<>(ligados))
            if (u instanceof ImageAnalysis) ((ImageAnalysis) u).entregar(cuadro);
    }
}
