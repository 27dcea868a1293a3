// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLng(LatLng centro) {
        return actual -> new CameraPosition(centro, actual.zoom);
    }

    public static CameraUpdate newLatLngZoom(LatLng centro, double zoom) {
        return actual -> new CameraPosition(centro, zoom);
    }
}
