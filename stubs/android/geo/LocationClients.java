// Stand-in for Google Play services' entry to the fused location client.
package geo;

import android.content.Context;

public final class LocationClients {
    public static FusedLocationClient getClient(Context context) {
        return new FusedLocationClient(context);
    }
}
