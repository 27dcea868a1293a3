package dev.melvanor.acceso;

import android.content.Context;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;

import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;

/**
 * Mapa nativo de MapLibre con una capa de pines.
 *
 * Los íconos de los pines vienen como bitmaps y se guardan como imágenes del estilo.
 */
final class MapaVivo {
    /**
     * The same string names both the source and the layer.
     */
    private static final String FUENTE = "pb-pines", CAPA = "pb-pines";

    private final MapView vista;
    private MapLibreMap mapa;
    private Style estilo;
    /**
     * Only the latest pin set waits; an earlier one is replaced.
     */
    private java.util.List<Pin> pendientes = null;
    /**
     * Camera moves wait until both map and style exist, then run in call order.
     */
    private final java.util.List<Runnable> enEspera = new java.util.ArrayList<>();
    private java.util.function.Consumer<String> alTocarPin = id -> {};
    private Runnable alTocarMapa = () -> {};
    /** Último zoom conocido: el recibido mientras el mapa no está cargado, el real
     *  cuando la cámara se detiene. */
    private double zoomActual = 12d;

    MapaVivo(Context ctx, String uriEstilo, double lat, double lon, double zoom,
             int fondo, int margenLogos) {
        vista = new MapView(ctx);
        vista.setBackgroundColor(fondo);
        vista.onCreate(null);
        vista.getMapAsync(m -> {
            mapa = m;
            m.getUiSettings().setLogoEnabled(false);
            m.getUiSettings().setCompassEnabled(false);
            m.getUiSettings().setRotateGesturesEnabled(false);
            m.getUiSettings().setTiltGesturesEnabled(false);
            m.getUiSettings().setAttributionGravity(Gravity.TOP | Gravity.END);
            // La atribución va arriba a la derecha, bajada margenLogos y a 8 dp del borde.
            m.getUiSettings().setAttributionMargins(0, margenLogos,
                    (int) (8 * ctx.getResources().getDisplayMetrics().density), 0);
            m.setMinZoomPreference(3);
            m.setCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(lat, lon)).zoom(zoom).build());
            m.addOnCameraIdleListener(() -> zoomActual = m.getCameraPosition().zoom);

            // Tocar un pin avisa su id; tocar fuera de un pin avisa alTocarMapa.
            m.addOnMapClickListener(punto -> {
                PointF en = m.getProjection().toScreenLocation(punto);
                // Until the style loads there is nothing to query, so every tap goes to
                // alTocarMapa.
                java.util.List<org.maplibre.geojson.Feature> hits = estilo == null ? null
                        : m.queryRenderedFeatures(en, CAPA);
                // Only the top hit counts. If it has no id or starts with "_", the tap goes to the
                // map even when a pin lies below.
                if (hits != null && !hits.isEmpty() && hits.get(0).hasProperty("id")) {
                    String id = hits.get(0).getStringProperty("id");
                    // Los ids que empiezan con "_" no se pueden tocar.
                    if (!id.startsWith("_")) { alTocarPin.accept(id); return true; }
                }
                alTocarMapa.run();
                // Returning true consumes every tap.
                return true;
            });

            m.setStyle(new Style.Builder().fromUri(uriEstilo), s -> {
                estilo = s;
                s.addSource(new GeoJsonSource(FUENTE,
                        org.maplibre.geojson.FeatureCollection.fromFeatures(new org.maplibre.geojson.Feature[0])));
                s.addLayer(new SymbolLayer(CAPA, FUENTE).withProperties(
                        PropertyFactory.iconImage(Expression.get("img")),
                        // Cada pin dice si se ancla abajo o al centro.
                        PropertyFactory.iconAnchor(Expression.get("ancla")),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true),
                        // El orden de dibujo sale de la propiedad "orden" de cada pin.
                        PropertyFactory.symbolSortKey(Expression.get("orden"))));
                java.util.List<Pin> enCola = pendientes;
                // pendientes is cleared first so the waiting set is applied once.
                if (enCola != null) { pendientes = null; ponerPines(enCola); }
                for (Runnable r : enEspera) r.run();
                enEspera.clear();
            });
        });
    }

    /** Inicializa MapLibre con el contexto de la aplicación. */
    static void iniciar(Context ctx) {
        // MapView needs this instance, so this must run before any MapaVivo is built.
        MapLibre.getInstance(ctx.getApplicationContext());
    }

    View vista() { return vista; }

    /** Recibe el id del pin tocado (los que empiezan con "_" no se avisan). */
    void alTocarPin(java.util.function.Consumer<String> f) { alTocarPin = f; }
    void alTocarMapa(Runnable f) { alTocarMapa = f; }

    /** Cambia el juego de pines. Si el estilo todavía no cargó, queda en espera. */
    void ponerPines(java.util.List<Pin> pines) {
        if (estilo == null || !estilo.isFullyLoaded()) { pendientes = pines; return; }
        java.util.List<org.maplibre.geojson.Feature> fs = new java.util.ArrayList<>();
        for (Pin p : pines) {
            // La clave de la imagen cambia con el tamaño y la generación del bitmap,
            // así un ícono nuevo se vuelve a cargar.
            String img = "pin:" + p.id + ":" + p.icono.getWidth() + "x" + p.icono.getHeight()
                    + ":" + p.icono.getGenerationId();
            if (estilo.getImage(img) == null) estilo.addImage(img, p.icono);
            org.maplibre.geojson.Feature f = org.maplibre.geojson.Feature
                    .fromGeometry(org.maplibre.geojson.Point.fromLngLat(p.lon, p.lat));
            f.addStringProperty("id", p.id);
            f.addStringProperty("img", img);
            f.addStringProperty("ancla", p.abajo ? "bottom" : "center");
            // symbolSortKey draws lower values first, so a higher orden lies on top.
            f.addNumberProperty("orden", p.orden);
            fs.add(f);
        }
        GeoJsonSource src = estilo.getSourceAs(FUENTE);
        if (src != null) src.setGeoJson(org.maplibre.geojson.FeatureCollection.fromFeatures(fs));
    }

    private void cuando(Runnable f) {
        if (mapa == null || estilo == null) enEspera.add(f);
        else f.run();
    }

    /** Sin animación, fijando también el zoom. */
    void centrar(double lat, double lon, double zoom) {
        // zoom() returns this value while mapa is still null.
        zoomActual = zoom;
        cuando(() -> mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom)));
    }
    void centrar(double lat, double lon) {
        cuando(() -> mapa.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon))));
    }
    /** Con animación de medio segundo. */
    void animarA(double lat, double lon) {
        cuando(() -> mapa.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)), 500));
    }
    /** Fija centro y zoom juntos, con una animación de ms milisegundos. */
    void animarA(double lat, double lon, double zoom, int ms) {
        cuando(() -> mapa.animateCamera(
                CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom), ms));
    }
    /** Zoom actual: el guardado hasta que el mapa está cargado, el real después. */
    double zoom() {
        return mapa != null ? mapa.getCameraPosition().zoom : zoomActual;
    }

    /**
     * Start comes before resume and pause before stop, in the same order as the activity
     * lifecycle.
     */
    void alReanudar() { vista.onStart(); vista.onResume(); }
    void alPausar() { vista.onPause(); vista.onStop(); }
    void alDestruir() { vista.onDestroy(); }
    void pocaMemoria() { vista.onLowMemory(); }

    /** Pin con su imagen ya lista. */
    static final class Pin {
        final String id;
        final double lat, lon;
        final android.graphics.Bitmap icono;
        final boolean abajo;
        final int orden;
        Pin(String id, double lat, double lon, android.graphics.Bitmap icono, boolean abajo, int orden) {
            this.id = id; this.lat = lat; this.lon = lon; this.icono = icono; this.abajo = abajo; this.orden = orden;
        }
    }
}
