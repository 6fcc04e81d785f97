// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// a line layer.
package org.maplibre.android.style.layers;

public final class LineLayer extends Layer {
    public LineLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
