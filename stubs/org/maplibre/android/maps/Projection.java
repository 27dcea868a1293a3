// Stand-in for MapLibre Android (a renderer whose MapView needs its native library): a plain
// map that keeps camera, style, sources, layers and images and draws nothing.
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

/** Plain Web Mercator on 512 px tiles, with the camera's target at the centre of the view. */
public final class Projection {
    private final MapLibreMap mapa;

    Projection(MapLibreMap mapa) { this.mapa = mapa; }

    private double mundo() { return 512 * Math.pow(2, mapa.getCameraPosition().zoom); }

    private double[] aMundo(LatLng p) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, p.getLatitude())));
        return new double[]{(p.getLongitude() + 180) / 360 * mundo(),
                (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * mundo()};
    }

    public PointF toScreenLocation(LatLng p) {
        CameraPosition cam = mapa.getCameraPosition();
        double[] m = aMundo(p), c = aMundo(cam.target);
        return new PointF((float) (m[0] - c[0] + mapa.vista.getWidth() / 2.0),
                (float) (m[1] - c[1] + mapa.vista.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF p) {
        double[] c = aMundo(mapa.getCameraPosition().target);
        double x = p.x - mapa.vista.getWidth() / 2.0 + c[0], y = p.y - mapa.vista.getHeight() / 2.0 + c[1];
        double lon = x / mundo() * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / mundo()))));
        return new LatLng(lat, lon);
    }
}
