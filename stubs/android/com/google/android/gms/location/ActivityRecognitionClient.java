// Stand-in for Google Play services' activity recognition client. Telling that the phone is in a
// vehicle is the phone's sensors and is not rebuilt: the client keeps what is registered for each
// PendingIntent, and throws SecurityException without ACTIVITY_RECOGNITION on API 29+.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public final class ActivityRecognitionClient {
    private static final Map<PendingIntent, ActivityTransitionRequest> registered = new HashMap<>();
    private final Context context;

    ActivityRecognitionClient(Context context) {
        this.context = context;
    }

    /** Registers the request's transitions for the PendingIntent. */
    public void requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent intent) {
        checkPermission();
        synchronized (registered) {
            registered.put(intent, request);
        }
    }

    /** Removes what is registered for the PendingIntent. */
    public void removeActivityTransitionUpdates(PendingIntent intent) {
        checkPermission();
        synchronized (registered) {
            registered.remove(intent);
        }
    }

    /** The request registered for the PendingIntent, or null. */
    public static ActivityTransitionRequest registered(PendingIntent intent) {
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
