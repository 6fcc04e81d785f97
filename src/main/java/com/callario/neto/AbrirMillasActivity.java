package com.callario.neto;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Puerta de entrada de Millas: si la vez anterior Millas se cerró con un
 * error, lo muestra en pantalla para poder copiarlo; si no, abre Millas
 * directamente.
 */
public class AbrirMillasActivity extends Activity {

    /**
     * Marca el intento de apertura y abre MillasActivity sin animación.
     */
    private void openMillas() {
        // Stamps the attempt and removes "llego", so buildErrorReport can tell next time whether
        // Millas got far enough to write "llego" again. commit() writes synchronously, so the mark
        // survives even if Millas dies right after.
        getPrefs(this).edit().putLong("abriendo", System.currentTimeMillis()).remove("llego").commit();
        startActivity(new Intent(this, MillasActivity.class));
        finish();
        // Placed after finish() so that closing this screen has no animation and the hand-off
        // looks like a single screen.
        overridePendingTransition(0, 0);
    }

    /**
     * Junta lo que explique la última salida de Millas:
     *  1. La excepción guardada por Application (si la hay).
     *  2. La salida que Android registró (crash, crash nativo, ANR o fallo
     *     al iniciar), solo si es posterior a la última vista.
     *  3. Si Millas se intentó abrir y no llegó a arrancar.
     * Devuelve null si no hay nada que reportar.
     */
    private String buildErrorReport() {
        SharedPreferences prefs = getPrefs(this);
        StringBuilder out = new StringBuilder();

        // Written by the uncaught-exception handler in Application under the same "error" key.
        String saved = prefs.getString("error", null);
        if (saved != null) {
            out.append(saved).append("\n\n");
        }

        if (Build.VERSION.SDK_INT >= 30) {
            try {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ApplicationExitInfo> exits =
                    am.getHistoricalProcessExitReasons(null, 0, 5);
                long shown = prefs.getLong("salida_vista", 0);
                for (ApplicationExitInfo info : exits) {
                    int reason = info.getReason();
                    // Exits at or before "salida_vista" were already shown. clearDiagnostics moves
                    // that mark to the current time.
                    if (info.getTimestamp() <= shown) continue;
                    if (reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_ANR
                        || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) {
                        out.append("Salida: ").append(exitReasonText(reason))
                            .append(" \u00b7 ")
                            .append(new SimpleDateFormat("d MMM HH:mm:ss",
                                                         Locale.US)
                                        .format(new Date(info.getTimestamp())))
                            .append("\n")
                            .append(info.getDescription() != null
                                        ? info.getDescription() : "")
                            .append("\n");
                        // Only native crashes and ANRs come with a trace stream from Android, so
                        // only those are read here.
                        if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                            || reason == ApplicationExitInfo.REASON_ANR) {
                            String trace = readExitTrace(info);
                            if (!trace.isEmpty()) {
                                out.append(trace).append("\n");
                            }
                        }
                        out.append("\n");
                        // The list is newest first, so this reports only the most recent unseen
                        // exit of these four kinds.
                        break; // solo la primera salida relevante
                    }
                }
            } catch (Throwable t) {
                // leer el registro nunca puede tumbar Millas
            }
        }

        long abriendo = prefs.getLong("abriendo", 0);
        // The "did not start" message appears only when nothing else explains the exit: an attempt
        // was stamped, "llego" was never written, and the report is still empty.
        if (abriendo > 0 && !prefs.contains("llego") && out.length() == 0) {
            out.append("Millas no llegó a arrancar la vez anterior y Android ")
                .append("no guardó ningún error.\n\n");
        }
        // This note is only added next to some other report. It never creates a report by itself.
        if (abriendo > 0 && prefs.contains("llego") && out.length() > 0) {
            out.append("(Millas sí alcanzó a arrancar antes de cerrarse.)\n\n");
        }

        // Returning null sends onCreate straight to openMillas, so the footer below is only added
        // when there is something to report.
        if (out.length() == 0) return null;
        String version = "?";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable t) {
            // sin versión se muestra "?"
        }
        out.append("Neto ").append(version)
            .append(" \u00b7 Android ").append(Build.VERSION.RELEASE)
            .append(" \u00b7 ").append(Build.MANUFACTURER)
            .append(" ").append(Build.MODEL);
        return out.toString();
    }

    private void showCrashScreen(String error) {
        // Each size is scaled by the exact density, then truncated: at 2.625, 20dp becomes 52px.
        final float density = getResources().getDisplayMetrics().density;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFFF4F3F1);
        scroll.setFitsSystemWindows(true);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int)(20*density), (int)(28*density),
                       (int)(20*density), (int)(28*density));
        scroll.addView(box);

        TextView title = new TextView(this);
        title.setText("Millas se cerró la vez anterior");
        title.setTextSize(20);
        title.setTextColor(0xFF0B0B0A);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        box.addView(title);

        TextView intro = new TextView(this);
        intro.setText("Toca \"Copiar error\" y pégalo en el chat, "
                      + "o mándale una captura de esta pantalla a quien "
                      + "te ayuda con Neto. Tus viajes no se borraron.");
        intro.setTextSize(14);
        intro.setTextColor(0xFF57544F);
        intro.setPadding(0, (int)(8*density), 0, (int)(16*density));
        box.addView(intro);

        TextView details = new TextView(this);
        details.setText(error);
        details.setTextSize(11);
        // Selectable so the user can copy just part of the report.
        details.setTextIsSelectable(true);
        details.setTypeface(Typeface.MONOSPACE);
        details.setTextColor(0xFF0B0B0A);
        details.setBackgroundColor(0xFFFFFFFF);
        details.setPadding((int)(12*density), (int)(12*density),
                           (int)(12*density), (int)(12*density));
        box.addView(details);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, (int)(16*density), 0, 0);

        Button copy = new Button(this);
        copy.setText("Copiar error");
        copy.setAllCaps(false);
        copy.setOnClickListener(v -> {
            ClipboardManager cm =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies the full report, exactly the text shown on screen.
            cm.setPrimaryClip(ClipData.newPlainText(
                "Error de Millas", error));
            Toast.makeText(this, "Copiado",
                Toast.LENGTH_SHORT).show();
        });
        row.addView(copy);

        Button retry = new Button(this);
        retry.setText("Abrir Millas otra vez");
        retry.setAllCaps(false);
        retry.setOnClickListener(v -> {
            // Limpieza antes de abrir: openMillas() cierra esta pantalla.
            clearDiagnostics();
            // clearDiagnostics runs first, so the new attempt starts with no old error and a fresh
            // "salida_vista" mark.
            openMillas();
        });
        row.addView(retry);

        box.addView(row);
        setContentView(scroll);
    }

    /**
     * Only the four reasons accepted in buildErrorReport reach this method from there. Any other
     * reason prints its raw number.
     */
    private static String exitReasonText(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH: return "error de Java (CRASH)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "error del motor nativo (CRASH_NATIVE)";
            case ApplicationExitInfo.REASON_ANR: return "no respondía (ANR)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "falló al iniciar";
            default: return "motivo " + reason;
        }
    }

    /**
     * After this runs, buildErrorReport reports nothing until a new error, a new system exit, or
     * an attempt that never writes "llego".
     */
    private void clearDiagnostics() {
        getPrefs(this).edit().remove("error").remove("abriendo").remove("llego")
            // Las salidas del sistema registradas hasta ahora ya no vuelven a mostrarse.
            .putLong("salida_vista", System.currentTimeMillis())
            .commit();
    }

    /**
     * Uses the application context so that activities and Application's handler all open the same
     * "diagnostico" file.
     */
    static SharedPreferences getPrefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(
            "diagnostico", MODE_PRIVATE);
    }

    /** Extrae las rachas de texto imprimible del rastro que guardó Android
     *  para una salida (hasta 64 KB leídos, unos 2500 caracteres de salida). */
    static String readExitTrace(ApplicationExitInfo info) {
        StringBuilder sb = new StringBuilder();
        try (InputStream in = info.getTraceInputStream()) {
            if (in == null) return "";
            byte[] buf = new byte[64 * 1024];
            int total = 0, n;
            // Reads until the 64 KB (65536 byte) buffer is full or read() returns 0 or -1.
            // Anything beyond 64 KB is ignored.
            while (total < buf.length
                   && (n = in.read(buf, total, buf.length - total)) > 0) {
                total += n;
            }
            // Texto imprimible mínimo 8 letras seguidas: los bytes de
            // máquina casi nunca forman rachas así de largas.
            StringBuilder run = new StringBuilder();
            // The limit is only checked between bytes, so the last run appended can push the
            // result past 2500. For example, a 300-char run added at 2400 ends at 2701.
            for (int i = 0; i < total && sb.length() < 2500; i++) {
                int b = buf[i] & 0xFF;
                // Only printable ASCII from 0x20 to 0x7E counts. Newlines and tabs break runs, so
                // each text line becomes its own run.
                if (b >= 0x20 && b < 0x7F) {
                    run.append((char) b);
                } else {
                    if (run.length() >= 8) sb.append(run).append('\n');
                    run.setLength(0);
                }
            }
            // The trace can end inside a printable run.
            if (run.length() >= 8) sb.append(run).append('\n');
        } catch (Throwable t) {
            // sin rastro se devuelve lo leído hasta ahora
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs whether the screen was opened from a link (the intent carries data) or from a
        // shortcut or tab.
        Diagnostics.appendStep(this,
            "puerta Millas: abre ("
                + (getIntent().getData() != null ? "enlace" : "atajo/pestaña")
                + ")");

        // With no report this screen never shows. With a report, it stays open until "Abrir Millas
        // otra vez" is tapped.
        String error = buildErrorReport();
        if (error == null) {
            openMillas();
        } else {
            showCrashScreen(error);
        }
    }
}
