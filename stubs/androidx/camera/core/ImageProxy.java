// Stand-in for CameraX (a device, refused here and unable to run on a JVM): one camera frame.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    interface ImageInfo { int getRotationDegrees(); }

    Image getImage();

    ImageInfo getImageInfo();

    @Override void close();
}
