/*
 * Robolectric tests run MillasService through start intents and simulated GPS fixes, then check
 * the trips it records, the fixes it rejects, when it stops on its own and the rate per mile by
 * date. start() builds the service with a first action and send() delivers later actions to the
 * same instance, so a test must call start() before send() or fix(). fix() places each point a
 * given distance north of one start point and advances a shared fake clock, fixTime, so the speed
 * between fixes is the distance over the given seconds.
 */
package com.callario.neto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.callario.neto") // the app's clock follows the looper's
public class MillasServiceTest {
    /**
     * Start point of every simulated fix.
     */
    static final double LAT = 25.7617, LON = -80.1918;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MillasService> service;
    /**
     * Fix timestamps in ms; each fix adds its seconds here, so consecutive fixes are exactly that
     * far apart.
     */
    private long fixTime = 1_000_000;

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        MillasService.isTracking = false;
    }

    private void start(String action) {
        service = Robolectric.buildService(MillasService.class, new Intent().setAction(action))
                .create().startCommand(0, 1);
    }

    private void send(String action) {
        // Same service instance with the next start id, so the service sees an action for the trip
        // already running.
        service.withIntent(new Intent().setAction(action)).startCommand(0, 2);
    }

    /** A fix metres north of the start, seconds after the previous one. */
    private void fix(double metersNorth, float accuracy, long seconds) {
        fixTime += seconds * 1000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // 111 195 m per degree of latitude turns metres north into degrees, so 111 m is about
        // 0.001°.
        location.setLatitude(LAT + metersNorth / 111_195.0);
        location.setLongitude(LON);
        location.setAccuracy(accuracy);
        location.setTime(fixTime);
        // Elapsed realtime is the same ms clock in nanoseconds, so both time fields agree.
        location.setElapsedRealtimeNanos(fixTime * 1_000_000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the simulated fix to the service before the next one is made.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification tripsNotification(Context context) {
        // Looks up the notification posted under id 42 on the shadow manager; null when none is
        // posted, as the short-trip test expects.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
    }

    @Test
    public void recordsATripAndAsksToConfirmIt() throws Exception {
        start("empezar_manual");
        assertTrue(MillasService.isTracking);
        // Six fixes 111 m and 10 s apart (11.1 m/s) give 555 m, about 0.345 mi.
        for (int i = 0; i <= 5; i++) fix(i * 111, 5, 10);
        send("terminar");

        assertFalse(MillasService.isTracking);
        JSONArray trips = TripStore.loadTrips(app);
        assertEquals(1, trips.length());
        JSONObject trip = trips.getJSONObject(0);
        assertEquals(555 / 1609.344, trip.getDouble("millas"), 0.01);
        assertTrue(TripStore.isPending(trip));
        assertFalse(trip.getBoolean("auto"));
        double[][] route = TripStore.loadRoute(app, trip.getLong("id"));
        // Every accepted fix is kept in the route, the last one 555 m north of the start.
        assertEquals(6, route.length);
        assertEquals(LAT + 555 / 111_195.0, route[5][0], 1e-5);
        assertEquals("Terminó un viaje",
                tripsNotification(app).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void fixesThatAreInaccurateTooCloseOrJumpsDontCount() {
        start("empezar_manual");
        fix(0, 5, 10);
        fix(900, 5, 10);      // 900 m in 10 s: 90 m/s
        fix(200, 50, 10);     // worse than 35 m
        fix(12, 5, 10);       // under 15 m from the anchor
        // None of the three rejected fixes moved the anchor or added distance.
        assertEquals(0, MillasService.totalMeters, 0.001);
        fix(100, 5, 10);      // counts from the anchor at 0 m
        assertEquals(100, MillasService.totalMeters, 1);
    }

    @Test
    public void aTripsFileThatCantBeReadIsNotSavedOver() throws Exception {
        Path file = new File(app.getFilesDir(), "viajes.json").toPath();
        // The text is cut off mid-object, so it can't be parsed as the trips array; the recorded
        // trip must not replace it.
        Files.write(file, "[{\"id\":1,\"millas\":3".getBytes(StandardCharsets.UTF_8));
        start("empezar_manual");
        for (int i = 0; i <= 5; i++) fix(i * 111, 5, 10);
        send("terminar");
        assertEquals("[{\"id\":1,\"millas\":3", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    @Test
    public void tripsUnderAFifthOfAMileAreNotSaved() {
        start("empezar_manual");
        fix(0, 5, 10);
        // 300 m is about 0.186 mi, under the 0.2 mi floor of about 322 m, so nothing is saved and
        // no notification is posted.
        fix(300, 5, 20);
        send("terminar");
        assertEquals(0, TripStore.loadTrips(app).length());
        assertNull(tripsNotification(app));
    }

    @Test
    public void stopsAfterTwoFiveOrTwentyMinutesStill() {
        // Each case holds the start action, an optional follow-up action, and the minutes of
        // stillness after which tracking ends.
        String[][] cases = {{"empezar_manual", null, "20"}, {"empezar_auto", null, "5"}, {"empezar_auto", "bajaste", "2"}};
        for (String[] c : cases) {
            start(c[0]);
            if (c[1] != null) send(c[1]);
            int minutes = Integer.parseInt(c[2]);
            // No fixes arrive, so the clock runs while still: 30 s before the limit tracking is
            // on, 30 s after it is off.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes).minusSeconds(30));
            assertTrue(c[0] + " " + c[1], MillasService.isTracking);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertFalse(c[0] + " " + c[1], MillasService.isTracking);
        }
    }

    @Test
    public void ratePerMileFollowsTheDate() {
        Calendar date = Calendar.getInstance();
        date.set(2025, Calendar.DECEMBER, 31, 12, 0);
        assertEquals(0.70, TripStore.getRatePerMile(date.getTimeInMillis()), 1e-9);
        date.set(2026, Calendar.JUNE, 30, 12, 0);
        assertEquals(0.725, TripStore.getRatePerMile(date.getTimeInMillis()), 1e-9);
        date.set(2026, Calendar.JULY, 1, 12, 0);
        assertEquals(0.76, TripStore.getRatePerMile(date.getTimeInMillis()), 1e-9);
    }
}
