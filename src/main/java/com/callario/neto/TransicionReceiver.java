package com.callario.neto;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

/**
 * Recibe las transiciones de actividad. Con el modo automático activo, entrar en la
 * actividad de tipo 0 lanza el registro de millas y salir de ella le avisa al servicio.
 */
public class TransicionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing happens unless automatic mode is on.
        if (!TripStore.isAutoMode(context)) return;
        if (!ActivityTransitionResult.hasResult(intent)) return;
        ActivityTransitionResult event = ActivityTransitionResult.extractResult(intent);
        if (event == null) return;

        for (ActivityTransitionEvent trigger : event.getTransitionEvents()) {
            // Only activity type 0 is handled. Other types are skipped.
            if (trigger.getActivityType() != 0) continue;

            if (trigger.getTransitionType() == 0) {
                // Entrada: arrancar el tracking si hay permisos de ubicación.
                if (context.checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Start requests from here happen in the background, so on API 29+ background
                // location is also required.
                if (Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Intent start = new Intent(context, MillasService.class)
                        .setAction("empezar_auto");
                // If the service cannot be started, the exception is ignored and no trip is
                // recorded.
                try {
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(start);
                    } else {
                        context.startService(start);
                    }
                } catch (Exception ignored) {
                }
            } else if (MillasService.isTracking) {
                // Salida: el servicio acelera el auto-stop.
                context.startService(new Intent(context, MillasService.class)
                        .setAction("bajaste"));
            }
        }
    }
}
