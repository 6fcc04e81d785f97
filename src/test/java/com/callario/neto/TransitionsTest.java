/*
 * Robolectric tests send activity-transition results through the PendingIntent from
 * TransitionScheduler and check which MillasService start, if any, follows, and what a boot
 * broadcast registers. Every test starts in automatic mode with location, background location and
 * activity recognition granted, and each negative case changes one of those conditions.
 */
package com.callario.neto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;

@RunWith(RobolectricTestRunner.class)
public class TransitionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void autoModeWithPermissions() {
        // commit() writes synchronously, so the receiver sees auto mode on the first delivery.
        TripStore.getPrefs(app).edit().putBoolean("auto", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
    }

    @After
    public void stop() {
        MillasService.isTracking = false;
    }

    /** Delivers a transition the way the platform does: through the registered PendingIntent. */
    private Intent deliver(int activityType, int transitionType) throws Exception {
        // The fill-in intent carries one activity type and one transition type in the extras the
        // library's result reader uses; idling lets the receiver run before the started service is
        // read, which is null if none started.
        TransitionScheduler.buildTransitionIntent(app).send(app, 0, new Intent()
                .putExtra(ActivityTransitionResult.EXTRA_ACTIVITY_TYPES, new int[]{activityType})
                .putExtra(ActivityTransitionResult.EXTRA_TRANSITION_TYPES, new int[]{transitionType}));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void enteringStartsAnAutomaticTripAndLeavingSignalsIt() throws Exception {
        Intent start = deliver(0, 0);
        assertEquals(MillasService.class.getName(), start.getComponent().getClassName());
        assertEquals("empezar_auto", start.getAction());

        // The static flag alone stands for a running trip; with it set, transition 1 for activity
        // 0 sends "bajaste" instead of starting a trip.
        MillasService.isTracking = true;
        assertEquals("bajaste", deliver(0, 1).getAction());
    }

    @Test
    public void transitionsThatStartNothing() throws Exception {
        assertNull("other activity", deliver(3, 0));
        assertNull("exit without a trip", deliver(0, 1));
        // Background location is granted back afterwards, so the manual-mode case differs from the
        // passing set only in the mode.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertNull("no background location", deliver(0, 0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        TripStore.getPrefs(app).edit().putBoolean("auto", false).commit();
        assertNull("manual mode", deliver(0, 0));
    }

    @Test
    public void bootInAutomaticModeRegistersEnterAndExitAndCancelRemovesThem() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ActivityTransitionRequest request = ActivityRecognitionClient.registered(TransitionScheduler.buildTransitionIntent(app));
        // Boot in auto mode registers two transitions for activity 0: type 0 first, then type 1.
        assertEquals(2, request.transitions.size());
        assertEquals(0, request.transitions.get(0).activityType);
        assertEquals(0, request.transitions.get(0).transitionType);
        assertEquals(0, request.transitions.get(1).activityType);
        assertEquals(1, request.transitions.get(1).transitionType);

        TransitionScheduler.cancelActivityUpdates(app);
        assertNull(ActivityRecognitionClient.registered(TransitionScheduler.buildTransitionIntent(app)));

        // Without activity recognition permission a boot registers nothing, even in auto mode.
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ActivityRecognitionClient.registered(TransitionScheduler.buildTransitionIntent(app)));
    }
}
