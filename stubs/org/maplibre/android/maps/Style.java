// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Style {
    public interface OnStyleLoaded { void onStyleLoaded(Style estilo); }

    private final Map<String, Source> fuentes = new HashMap<>();
    final List<Layer> capas = new ArrayList<>();
    private final Map<String, Bitmap> imagenes = new HashMap<>();

    public boolean isFullyLoaded() { return true; }

    public void addSource(Source s) { fuentes.put(s.getId(), s); }

    public void addLayer(Layer l) { capas.add(l); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) fuentes.get(id); }

    public Bitmap getImage(String nombre) { return imagenes.get(nombre); }

    public void addImage(String nombre, Bitmap imagen) { imagenes.put(nombre, imagen); }

    /** The stand-in loads no style document: every style starts empty. */
    public static final class Builder {
        public Builder fromUri(String uri) { return this; }
    }
}
