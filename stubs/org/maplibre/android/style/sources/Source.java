// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.style.sources;

public abstract class Source {
    private final String id;

    Source(String id) { this.id = id; }

    public String getId() { return id; }
}
