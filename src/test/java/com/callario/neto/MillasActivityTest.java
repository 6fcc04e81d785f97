/*
 * Robolectric tests drive the miles screen, MillasActivity, through its controls and check what it
 * stores, starts and shows. open() builds the activity and keeps its content view in screen, which
 * every search, click and swipe helper reads. Each test therefore calls open() only after it has
 * set up the stored trips, places or permissions it needs. Launched activities are read back one
 * at a time through started(), and trips come from ViajeActivityTest.addTrip, whose start time
 * doubles as the trip id.
 */
package com.callario.neto;

import static com.callario.neto.Screens.all;
import static com.callario.neto.Screens.click;
import static com.callario.neto.Screens.idle;
import static com.callario.neto.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


@RunWith(RobolectricTestRunner.class)
public class MillasActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MillasActivity> controller;
    private View screen;

    /**
     * Tests and the service both set this static flag; clearing it keeps one test's tracking state
     * out of the next.
     */
    @After
    public void stop() {
        MillasService.isTracking = false;
    }

    private void open() {
        controller = Robolectric.buildActivity(MillasActivity.class).setup();
        screen = controller.get().findViewById(android.R.id.content);
    }

    /**
     * Pausing and resuming makes the screen show changes made elsewhere, such as a trip saved from
     * ViajeActivity; idle() runs the work posted on resume.
     */
    private void reopen() {
        controller.pause().resume();
        idle();
    }

    /**
     * Each call takes the next recorded activity start off the shadow's queue, so calls must
     * follow the order the starts happened in; it gives null when none is left.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Adds a pending 0.8 mi trip with a route; the returned start time is the id the tests look
     * trips up by.
     */
    private long addTrip(long start) {
        return ViajeActivityTest.addTrip(app, start, true);
    }

    /** Drags the view's row sideways and lets go. */
    private void swipe(View row, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = row.getWidth() / 2f, y = 10;
        // Four events 16 ms apart: down at the row's centre, moves at a quarter and a half of dx,
        // and up at the full dx. For a 1000 px row and a dx of -600, x goes 500, 350, 200, -100.
        float[] xs = {x, x + dx / 4, x + dx / 2, x + dx};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 16, action, xs[i], y, 0);
            row.dispatchTouchEvent(event);
            event.recycle();
        }
        // Half a second of looper time lets delayed work posted by the row run before the test
        // checks storage.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Rows are counted in view-tree order among SwipeLayouts; once a row is classed it leaves the
     * list, so index 0 then names the next pending trip.
     */
    private View pendingRow(int index) {
        return all(screen, SwipeLayout.class).get(index);
    }

    @Test
    public void theMillasTabOpensThisScreenThroughTheGateAndOtherTabsGoBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(android.R.id.content), "Millas");
        // The Millas tab doesn't open this screen directly: it starts AbrirMillasActivity, and
        // only building that gate with the same intent starts MillasActivity.
        Intent gate = started();
        assertEquals(AbrirMillasActivity.class.getName(), gate.getComponent().getClassName());
        Robolectric.buildActivity(AbrirMillasActivity.class, gate).setup();
        assertEquals(MillasActivity.class.getName(), started().getComponent().getClassName());

        open();
        TextView tab = null; // the tab's label comes after the screen's title
        // The loop keeps the last matching TextView, and its parent, not the label itself, carries
        // the selected state.
        for (TextView view : all(screen, TextView.class)) if ("Millas".contentEquals(view.getText())) tab = view;
        assertTrue(((View) tab.getParent()).isSelected());
        click(screen, "Turnos");
        Intent back = started();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Going to another tab returns to MainActivity with the tab index in the extra and
        // finishes this screen.
        assertEquals(3, back.getIntExtra("tab", -1));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void startingATripAsksForLocationThenStartsTheService() {
        open();
        click(screen, "Empezar viaje");
        // Without location permission the click starts no service; instead it asks for permission
        // with request code 21, which the result below must repeat.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(21, shadowOf(controller.get()).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric doesn't answer the request, so the result is delivered by hand with 0, the
        // platform's value for granted, after the permission itself is granted.
        controller.get().onRequestPermissionsResult(21, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MillasService.class.getName(), start.getComponent().getClassName());
        assertEquals("empezar_manual", start.getAction());

        // 3218.688 m is exactly 2 × 1609.344 m, shown as "2.0 mi", and a start 65 000 ms ago reads
        // as 0:01:05; a second of looper time lets the screen refresh from these static fields.
        MillasService.totalMeters = 3218.688;
        MillasService.startTime = System.currentTimeMillis() - 65_000;
        MillasService.isTracking = true;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(text(screen, "2.0 mi"));
        assertNotNull(text(screen, "0:01:05"));
        click(screen, "Terminar viaje");
        assertEquals("terminar", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void theSwitchTurnsAutomaticModeOnAndOff() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        open();
        // With all three permissions already granted, each click flips the stored mode and
        // registers or removes the transition PendingIntent.
        Switch auto = all(screen, Switch.class).get(0);
        auto.performClick();
        assertTrue(TripStore.isAutoMode(app));
        assertNotNull(ActivityRecognitionClient.registered(TransitionScheduler.buildTransitionIntent(app)));
        auto.performClick();
        assertFalse(TripStore.isAutoMode(app));
        assertNull(ActivityRecognitionClient.registered(TransitionScheduler.buildTransitionIntent(app)));
    }

    private String notificationTitle() {
        Notification n = MillasServiceTest.tripsNotification(app);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void swipesClassPendingTripsAndWorkTripsCountInTheDeduction() throws Exception {
        // Notification permission lets showTripsToConfirm post the summary that notificationTitle
        // reads.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long now = System.currentTimeMillis();
        // Two pending trips an hour apart, plus one from a year ago saved as Spark work so it is
        // no longer pending; the summary counts only the two.
        long older = addTrip(now - 3_600_000), newer = addTrip(now);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        TripStore.markSavedByApp(app, addTrip(lastYear.getTimeInMillis()), "Spark");
        MillasService.showTripsToConfirm(app);
        assertEquals("Tienes 2 viajes por confirmar", notificationTitle());
        open();
        // Last year's work trip doesn't count this year.
        assertNotNull(text(screen, "$0.00"));

        // Newest first: the left swipe on the first row makes the newer trip personal.
        swipe(pendingRow(0), -pendingRow(0).getWidth() * 0.6f);
        // The left swipe both clears the work flag and ends the pending state, and with one trip
        // left the notification title changes to the single-trip text.
        assertFalse(TripStore.findTrip(app, newer).getBoolean("trabajo"));
        assertFalse(TripStore.isPending(TripStore.findTrip(app, newer)));
        assertEquals("Terminó un viaje", notificationTitle());

        // A right swipe doesn't class the trip on the spot: it opens ViajeActivity for the
        // remaining, older trip, where choosing Spark saves it.
        swipe(pendingRow(0), pendingRow(0).getWidth() * 0.6f);
        Intent trip = started();
        assertEquals(ViajeActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(older, trip.getLongExtra("id", 0));
        click(Robolectric.buildActivity(ViajeActivity.class, trip).setup().get().findViewById(android.R.id.content), "Spark");
        MillasService.showTripsToConfirm(app);
        // With nothing pending, showTripsToConfirm leaves no trips notification.
        assertNull(notificationTitle());

        reopen();
        assertTrue(all(screen, SwipeLayout.class).isEmpty());
        // The deduction is 0.8 mi times the rate for the older trip's time, formatted with two
        // decimals in US style; at a rate of 0.70 it would read $0.56.
        assertNotNull(text(screen, String.format(Locale.US, "$%.2f", 0.8 * TripStore.getRatePerMile(older))));
        assertNotNull(text(screen, "0.8 mi de trabajo"));
    }

    @Test
    public void aPlaceRemovedIsGone() throws Exception {
        // The first place has an address and the second an empty one; "Quitar" hits the first
        // row's button, since text() returns the first match in tree order.
        SavedPlaces.savePlace(app, "Casa", 25.76, -80.19, "1 Calle Ocho");
        SavedPlaces.savePlace(app, "Gimnasio", 25.80, -80.20, "");
        open();
        assertNotNull(text(screen, "1 Calle Ocho"));
        click(screen, "Quitar");
        assertNull(text(screen, "Casa"));
        assertNotNull(text(screen, "Gimnasio"));
        // The removal reaches storage too: one place is left, under the key "nombre".
        assertEquals(1, SavedPlaces.loadPlaces(app).length());
        assertEquals("Gimnasio", SavedPlaces.loadPlaces(app).getJSONObject(0).getString("nombre"));
    }

    /** A geocoder that names a point by its coordinates. */
    @Implements(Geocoder.class)
    public static class CoordinateGeocoder {
        /**
         * Holds the thread of the latest lookup so a test can check that lookups run off the main
         * thread; it is static so tests can read it without a shadow instance.
         */
        static Thread lastThread;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            lastThread = Thread.currentThread();
            Address address = new Address(Locale.US);
            // Three decimals, so the route start 25.7617, -80.1918 becomes "25.762, -80.192".
            address.setAddressLine(0, String.format(Locale.US, "%.3f, %.3f", lat, lon));
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = CoordinateGeocoder.class)
    public void aTripsEndpointsGetNames() throws Exception {
        long id = addTrip(System.currentTimeMillis());
        open();
        JSONObject trip = TripStore.findTrip(app, id);
        // Names are filled in off the main thread, so the test polls the stored trip up to 100
        // times at 50 ms, about 5 s, until it has "lugares".
        for (int i = 0; i < 100 && !trip.has("lugares"); i++) {
            Thread.sleep(50);
            trip = TripStore.findTrip(app, id);
        }
        assertEquals("25.762, -80.192", trip.getString("desde"));
        // The route's last point is LAT + 0.010, LON + 0.005 = 25.7717, -80.1868, which rounds to
        // these values.
        assertEquals("25.772, -80.187", trip.getString("hasta"));
        View viaje = Robolectric.buildActivity(ViajeActivity.class, new Intent(app, ViajeActivity.class)
                .putExtra("id", id)).setup().get().findViewById(android.R.id.content);
        // The trip screen joins the two names with two spaces, an arrow and two spaces.
        assertNotNull(text(viaje, "25.762, -80.192  →  25.772, -80.187"));
    }
}
