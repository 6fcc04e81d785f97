/*
 * Exercises the gate activity in front of the miles screen. An uncaught exception passed to the
 * default handler is saved with its thread name, and the gate then shows it with copy and reopen
 * buttons instead of opening MillasActivity. Without an error the gate opens MillasActivity and
 * finishes, and a later gate reports that Millas never started. Clicks and text lookups go through
 * the Screens helpers, and started activities are read from the application's shadow.
 */
package com.callario.neto;

import static com.callario.neto.Screens.click;
import static com.callario.neto.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GateTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AbrirMillasActivity.getPrefs(app);

    private AbrirMillasActivity gate() {
        // setup runs create, start, resume and visible, so whatever the gate decides in those
        // steps has already happened.
        return Robolectric.buildActivity(AbrirMillasActivity.class).setup().get();
    }

    private String opened() {
        // Consumes the next started intent, so each call sees only activities started since the
        // previous one.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void anUncaughtErrorIsSavedAndShownUntilMillasIsOpenedAgain() {
        // Calls the installed default handler directly with a named thread, as a crash on that
        // thread would reach it.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("trabajo"),
                new IllegalStateException("falla de prueba"));
        String saved = prefs.getString("error", "");
        assertTrue(saved, saved.startsWith("Hilo: trabajo\njava.lang.IllegalStateException: falla de prueba"));
        assertFalse(prefs.getBoolean("error_enviado", true));

        AbrirMillasActivity gate = gate();
        View screen = gate.findViewById(android.R.id.content);
        assertNull(opened());
        assertNotNull(text(screen, "Millas se cerró la vez anterior"));
        click(screen, "Copiar error");
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text holds the saved error followed by device details.
        assertTrue(copied.startsWith(saved) && copied.contains("Neto 1.4.0 · Android "));

        click(screen, "Abrir Millas otra vez");
        // Reopening clears the saved error before MillasActivity is started.
        assertNull(prefs.getString("error", null));
        assertEquals(MillasActivity.class.getName(), opened());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void withoutAnErrorTheGateOpensMillasAtOnceAndTellsWhenItNeverStarted() {
        assertTrue(gate().isFinishing());
        assertEquals(MillasActivity.class.getName(), opened());
        // Millas was asked to open but never started: the next gate says so.
        View screen = gate().findViewById(android.R.id.content);
        assertNull(opened());
        assertNotNull(text(screen, "Millas no llegó a arrancar la vez anterior y Android no guardó ningún error.\n\n"
                + "Neto 1.4.0 · Android " + android.os.Build.VERSION.RELEASE + " · "
                + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL));
    }
}
