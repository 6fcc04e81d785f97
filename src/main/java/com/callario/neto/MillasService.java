/*
 * Records a trip as a foreground location service. onStartCommand promotes the service with an
 * ongoing notification, then startTracking subscribes to fused location updates and posts a
 * 20-second check on the main looper. Each fix passes through onNewLocation, which filters out
 * inaccurate, tiny and implausibly fast moves, adds accepted distance to totalMeters and samples
 * the route. The periodic check refreshes the notification or, after a stretch without movement,
 * calls finishTrip, which stores trips of at least 0.2 mi and shows the confirmation notice.
 * Location callbacks and the check share the main thread, while the static volatile fields are
 * read from outside, for example by TransicionReceiver.
 */
package com.callario.neto;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MillasService extends Service {

    /**
     * Static and volatile so other components, such as TransicionReceiver, can read the trip state
     * without binding; startTracking resets all three for each new trip.
     */
    static volatile boolean isTracking = false;
    static volatile double totalMeters = 0;
    static volatile long startTime = 0;

    // True = arrancó solo (no con el botón manual). Determina el auto-stop.
    private boolean automatic;

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * The last accepted fix, which distances are measured from; jitter below 15 m does not move
     * it, so small steps add up until a fix lands at least 15 m away.
     */
    private Location lastLocation;
    // Último punto guardado en la ruta (para dejar espaciado de ~100 m entre puntos)
    private Location lastRoutePoint;
    // Camino del viaje, [[lat, lng], ...] — se guarda con el viaje para mapearlo después
    private final List<double[]> route = new ArrayList<>();
    /**
     * Wall-clock time of the last accepted move; the periodic check compares it with the stop
     * limit, and finishTrip uses it as the trip end.
     */
    private long lastMovementTime;
    // Cuándo se avisó que bajaste — acelera el auto-stop a 2 min quieto
    private long getOffTime = 0;

    /**
     * Bound to the main looper, which also delivers location updates, so periodicCheck and
     * onNewLocation never run at the same time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            if (!isTracking) return;
            // The limit is chosen in order of precedence: 2 min after a "bajaste" notice,
            // otherwise 5 min for an automatic start, otherwise 20 min for a manual one. Because
            // checks run every 20 s, a stop can fire up to 20 s after the limit passes.
            long limit = getOffTime > 0 ? 2 * 60 * 1000
                    : automatic ? 5 * 60 * 1000 : 20 * 60 * 1000;
            if (System.currentTimeMillis() - lastMovementTime > limit) {
                // finishTrip also stops tracking, so the check is not reposted on this branch.
                finishTrip();
            } else {
                updateNotification();
                handler.postDelayed(this, 20 * 1000);
            }
        }
    };

    private void updateNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reuses the foreground notification id 41, so the ongoing notice is replaced in place
        // with the latest mileage.
        if (nm != null) nm.notify(41, buildTripNotification());
    }

    private void addRoutePoint(Location loc, boolean force) {
        // Keeps roughly 100 m between stored points; force skips the spacing for the first fix,
        // and the reference point moves only when a point is stored. For example, fixes at 40, 80
        // and 120 m from the last stored point store only the third.
        if (force || lastRoutePoint == null || lastRoutePoint.distanceTo(loc) >= 100) {
            route.add(new double[]{loc.getLatitude(), loc.getLongitude()});
            lastRoutePoint = loc;
        }
    }

    /**
     * Muestra el aviso de viajes por confirmar, para elegir con qué app se hizo cada uno,
     * o lo quita si ya no queda ninguno. Se llama tras cada viaje nuevo en cola.
     */
    static void showTripsToConfirm(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        int count = TripStore.countPending(context);
        // With nothing pending, notice id 42 is removed, so it disappears once every queued trip
        // has been confirmed.
        if (count == 0) {
            nm.cancel(42);
            return;
        }
        // From API 33, posting needs the runtime notification permission; without it the method
        // returns quietly and the trips stay pending.
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The channel is created only when missing, so repeated calls keep any settings the user
        // changed on it.
        if (Build.VERSION.SDK_INT >= 26
                && nm.getNotificationChannel("viajes_confirmar") == null) {
            NotificationChannel ch = new NotificationChannel("viajes_confirmar",
                    "Viajes por confirmar",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Aviso cuando termina un viaje, para que elijas con qué app lo hiciste");
            nm.createNotificationChannel(ch);
        }

        // Request code 3 keeps this separate from the code-1 intent in buildTripNotification,
        // which opens the same activity; with equal codes both would resolve to one PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, 3,
                new Intent(context, MillasActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(context, "viajes_confirmar");
        } else {
            b = new Notification.Builder(context);
        }

        b.setSmallIcon(R.drawable.notification_small)
                .setContentTitle(count == 1 ? "Terminó un viaje"
                        : ("Tienes " + count + " viajes por confirmar"))
                .setContentText("Toca para elegir con qué app lo hiciste y guardarlo")
                .setContentIntent(pending)
                .setAutoCancel(true);

        nm.notify(42, b.build());
    }

    /**
     * Notificación fija mientras se registra un viaje, con las millas hasta ahora y un
     * botón para terminarlo.
     */
    private Notification buildTripNotification() {
        PendingIntent openApp = PendingIntent.getActivity(this, 1,
                new Intent(this, MillasActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopTrip = PendingIntent.getService(this, 2,
                new Intent(this, MillasService.class).setAction("terminar"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Converts meters to miles at 1609.344 m per mile with one decimal, e.g. 4828 m gives 3.0
        // mi; Locale.US keeps a dot as the decimal separator.
        String text = String.format(Locale.US, "Viaje en curso: %.1f mi", totalMeters / 1609.344);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // Uses the "millas" channel, which startForegroundSafely creates first through
            // createTripChannel.
            b = new Notification.Builder(this, "millas");
        } else {
            b = new Notification.Builder(this);
        }

        b.setSmallIcon(R.drawable.notification_small)
                .setContentTitle("Neto está registrando tus millas")
                .setContentText(text)
                .setContentIntent(openApp)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "Terminar viaje", stopTrip).build());

        // From API 31, the notice is shown at once instead of after the system's usual
        // foreground-service delay.
        if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);

        return b.build();
    }

    /**
     * Creates the low-importance "millas" channel on API 26 and later; it returns early when the
     * channel exists, so user changes persist.
     */
    static void createTripChannel(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel("millas") != null) return;
        NotificationChannel ch = new NotificationChannel("millas", "Registro de millas",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Aviso mientras Neto registra un viaje con el GPS");
        nm.createNotificationChannel(ch);
    }

    /**
     * Resets all per-trip state before subscribing, since one service instance can track several
     * trips in sequence.
     */
    private void startTracking() {
        isTracking = true;
        totalMeters = 0;
        startTime = System.currentTimeMillis();
        lastMovementTime = startTime;
        getOffTime = 0;
        lastLocation = null;
        lastRoutePoint = null;
        route.clear();

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Priority 100 with a 4-second desired interval, no more often than every 2 s, and an
        // update only after 10 m of movement.
        LocationRequest request = new LocationRequest.Builder(
                100, 4000)
                .setMinUpdateDistanceMeters(10f)
                .setMinUpdateIntervalMillis(2000)
                .build();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                for (Location location : result.getLocations()) {
                    onNewLocation(location);
                }
            }
        };

        // requestLocationUpdates throws SecurityException without location permission; tracking is
        // then cleared and the service stops before the periodic check is ever posted.
        try {
            // Se entregan en el hilo principal, el mismo del Handler del periodicCheck.
            locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        } catch (SecurityException ignored) {
            isTracking = false;
            stopTracking();
            return;
        }

        // The first check comes after 20 s; periodicCheck then reposts itself while tracking
        // continues.
        handler.postDelayed(periodicCheck, 20 * 1000);
    }

    /**
     * Promotes the service to the foreground with the trip notice, passing the location type from
     * API 29. Any exception, such as the system refusing the start, returns false so that
     * onStartCommand stops the service.
     */
    private boolean startForegroundSafely() {
        createTripChannel(this);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(41, buildTripNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(41, buildTripNotification());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Undoes startTracking: it cancels the pending check, unsubscribes if a subscription was made,
     * removes the notice and stops the service. The null checks let it run even when tracking
     * never started.
     */
    private void stopTracking() {
        handler.removeCallbacks(periodicCheck);
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void onNewLocation(Location location) {
        // Fixes that report no accuracy, or accuracy worse than 35 m, are dropped before any state
        // changes.
        if (!location.hasAccuracy() || location.getAccuracy() > 35f) return;

        // The first good fix only anchors the trip and forces the first route point; it adds no
        // distance.
        if (lastLocation == null) {
            lastLocation = location;
            addRoutePoint(location, true);
            return;
        }

        float distance = lastLocation.distanceTo(location);
        double seconds = (location.getTime() - lastLocation.getTime()) / 1000.0;

        // Moves under 15 m are treated as GPS jitter and ignored.
        if (distance < 15f) return;
        // Rejects jumps faster than 60 m/s; for example, 500 m in 5 s is 100 m/s. When the
        // timestamps are equal or reversed, the speed test is skipped.
        if (seconds > 0 && (distance / seconds) > 60) return;

        totalMeters += distance;
        lastLocation = location;
        addRoutePoint(location, false);
        // Only accepted moves reset the idle timer and clear getOffTime, so driving on after a
        // "bajaste" notice returns the trip to its normal stop limit.
        lastMovementTime = System.currentTimeMillis();
        getOffTime = 0;
    }

    private void finishTrip() {
        // The isTracking guard means a second call, such as from onDestroy after the stop button,
        // stores nothing twice; stopTracking still runs every time.
        if (isTracking) {
            isTracking = false;
            double miles = totalMeters / 1609.344;

            // Trips under 0.2 mi (about 322 m) are discarded.
            if (miles >= 0.2) {
                // Appends the final accepted fix unless it is already the last stored point, so
                // the route ends where the trip did.
                if (lastLocation != null && lastLocation != lastRoutePoint) {
                    route.add(new double[]{lastLocation.getLatitude(), lastLocation.getLongitude()});
                }
                // The end time is the last movement but at least one minute after the start; a
                // trip started at t that last moved at t+30 s is stored as ending at t+60 s.
                TripStore.addTrip(this,
                        startTime,
                        Math.max(lastMovementTime, startTime + 60_000),
                        miles,
                        automatic,
                        route);
                showTripsToConfirm(this);
            }
        }
        stopTracking();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // A service destroyed in the middle of a trip still saves what it recorded.
        if (isTracking) finishTrip();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        // The stop and "bajaste" actions return before startForegroundSafely, so they never start
        // a trip; "terminar" comes from the notification's button.
        if ("terminar".equals(action)) {
            finishTrip();
            return START_NOT_STICKY;
        }

        // Bajaste: se cierra el viaje tras 2 min quieto.
        if ("bajaste".equals(action)) {
            // Only stamps the time; periodicCheck then applies the 2-minute limit.
            getOffTime = System.currentTimeMillis();
            return START_NOT_STICKY;
        }

        // Runs before the isTracking check, so every start, including repeat starts sent with
        // startForegroundService, calls startForeground as the platform requires.
        if (!startForegroundSafely()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A start that arrives while a trip is running keeps the current trip.
        if (isTracking) return START_NOT_STICKY;

        // Sin permiso de ubicación el tracking no arranca; cerramos el servicio limpio.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            stopTracking();
            return START_NOT_STICKY;
        }

        // Arranque automático: auto-stop a 5 min sin movimiento; manual: a 20 min.
        automatic = !"empezar_manual".equals(action);
        startTracking();

        // START_NOT_STICKY tells the system not to recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }
}
