// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// a circle layer.
package org.maplibre.android.style.layers;

public final class CircleLayer extends Layer {
    public CircleLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
