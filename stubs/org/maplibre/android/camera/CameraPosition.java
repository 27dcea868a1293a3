// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;

    CameraPosition(LatLng target, double zoom) { this.target = target; this.zoom = zoom; }

    public static final class Builder {
        private LatLng target = new LatLng(0, 0);
        private double zoom;

        public Builder target(LatLng t) { target = t; return this; }

        public Builder zoom(double z) { zoom = z; return this; }

        public CameraPosition build() { return new CameraPosition(target, zoom); }
    }
}
