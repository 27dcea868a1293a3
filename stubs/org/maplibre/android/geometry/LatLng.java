// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.geometry;

public final class LatLng {
    private final double latitud, longitud;

    public LatLng(double latitud, double longitud) { this.latitud = latitud; this.longitud = longitud; }

    public double getLatitude() { return latitud; }

    public double getLongitude() { return longitud; }
}
