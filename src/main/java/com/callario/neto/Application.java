package com.callario.neto;

import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Application personalizada: instala un manejador de errores no capturados
 * para todo el proceso. El error se guarda en las SharedPreferences
 * "diagnostico", el mismo archivo que lee AbrirMillasActivity, y luego se
 * pasa al manejador anterior.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Rastro de arranque.
        Diagnostics.appendStep(this, "app arranca (proceso "
            + android.os.Process.myPid() + ")");
        // Envía los diagnósticos que quedaron pendientes.
        Diagnostics.sendPendingDiagnostics(this);
        // The previous handler is captured before being replaced, so the normal crash handling
        // still runs at the end.
        final Thread.UncaughtExceptionHandler previous =
            Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try {
                SharedPreferences prefs = AbrirMillasActivity.getPrefs(this);
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String stack = sw.toString();
                // The stack is capped at 6000 characters to keep the stored entry bounded.
                if (stack.length() > 6000) stack = stack.substring(0, 6000);
                // commit (síncrono) para que se escriba antes de que muera el proceso.
                prefs.edit().putString("error",
                    "Hilo: " + thread.getName() + "\n" + stack)
                    .putBoolean("error_enviado", false).commit();
                Diagnostics.appendStep(this, "FALLO: " + e);
                Diagnostics.reportLiveFailure(this,
                    "Hilo: " + thread.getName() + "\n" + stack);
            } catch (Throwable ignored) {
                // si el registro falla, que al menos el crash siga su curso
            }
            // Called outside the try, so it runs even when saving or reporting fails.
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
