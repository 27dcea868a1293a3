// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap mapa);
}
