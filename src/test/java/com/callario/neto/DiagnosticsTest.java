/*
 * Runs a local diagnostics server on a free port, points the app at it through the
 * neto.diagnostico.url system property, and checks how a saved error is reported. The error must
 * be sent once on app start and marked sent, not sent again on a later start, and stay unsent
 * while the server is down until a start that reaches it.
 */
package com.callario.neto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import diagnostics.DiagnosticsServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * The same preferences the app uses for its saved error and sent flag.
     */
    private final SharedPreferences prefs = AbrirMillasActivity.getPrefs(app);

    private void saveError(String error) {
        // commit rather than apply, so the values are on disk before onCreate reads them.
        prefs.edit().putString("error", error).putBoolean("error_enviado", false).commit();
    }

    @Test
    public void aSavedErrorIsReportedOnceAtTheNextStartThatReachesTheServer() throws Exception {
        Path folder = Files.createTempDirectory("informes");
        // Port 0 lets the system pick a free port; the real one is read back for the URL and for
        // restarting on the same port later.
        HttpServer server = DiagnosticsServer.start(0, folder);
        int port = server.getAddress().getPort();
        String setting = System.getProperty("neto.diagnostico.url");
        System.setProperty("neto.diagnostico.url", "http://127.0.0.1:" + port + "/api/diagnostico");
        try {
            saveError("java.lang.IllegalStateException: primera falla");
            // Calling onCreate again stands for an app start without a new process.
            app.onCreate();
            File[] reports = folder.toFile().listFiles();
            assertEquals(1, reports.length);
            String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(report, report.startsWith("Neto 1.4.0 · Android "));
            assertTrue(report.contains("ERROR GUARDADO:\njava.lang.IllegalStateException: primera falla"));
            assertTrue(report.contains("PASOS:\n") && report.contains("app arranca"));
            assertTrue(prefs.getBoolean("error_enviado", false));
            // A second start with the flag already set must not produce a second report.
            app.onCreate();
            assertEquals(1, folder.toFile().listFiles().length);

            // With the server stopped the send fails, so the flag must stay false.
            server.stop(0);
            saveError("java.lang.IllegalStateException: segunda falla");
            app.onCreate();
            assertFalse(prefs.getBoolean("error_enviado", true));
            // Restarted on the same port so the URL set above reaches it again.
            server = DiagnosticsServer.start(port, folder);
            app.onCreate();
            assertEquals(2, folder.toFile().listFiles().length);
            assertTrue(prefs.getBoolean("error_enviado", false));
        } finally {
            server.stop(0);
            System.setProperty("neto.diagnostico.url", setting);
        }
    }
}
