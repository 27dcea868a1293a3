// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.style.expressions;

import com.google.gson.JsonElement;

import org.maplibre.geojson.Feature;

/** Only the "get" expression: a feature's property. */
public final class Expression {
    private final String propiedad;

    private Expression(String propiedad) { this.propiedad = propiedad; }

    public static Expression get(String propiedad) { return new Expression(propiedad); }

    /** The value for a feature: a string, a number, or null where it lacks the property. */
    public Object evaluar(Feature f) {
        if (!f.hasProperty(propiedad)) return null;
        JsonElement e = f.getProperty(propiedad);
        return e.getAsJsonPrimitive().isNumber() ? (Object) e.getAsNumber() : e.getAsString();
    }
}
