// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// the map library's entry; there is nothing to start.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }
}
