// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// a map style; it keeps the URL, the sources and the layers it is given.
package org.maplibre.android.maps;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

public final class Style {
    public final String url;
    public final List<GeoJsonSource> sources = new ArrayList<>();
    public final List<Layer> layers = new ArrayList<>();

    Style(String url) {
        this.url = url;
    }

    public void addSource(GeoJsonSource source) {
        sources.add(source);
    }

    /** Adds a layer on top of the others. */
    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static final class Builder {
        String url;

        public Builder fromUri(String url) {
            this.url = url;
            return this;
        }
    }
}
