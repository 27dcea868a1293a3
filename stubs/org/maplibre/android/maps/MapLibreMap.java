// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapLibreMap {
    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnMapClickListener { boolean onMapClick(LatLng punto); }

    final MapView vista;
    private final UiSettings ui = new UiSettings();
    private final List<OnCameraIdleListener> alDetenerse = new ArrayList<>();
    private final List<OnMapClickListener> alTocar = new ArrayList<>();
    private CameraPosition camara = new CameraPosition.Builder().build();
    private double zoomMinimo = 0;
    private Style estilo;

    MapLibreMap(MapView vista) { this.vista = vista; }

    public UiSettings getUiSettings() { return ui; }

    public Projection getProjection() { return new Projection(this); }

    public void setMinZoomPreference(double z) { zoomMinimo = z; }

    public CameraPosition getCameraPosition() { return camara; }

    public void setCameraPosition(CameraPosition p) {
        camara = new CameraPosition.Builder().target(p.target).zoom(Math.max(zoomMinimo, p.zoom)).build();
        for (OnCameraIdleListener l : new ArrayList<>(alDetenerse)) l.onCameraIdle();
    }

    public void moveCamera(CameraUpdate u) { setCameraPosition(u.aplicar(camara)); }

    /** The stand-in has no animation: the camera is there at once. */
    public void animateCamera(CameraUpdate u, int ms) { setCameraPosition(u.aplicar(camara)); }

    public void addOnCameraIdleListener(OnCameraIdleListener l) { alDetenerse.add(l); }

    public void addOnMapClickListener(OnMapClickListener l) { alTocar.add(l); }

    /** The style loads at once. */
    public void setStyle(Style.Builder b, Style.OnStyleLoaded listo) {
        estilo = new Style();
        listo.onStyleLoaded(estilo);
    }

    /** A tap on the view at this screen point. */
    void tocar(PointF en) {
        LatLng punto = getProjection().fromScreenLocation(en);
        for (OnMapClickListener l : new ArrayList<>(alTocar)) if (l.onMapClick(punto)) return;
    }

    /** The features of the named layers whose icon covers the point, topmost first. */
    public List<Feature> queryRenderedFeatures(PointF en, String... capas) {
        List<Feature> out = new ArrayList<>();
        if (estilo == null) return out;
        List<Double> claves = new ArrayList<>();
        for (Layer capa : estilo.capas) {
            if (!(capa instanceof SymbolLayer) || !Arrays.asList(capas).contains(capa.getId())) continue;
            GeoJsonSource fuente = estilo.getSourceAs(((SymbolLayer) capa).getSourceId());
            if (fuente == null) continue;
            List<Feature> fs = fuente.features();
            // Later features are drawn over earlier ones, so they are looked at first.
            for (int i = fs.size() - 1; i >= 0; i--) {
                Feature f = fs.get(i);
                Object img = capa.valor("icon-image", f);
                Bitmap b = img == null ? null : estilo.getImage(img.toString());
                if (b == null || !(f.geometry() instanceof Point)) continue;
                Point p = (Point) f.geometry();
                PointF c = getProjection().toScreenLocation(new LatLng(p.latitude(), p.longitude()));
                boolean abajo = "bottom".equals(capa.valor("icon-anchor", f));
                float arriba = abajo ? c.y - b.getHeight() : c.y - b.getHeight() / 2f;
                if (Math.abs(en.x - c.x) > b.getWidth() / 2f || en.y < arriba || en.y > arriba + b.getHeight()) continue;
                Object orden = capa.valor("symbol-sort-key", f);
                double clave = orden instanceof Number ? ((Number) orden).doubleValue() : 0;
                // A higher sort key is drawn later, so it lies on top.
                int j = 0;
                while (j < claves.size() && claves.get(j) >= clave) j++;
                claves.add(j, clave);
                out.add(j, f);
            }
        }
        return out;
    }
}
