// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.style.layers;

public final class SymbolLayer extends Layer {
    private final String fuente;

    public SymbolLayer(String id, String fuente) {
        super(id);
        this.fuente = fuente;
    }

    public String getSourceId() { return fuente; }

    public SymbolLayer withProperties(PropertyValue<?>... valores) {
        for (PropertyValue<?> v : valores) propiedades.put(v.name, v);
        return this;
    }
}
