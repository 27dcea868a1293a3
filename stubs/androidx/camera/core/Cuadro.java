// Stand-in for CameraX (a device, refused here and unable to run on a JVM): the frame that the
// stand-in camera hands on, carrying the faces that the face detection stand-in reports.
package androidx.camera.core;

import android.media.Image;

import com.google.mlkit.vision.face.Face;

import java.util.Arrays;
import java.util.List;

public final class Cuadro extends Image implements ImageProxy {
    public final List<Face> caras;

    public Cuadro(Face... caras) { this.caras = Arrays.asList(caras); }

    @Override public Image getImage() { return this; }
    @Override public ImageInfo getImageInfo() { return () -> 270; }
    /** The stand-in frame holds no buffer to release. */
    @Override public void close() {}
    @Override public int getFormat() { return 35; }
    @Override public int getWidth() { return 640; }
    @Override public int getHeight() { return 480; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return new Plane[0]; }
}
