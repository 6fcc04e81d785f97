// Stand-in for androidx.core's rounded bitmap drawable factory (androidx.core is served only as an
// AAR, which this build does not put on a class path).
package w;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class d_2 {
    public static c_2 a(Resources resources, Bitmap bitmap) {
        return new c_2(bitmap);
    }
}
