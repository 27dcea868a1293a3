// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instancia;

    private MapLibre() {}

    public static synchronized MapLibre getInstance(Context c) {
        if (instancia == null) instancia = new MapLibre();
        return instancia;
    }

    public static synchronized boolean iniciado() { return instancia != null; }
}
