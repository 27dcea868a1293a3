// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.camera;

public interface CameraUpdate {
    CameraPosition aplicar(CameraPosition actual);
}
