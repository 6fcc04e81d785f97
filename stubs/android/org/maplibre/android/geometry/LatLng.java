// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// a point as latitude and longitude.
package org.maplibre.android.geometry;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
