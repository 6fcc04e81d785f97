// Stand-in for Google Play services' activity recognition client. Telling that the phone is in a
// vehicle is the phone's sensors and is not rebuilt: the client keeps what is registered for each
// PendingIntent, and throws SecurityException without ACTIVITY_RECOGNITION on API 29+.
package m0;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public final class a_2 {
    private static final Map<PendingIntent, f_2> registered = new HashMap<>();
    private final Context context;

    private a_2(Context context) {
        this.context = context;
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /** Registers the request's transitions for the PendingIntent. */
    public void a(f_2 request, PendingIntent intent) {
        checkPermission();
        synchronized (registered) {
            registered.put(intent, request);
        }
    }

    /** Removes what is registered for the PendingIntent. */
    public void b(PendingIntent intent) {
        checkPermission();
        synchronized (registered) {
            registered.remove(intent);
        }
    }

    /** The request registered for the PendingIntent, or null. */
    public static f_2 registered(PendingIntent intent) {
        synchronized (registered) {
            return registered.get(intent);
        }
    }

    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission(
                Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Sin permiso ACTIVITY_RECOGNITION");
        }
    }
}
