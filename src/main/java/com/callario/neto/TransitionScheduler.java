/*
 * Registers and removes activity-transition updates with the Google Play services activity
 * recognition client; results are sent as broadcasts to TransicionReceiver through a single
 * PendingIntent. Both public methods build that PendingIntent the same way, so
 * cancelActivityUpdates removes exactly what registerActivityUpdates registered.
 */
package com.callario.neto;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;

import java.util.ArrayList;
import java.util.List;

// Registra las transiciones de actividad; los avisos llegan a TransicionReceiver.
// Las fallas de permiso se ignoran.
public abstract class TransitionScheduler {

    /**
     * The same request code, 7, and the same target give an equal PendingIntent on each call. On
     * Android 12 and later it must be mutable so the system can add the transition result to it.
     */
    static PendingIntent buildTransitionIntent(Context context) {
        return PendingIntent.getBroadcast(
                context,
                7,
                new Intent(context, TransicionReceiver.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Before Android 10 the permission is not requested at runtime, so it counts as granted.
     */
    static boolean hasActivityPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void cancelActivityUpdates(Context context) {
        try {
            ActivityRecognition.getClient(context).removeActivityTransitionUpdates(buildTransitionIntent(context));
        } catch (SecurityException ignored) {
        }
    }

    public static void registerActivityUpdates(Context context) {
        // Without the permission it returns quietly and makes no request.
        if (!hasActivityPermission(context)) {
            return;
        }
        // Tipo de actividad 0: una transición de entrada (0) y una de salida (1).
        List<ActivityTransition> events = new ArrayList<>();
        events.add(new ActivityTransition.Builder()
                .setActivityType(0)
                .setActivityTransition(0)
                .build());
        events.add(new ActivityTransition.Builder()
                .setActivityType(0)
                .setActivityTransition(1)
                .build());
        // A SecurityException, for example when the permission is revoked between the check and
        // this call, is swallowed.
        try {
            ActivityRecognition.getClient(context)
                    .requestActivityTransitionUpdates(new ActivityTransitionRequest(events), buildTransitionIntent(context));
        } catch (SecurityException ignored) {
        }
    }
}
