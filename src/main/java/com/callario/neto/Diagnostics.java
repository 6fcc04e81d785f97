package com.callario.neto;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Diagnóstico remoto. Al reabrirse la app se mandan, sin tocar la UI:
 *  - las salidas del proceso desde el último envío (getHistoricalProcessExitReasons; API 30+),
 *  - el error guardado que aún no se envió,
 *  - los pasos del viaje (appendStep) para saber el último paso antes del cierre,
 *  - con la marca "enviado_hasta": nada se manda dos veces.
 * Todo corre en un hilo de fondo con timeouts cortos: si no hay red, no pasa nada.
 */
abstract class Diagnostics {

    /**
     * Builds the header line that starts every report. If the package lookup throws, the version
     * shows as "?" and the report still goes out.
     */
    private static String deviceInfo(Context context) {
        String version = "?";
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
        }
        return "Neto " + version + " · Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ") · " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Reporte de un fallo del flujo en vivo. Espera el envío como mucho 3 s. */
    static void reportLiveFailure(Context context, final String error) {
        // The post runs off the calling thread. The caller waits at most 3 s in join and then
        // returns, while the thread may keep running.
        Thread thread = new Thread(() -> {
            try {
                String pasos = AbrirMillasActivity.getPrefs(context).getString("pasos", "");
                // Nothing is marked as sent here, so a live failure does not move "enviado_hasta"
                // or set "error_enviado".
                postReport(deviceInfo(context) + "\nFALLO EN VIVO\n" + error + "\n\nPASOS:\n" + pasos);
            } catch (Throwable ignored) {
            }
        });
        thread.start();
        try {
            thread.join(3000);
        } catch (InterruptedException ignored) {
        }
    }

    /** Junta y manda lo no enviado antes (salidas de motivo malo desde el último envío +
     * error guardado + pasos del viaje). Si no hubo nada nuevo, no hace nada. */
    static void sendPendingDiagnostics(Context context) {
        // The application context is kept so the background thread does not hold on to the caller.
        final Context app = context.getApplicationContext();
        final String report;
        try {
            // The report is built on the calling thread before the worker starts. Any exception
            // while building drops this attempt silently.
            report = buildPendingReport(app);
            if (report == null) return;
        } catch (Throwable ignored) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                // Only an HTTP 200 marks the items as sent. Any other status or exception leaves
                // them for the next launch.
                if (postReport(report)) markReportSent(app);
            } catch (Throwable ignored) {
            }
            // si no hubo red no se marca nada: se reintenta en el próximo lanzamiento
        }, "neto-diag");
        thread.start();
        try {
            // Waits at most 4 s. Past that the send continues in the background and can still mark
            // the report later.
            thread.join(4000);
        } catch (InterruptedException ignored) {
        }
    }

    /** Reporte con lo pendiente, o null si no hay nada nuevo que mandar. */
    private static String buildPendingReport(Context context) {
        SharedPreferences prefs = AbrirMillasActivity.getPrefs(context);
        long enviadoHasta = prefs.getLong("enviado_hasta", 0);

        StringBuilder salidas = new StringBuilder();
        boolean hayMotivoMalo = false;
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                ActivityManager am =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Asks for this package's exits (null package), from any pid (0), at most the 8
                // most recent. Older bad exits are never seen.
                List<ApplicationExitInfo> list = am.getHistoricalProcessExitReasons(null, 0, 8);
                for (ApplicationExitInfo info : list) {
                    // Las salidas ya enviadas se saltan.
                    if (info.getTimestamp() <= enviadoHasta) continue;
                    int reason = info.getReason();
                    // Only these reasons make the report worth sending. Other exits are still
                    // listed, but only go out if something else triggers the report.
                    boolean motivoMalo = reason == ApplicationExitInfo.REASON_CRASH
                            || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                            || reason == ApplicationExitInfo.REASON_ANR
                            || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                            || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                            || reason == ApplicationExitInfo.REASON_OTHER
                            || reason == ApplicationExitInfo.REASON_SIGNALED
                            || reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED;
                    // The timestamp is formatted in the device time zone, with English month names
                    // because of Locale.US.
                    salidas.append("Salida ")
                            .append(new SimpleDateFormat("d MMM HH:mm:ss", Locale.US)
                                    .format(new Date(info.getTimestamp())))
                            .append(" · motivo ").append(reason)
                            .append(" · estado ").append(info.getStatus())
                            .append(" · importancia ").append(info.getImportance())
                            .append(" · ").append(info.getProcessName())
                            .append("\n  ").append(info.getDescription())
                            .append("\n");
                    // A trace is attached only for native crashes and ANRs.
                    if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                            || reason == ApplicationExitInfo.REASON_ANR) {
                        salidas.append(AbrirMillasActivity.readExitTrace(info)).append("\n");
                    }
                    if (motivoMalo) {
                        hayMotivoMalo = true;
                    }
                }
            } catch (Throwable e) {
                // A failure reading exits is written into the text instead of aborting, but it
                // does not make the report sendable on its own.
                salidas.append("(no se pudieron leer las salidas: ").append(e).append(")\n");
            }
        }

        boolean hayError = false;
        String ultimoError = prefs.getString("error", null);
        // A saved error counts only while "error_enviado" is false; markReportSent sets it after a
        // successful post.
        if (ultimoError != null && !prefs.getBoolean("error_enviado", false)) {
            salidas.append("\nERROR GUARDADO:\n").append(ultimoError).append("\n");
            hayError = true;
        }
        // Steps alone never cause a post.
        if (!hayMotivoMalo && !hayError) return null;

        // Steps go before the exits, so cutting the body at 11500 bytes drops the end of the
        // exits and the saved error, never the newest steps.
        return deviceInfo(context) + "\nPASOS:\n" + prefs.getString("pasos", "") + "\n" + salidas;
    }

    private static boolean postReport(String report) {
        HttpURLConnection conn = null;
        try {
            byte[] payload = report.getBytes(StandardCharsets.UTF_8);
            // Recorta el cuerpo a 11500 bytes.
            if (payload.length > 11500) {
                payload = new String(payload, 0, 11500, StandardCharsets.UTF_8)
                        .getBytes(StandardCharsets.UTF_8);
            }
            conn = (HttpURLConnection) new URL(System.getProperty("neto.diagnostico.url",
                    "https://diagnostics.example/api/diagnostico")).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            conn.setRequestProperty("x-neto-app", "1");
            // The fixed length is sent as Content-Length, and the body is streamed without
            // buffering.
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }
            int status = conn.getResponseCode();
            // Se lee la respuesta hasta el final; sus errores no cuentan.
            try (InputStream is = conn.getInputStream()) {
                //noinspection StatementWithEmptyBody
                while (is.read() != -1) ;
            } catch (Throwable ignored) {
            }
            // Only exactly 200 counts as delivered. Statuses like 201 or 204 are treated as
            // failures and retried on the next launch.
            return status == HttpURLConnection.HTTP_OK;
        } catch (Throwable ignored) {
            return false;
        } finally {
            // Runs on every path, including failure, so the connection is always released.
            if (conn != null) conn.disconnect();
        }
    }

    private static void markReportSent(Context context) {
        // Every exit up to the current time counts as sent from here on. commit() writes
        // synchronously, so the mark survives a process death right after.
        AbrirMillasActivity.getPrefs(context).edit()
                .putLong("enviado_hasta", System.currentTimeMillis())
                .putBoolean("error_enviado", true)
                .commit();
    }

    /** Anota un paso del viaje con hora en el registro persistente (sin reportar nada).
     * Se conservan las últimas 40 líneas. */
    static void appendStep(Context context, String paso) {
        try {
            SharedPreferences prefs = AbrirMillasActivity.getPrefs(context);
            String historico = prefs.getString("pasos", "");
            String linea = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + paso;
            // trim drops the leading newline when the history is empty: "" + "\n" + "10:00:00.000
            // x" gives "10:00:00.000 x".
            String merged = (historico + "\n" + linea).trim();
            // A step that contains "\n" counts as several lines toward the limit of 40.
            String[] lineas = merged.split("\n");
            int desde = Math.max(0, lineas.length - 40);
            StringBuilder sb = new StringBuilder();
            for (int i = desde; i < lineas.length; i++) sb.append(lineas[i]).append('\n');
            // commit() is synchronous, so the step is on disk even if the app dies right after.
            // That is what makes the last step before a crash readable.
            prefs.edit().putString("pasos", sb.toString()).commit();
        } catch (Throwable ignored) {
        }
    }
}
