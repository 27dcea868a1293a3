// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.maps;

/** The stand-in draws no logo, compass or attribution, and takes no gestures but taps. */
public final class UiSettings {
    UiSettings() {}

    public void setLogoEnabled(boolean si) {}

    public void setCompassEnabled(boolean si) {}

    public void setRotateGesturesEnabled(boolean si) {}

    public void setTiltGesturesEnabled(boolean si) {}

    public void setAttributionGravity(int gravedad) {}

    public void setAttributionMargins(int izq, int arriba, int der, int abajo) {}
}
