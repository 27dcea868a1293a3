// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.style.sources;

import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.List;

public final class GeoJsonSource extends Source {
    private FeatureCollection datos;

    public GeoJsonSource(String id, FeatureCollection datos) {
        super(id);
        this.datos = datos;
    }

    public void setGeoJson(FeatureCollection datos) { this.datos = datos; }

    public List<Feature> features() {
        return datos == null || datos.features() == null ? new ArrayList<>() : datos.features();
    }
}
