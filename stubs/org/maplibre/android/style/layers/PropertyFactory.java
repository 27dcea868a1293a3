// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public final class PropertyFactory {
    private PropertyFactory() {}

    public static PropertyValue<Expression> iconImage(Expression e) { return new PropertyValue<>("icon-image", e); }

    public static PropertyValue<Expression> iconAnchor(Expression e) { return new PropertyValue<>("icon-anchor", e); }

    public static PropertyValue<Boolean> iconAllowOverlap(boolean b) { return new PropertyValue<>("icon-allow-overlap", b); }

    public static PropertyValue<Boolean> iconIgnorePlacement(boolean b) { return new PropertyValue<>("icon-ignore-placement", b); }

    public static PropertyValue<Expression> symbolSortKey(Expression e) { return new PropertyValue<>("symbol-sort-key", e); }
}
