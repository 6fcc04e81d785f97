// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// a plain view that draws no map and fetches nothing, but hands its map to getMapAsync's callback
// on the main thread, as a map does once it is ready.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MapView extends View {
    public final MapLibreMapOptions options;
    private final MapLibreMap map = new MapLibreMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MapView(Context context, MapLibreMapOptions options) {
        super(context);
        this.options = options;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onLowMemory() {}

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
