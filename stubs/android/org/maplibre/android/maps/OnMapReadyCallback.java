// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// the callback that receives the map once it is ready.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap map);
}
