// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.style.layers;

import org.maplibre.geojson.Feature;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    final Map<String, PropertyValue<?>> propiedades = new HashMap<>();

    Layer(String id) { this.id = id; }

    public String getId() { return id; }

    /** A property's value for one feature, or null where it is unset. */
    public Object valor(String nombre, Feature f) {
        PropertyValue<?> p = propiedades.get(nombre);
        return p == null ? null : p.para(f);
    }
}
