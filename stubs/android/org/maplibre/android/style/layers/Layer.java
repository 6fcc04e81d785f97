// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// a style layer drawn from a source; it keeps its id, source and properties.
package org.maplibre.android.style.layers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Layer {
    public final String id;
    public final String sourceId;
    public final List<PropertyFactory.PropertyValue> properties = new ArrayList<>();

    Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public Layer withProperties(PropertyFactory.PropertyValue... values) {
        properties.addAll(Arrays.asList(values));
        return this;
    }
}
