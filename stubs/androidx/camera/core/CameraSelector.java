// Stand-in for CameraX (a device, refused here and unable to run on a JVM).
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
