// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// the map of a MapView; it loads a style at once, and keeps the tap listener and the camera.
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class MapLibreMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    public Style style;
    public CameraPosition cameraPosition;
    public OnMapClickListener clickListener;

    MapLibreMap(MapView view) {
        this.view = view;
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public static final class UiSettings {
        public boolean logoEnabled = true;

        /** Shows or hides the map's logo and attribution controls. */
        public void H(boolean enabled) {
            logoEnabled = enabled;
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = new Style(builder.url);
        Style loaded = style;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loaded == style) callback.onStyleLoaded(loaded);
        });
    }

    /** The camera that fits the bounds into the view, less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double width = view.getWidth() - padding[0] - padding[2];
        double height = view.getHeight() - padding[1] - padding[3];
        if (width <= 0 || height <= 0) return null;
        double dx = Math.abs(mercatorX(bounds.east) - mercatorX(bounds.west));
        double dy = Math.abs(mercatorY(bounds.north) - mercatorY(bounds.south));
        // A 512 px world at zoom 0, doubling at each level.
        double zoom = Math.min(Math.log(Math.min(width / Math.max(dx * 512, 1e-9),
                height / Math.max(dy * 512, 1e-9))) / Math.log(2), 20);
        return new CameraPosition(new LatLng((bounds.north + bounds.south) / 2,
                (bounds.east + bounds.west) / 2), zoom);
    }

    public void moveCamera(CameraUpdateFactory.CameraUpdate update) {
        cameraPosition = update.position;
    }

    private static double mercatorX(double lon) {
        return (lon + 180) / 360;
    }

    private static double mercatorY(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }
}
