package com.callario.neto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Al recibir el aviso de arranque, vuelve a registrar las actualizaciones
 * de actividad si el modo automático está activo.
 */
public class ArranqueReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registers activity updates only in auto mode. Otherwise nothing is re-registered after
        // the broadcast.
        if (TripStore.isAutoMode(context)) {
            TransitionScheduler.registerActivityUpdates(context);
        }
    }
}
