// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.maplibre.android.MapLibre;

public class MapView extends FrameLayout {
    private final MapLibreMap mapa = new MapLibreMap(this);
    private boolean destruida;

    public MapView(Context c) {
        super(c);
        if (!MapLibre.iniciado()) throw new IllegalStateException("MapLibre.getInstance was not called");
    }

    public void onCreate(Bundle estado) {}

    /** The map is handed over from the main loop, once the view is ready. */
    public void getMapAsync(OnMapReadyCallback listo) {
        new Handler(Looper.getMainLooper()).post(() -> { if (!destruida) listo.onMapReady(mapa); });
    }

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() { destruida = true; }

    public void onLowMemory() {}

    /** A finger that goes down and up in one place is a tap on the map. */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP) mapa.tocar(new PointF(e.getX(), e.getY()));
        return true;
    }
}
