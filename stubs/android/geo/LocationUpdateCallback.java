// Stand-in for Google Play services' fused location callback.
package geo;

import com.google.android.gms.location.LocationResult;

public abstract class LocationUpdateCallback {
    public abstract void onResult(LocationResult result);
}
