// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;

public final class PropertyValue<T> {
    public final String name;
    public final T value;

    PropertyValue(String name, T value) { this.name = name; this.value = value; }

    /** The value for a feature: evaluated where it is an expression. */
    Object para(Feature f) { return value instanceof Expression ? ((Expression) value).evaluar(f) : value; }
}
