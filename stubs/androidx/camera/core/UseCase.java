// Stand-in for CameraX (a device, refused here and unable to run on a JVM).
package androidx.camera.core;

public abstract class UseCase {
}
