// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// camera updates.
package org.maplibre.android.camera;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }

    public static final class CameraUpdate {
        public final CameraPosition position;

        CameraUpdate(CameraPosition position) {
            this.position = position;
        }
    }
}
