// Stand-in for CameraX (a device, refused here and unable to run on a JVM): the preview is shown
// nowhere.
package androidx.camera.core;

public final class Preview extends UseCase {
    public interface SurfaceProvider {}

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider destino) {}

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
