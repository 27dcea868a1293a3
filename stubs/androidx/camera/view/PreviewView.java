// Stand-in for CameraX (a device, refused here and unable to run on a JVM): an empty view.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public final class PreviewView extends FrameLayout {
    public enum ScaleType { FILL_CENTER }

    private final Preview.SurfaceProvider superficie = new Preview.SurfaceProvider() {};

    public PreviewView(Context c) { super(c); }

    public void setScaleType(ScaleType tipo) {}

    public Preview.SurfaceProvider getSurfaceProvider() { return superficie; }
}
