// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// a source of GeoJSON geometry; it keeps its id and geometry.
package org.maplibre.android.style.sources;

import org.maplibre.geojson.Geometry;

public final class GeoJsonSource {
    public final String id;
    public final Geometry geometry;

    public GeoJsonSource(String id, Geometry geometry) {
        this.id = id;
        this.geometry = geometry;
    }
}
