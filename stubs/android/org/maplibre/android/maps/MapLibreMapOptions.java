// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// the options of a map view; it keeps the four switches it is given.
package org.maplibre.android.maps;

import android.content.Context;

public final class MapLibreMapOptions {
    public boolean b0, m, x0, c0;

    public static MapLibreMapOptions createFromAttributes(Context context) {
        return new MapLibreMapOptions();
    }

    public MapLibreMapOptions B0(boolean value) { b0 = value; return this; }

    public MapLibreMapOptions m(boolean value) { m = value; return this; }

    public MapLibreMapOptions x0(boolean value) { x0 = value; return this; }

    public MapLibreMapOptions C0(boolean value) { c0 = value; return this; }
}
