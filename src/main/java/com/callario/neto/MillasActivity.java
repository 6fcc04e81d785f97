/*
 * Builds the miles screen in code as one vertical list inside a scroll view, then empties and
 * refills it from stored data on each resume, when the tracking flag flips, after a pending trip
 * is swiped personal, and after a place is removed. rebuild reads live trip state from static
 * fields of MillasService, trips and routes from TripStore and places from SavedPlaces. A
 * main-thread ticker keeps the in-progress figures current between rebuilds. Starting a trip or
 * turning on automatic mode first checks runtime permissions, and onRequestPermissionsResult picks
 * the action back up by request code 21 or 22, while trips without place names are named on a
 * background thread launched at the end of rebuild.
 */
package com.callario.neto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla de Millas: viaje en curso, modo automático, viajes por confirmar y guardados,
 * deducción del año y lugares personales. Se rehace en cada onResume.
 */
public class MillasActivity extends AppPickerActivity {

    /**
     * Spanish locale used only for the weekday and month names in trip rows; times and numbers are
     * formatted with Locale.US.
     */
    private final Locale localeEs = new Locale("es", "US");
    /**
     * Bound to the main looper so ticker runs on the UI thread and can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout contentLayout;
    /**
     * Created only by a rebuild that shows a trip in progress; showTripProgress writes into them,
     * so it may run only while shownTracking is true.
     */
    private TextView tripMiles, tripTime;
    /**
     * Tracking state captured at the last rebuild; the ticker compares it with
     * MillasService.isTracking to tell when the trip card shows the wrong layout.
     */
    private boolean shownTracking;
    /**
     * True while a nameTripPlaces thread runs, so rebuilds during that time do not start a second
     * thread over the same trips.
     */
    private boolean naming;

    // Each second while the screen shows: the trip's figures, or the whole screen once a trip
    // starts or ends.
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (MillasService.isTracking != shownTracking) rebuild();
            else if (shownTracking) showTripProgress();
            // Reposts itself, so the loop keeps going until onPause removes the callback.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected int getCurrentTab() {
        return 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is built once here; rebuild later only empties and refills
        // contentLayout.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(theme.backgroundColor);
        scrollView.setFillViewport(true);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(theme.dpToPx(16), theme.dpToPx(8), theme.dpToPx(16), theme.dpToPx(32));
        scrollView.addView(contentLayout);
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        // Trips change in ViajeActivity and in the service, so the screen is rebuilt each time.
        rebuild();
        super.onResume();
        // Paired with removeCallbacks in onPause, so ticker loops do not pile up across resumes.
        handler.postDelayed(ticker, 1000);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    private void rebuild() {
        // Map views from the previous build are released before removeAllViews drops them.
        releaseMapViews();
        contentLayout.removeAllViews();
        TextView title = theme.createText("Millas", 28, theme.textColor, true);
        title.setPadding(theme.dpToPx(2), theme.dpToPx(12), 0, theme.dpToPx(14));
        contentLayout.addView(title);

        // Viaje en curso, o el botón para empezar uno.
        shownTracking = MillasService.isTracking;
        LinearLayout tripCard = theme.createCard();
        // The two progress views are created fresh on each rebuild, so the ticker always writes
        // into views that are on screen.
        if (shownTracking) {
            tripCard.addView(theme.createText("Viaje en curso", 16, theme.textColor, true));
            tripMiles = theme.createText("", 32, theme.textColor, true);
            tripTime = theme.createText("", 14, theme.textSecondaryColor, false);
            theme.useTabularNumbers(tripMiles);
            theme.useTabularNumbers(tripTime);
            tripCard.addView(tripMiles);
            tripCard.addView(tripTime);
            showTripProgress();
            // Only sends the "terminar" action to MillasService; the card changes on the next tick
            // that sees isTracking flip, not here.
            addButton(tripCard, "Terminar viaje", v ->
                    startService(new Intent(this, MillasService.class).setAction("terminar")));
        } else {
            tripCard.addView(theme.createText("Registra un viaje con el GPS.", 14, theme.textSecondaryColor, false));
            addButton(tripCard, "Empezar viaje", v -> startTrip());
        }
        contentLayout.addView(tripCard);

        LinearLayout autoCard = theme.createCard();
        Switch auto = new Switch(this);
        auto.setText("Modo automático");
        auto.setTextSize(16);
        auto.setTextColor(theme.textColor);
        auto.setChecked(TripStore.isAutoMode(this));
        // The listener is attached after setChecked, so restoring the saved value does not call
        // setAutoMode.
        auto.setOnCheckedChangeListener((button, on) -> setAutoMode(on));
        autoCard.addView(auto);
        autoCard.addView(theme.createText("Registra solo los viajes en carro, sin tocar nada.", 13, theme.textMutedColor, false));
        contentLayout.addView(autoCard);

        List<JSONObject> pending = new ArrayList<>();
        List<JSONObject> saved = new ArrayList<>();
        List<Long> unnamed = new ArrayList<>();
        JSONArray trips = TripStore.loadTrips(this);
        // One pass splits trips into pending and saved and, separately, collects ids of every trip
        // whose "lugares" flag is not true, whichever list it lands in.
        for (int i = 0; i < trips.length(); i++) {
            JSONObject trip = trips.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (trip == null) continue;
            (TripStore.isPending(trip) ? pending : saved).add(trip);
            if (!trip.optBoolean("lugares")) unnamed.add(trip.optLong("id"));
        }
        // Start time descending; optLong gives 0 for a missing "inicio", so such trips sort last.
        Comparator<JSONObject> newestFirst = (a, b) -> Long.compare(b.optLong("inicio"), a.optLong("inicio"));
        pending.sort(newestFirst);
        saved.sort(newestFirst);

        if (!pending.isEmpty()) {
            addSectionTitle("Por confirmar");
            for (JSONObject trip : pending) addPendingRow(trip);
        }
        if (!saved.isEmpty()) {
            addSectionTitle("Viajes");
            addNewestMap(saved);
            for (JSONObject trip : saved) {
                // Work is the default when "trabajo" is absent. A work trip with app X reads
                // "Trabajo · X", without an app just "Trabajo"; a personal trip appends its
                // "lugar" when present.
                String detail = trip.optBoolean("trabajo", true)
                        ? "Trabajo" + (trip.optString("app").isEmpty() ? "" : " · " + trip.optString("app"))
                        : "Personal" + (trip.has("lugar") ? " · " + trip.optString("lugar") : "");
                View row = buildTripRow(trip, detail);
                row.setOnClickListener(v -> openTrip(trip.optLong("id")));
                contentLayout.addView(row, rowParams());
            }
        }

        // Only saved trips count toward the deduction; pending ones are left out until they are
        // confirmed.
        addDeductionCard(saved);
        addPlacesCard();
        // Runs last, once the views are in place; naming happens in the background and does not
        // redraw this screen, so new names show at a later rebuild.
        nameTripPlaces(unnamed);
    }

    private void showTripProgress() {
        // 1609.344 m per mile: 16093.44 m shows as "10.0 mi".
        tripMiles.setText(String.format(Locale.US, "%.1f mi", MillasService.totalMeters / 1609.344));
        // Clamped at 0 so a start time ahead of the clock shows 0:00:00. For 3725 s: 3725/3600 = 1
        // h, 3725/60 % 60 = 2 min, 3725 % 60 = 5 s, giving "1:02:05".
        long seconds = Math.max(0, (System.currentTimeMillis() - MillasService.startTime) / 1000);
        tripTime.setText(String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    private void addButton(LinearLayout card, String text, View.OnClickListener listener) {
        Button button = theme.createButton(text, true);
        button.setOnClickListener(listener);
        // -1 is MATCH_PARENT: full card width, 48 dp tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, theme.dpToPx(48));
        params.topMargin = theme.dpToPx(12);
        card.addView(button, params);
    }

    private void addSectionTitle(String text) {
        TextView title = theme.createText(text, 18, theme.textColor, true);
        title.setPadding(theme.dpToPx(2), theme.dpToPx(8), 0, theme.dpToPx(10));
        contentLayout.addView(title);
    }

    private LinearLayout.LayoutParams rowParams() {
        // Full width, height wrapping its content (-2).
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = theme.dpToPx(8);
        return params;
    }

    // Fila de un viaje: día, horas y millas arriba; el detalle abajo.
    private LinearLayout buildTripRow(JSONObject trip, String detail) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(theme.dpToPx(16), theme.dpToPx(12), theme.dpToPx(16), theme.dpToPx(12));
        row.setBackground(theme.roundedBackground(theme.cardColor, 16));
        // 12-hour US-style times; only the day part uses localeEs.
        DateFormat hm = new SimpleDateFormat("h:mm a", Locale.US);
        Date start = new Date(trip.optLong("inicio"));
        LinearLayout top = new LinearLayout(this);
        top.addView(theme.createText(new SimpleDateFormat("EEE d MMM", localeEs).format(start) + " · "
                + hm.format(start) + " \u2013 " + hm.format(new Date(trip.optLong("fin"))),
                15, theme.textColor, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView miles = theme.createText(String.format(Locale.US, "%.1f mi", trip.optDouble("millas")), 15, theme.textColor, true);
        theme.useTabularNumbers(miles);
        top.addView(miles);
        row.addView(top);
        row.addView(theme.createText(detail, 13, theme.textMutedColor, false));
        return row;
    }

    // Derecha = trabajo (se elige la app en ViajeActivity), izquierda = personal.
    private void addPendingRow(JSONObject trip) {
        long id = trip.optLong("id");
        // A plain tap opens the trip; the swipe listener handles the two classifications.
        View row = buildTripRow(trip, "Desliza: derecha si fue de trabajo, izquierda si fue personal");
        row.setOnClickListener(v -> openTrip(id));
        contentLayout.addView(new SwipeLayout(this, theme, row, 16, new SwipeLayout.SwipeListener() {
            @Override
            public void onSwipedWork() {
                // A work swipe only opens the trip so the app can be chosen; the trip is not
                // marked here and stays pending.
                openTrip(id);
                MillasService.showTripsToConfirm(MillasActivity.this);
            }

            @Override
            public void onSwipedPersonal() {
                // A personal swipe saves the trip directly without opening it, and rebuild redraws
                // both lists.
                TripStore.markAsSaved(MillasActivity.this, id);
                MillasService.showTripsToConfirm(MillasActivity.this);
                rebuild();
            }
        }), rowParams());
    }

    // Mapa del viaje guardado más reciente que tenga recorrido.
    private void addNewestMap(List<JSONObject> saved) {
        for (JSONObject trip : saved) {
            long id = trip.optLong("id");
            double[][] route = TripStore.loadRoute(this, id);
            // A route with fewer than two points can't draw a line, so the search moves on to the
            // next older trip.
            if (route.length < 2) continue;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, theme.dpToPx(200));
            params.bottomMargin = theme.dpToPx(8);
            // The map is tappable and opens the same trip.
            contentLayout.addView(createMapView(route, true, () -> openTrip(id)), params);
            // When RouteMap.mapErrorMessage is set, it is shown as a small note under the map.
            if (RouteMap.mapErrorMessage != null) {
                TextView error = theme.createText(RouteMap.mapErrorMessage, 12, theme.textMutedColor, false);
                error.setPadding(theme.dpToPx(2), 0, 0, theme.dpToPx(8));
                contentLayout.addView(error);
            }
            // Stops after the first drawable route, so at most one map shows; since saved is
            // newest first, it belongs to the newest such trip.
            return;
        }
    }

    private void addDeductionCard(List<JSONObject> saved) {
        // Only work trips whose start falls in the current calendar year count.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        double miles = 0, deduction = 0;
        Calendar date = Calendar.getInstance();
        for (JSONObject trip : saved) {
            date.setTimeInMillis(trip.optLong("inicio"));
            // A missing "trabajo" counts as work, matching the row labels.
            if (!trip.optBoolean("trabajo", true) || date.get(Calendar.YEAR) != year) continue;
            miles += trip.optDouble("millas", 0);
            // The rate depends on each trip's start time, so the total is a sum of per-trip
            // products: 100 mi at 0.5 and 50 mi at 0.6 give $80.00.
            deduction += trip.optDouble("millas", 0) * TripStore.getRatePerMile(trip.optLong("inicio"));
        }
        LinearLayout card = theme.createCard();
        card.addView(theme.createText("Deducción de " + year, 16, theme.textColor, true));
        TextView amount = theme.createText(String.format(Locale.US, "$%.2f", deduction), 32, theme.textColor, true);
        theme.useTabularNumbers(amount);
        card.addView(amount);
        card.addView(theme.createText(String.format(Locale.US, "%.1f mi de trabajo", miles), 13, theme.textMutedColor, false));
        contentLayout.addView(card);
    }

    private void addPlacesCard() {
        LinearLayout card = theme.createCard();
        card.addView(theme.createText("Lugares personales", 16, theme.textColor, true));
        JSONArray places = SavedPlaces.loadPlaces(this);
        if (places.length() == 0) {
            card.addView(theme.createText("Guarda el inicio o la llegada de un viaje como lugar personal.", 13, theme.textMutedColor, false));
        }
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (place == null) continue;
            // Position in the array as loaded; the rebuild after each removal reloads the list, so
            // the next tap uses fresh indices.
            final int index = i;
            LinearLayout row = new LinearLayout(this);
            row.setPadding(0, theme.dpToPx(10), 0, 0);
            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(theme.createText(place.optString("nombre"), 15, theme.textColor, true));
            texts.addView(theme.createText(place.optString("direccion"), 13, theme.textMutedColor, false));
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
            Button remove = theme.createButton("Quitar", false);
            remove.setOnClickListener(v -> {
                SavedPlaces.removePlace(this, index);
                rebuild();
            });
            row.addView(remove, new LinearLayout.LayoutParams(-2, theme.dpToPx(40)));
            card.addView(row);
        }
        contentLayout.addView(card);
    }

    // Pone nombre al inicio y la llegada de los viajes que aún no lo tienen, fuera del hilo principal.
    private void nameTripPlaces(List<Long> ids) {
        // Skips when a naming thread is already running or nothing needs a name; skipped trips are
        // picked up by a later rebuild while they stay unnamed.
        if (naming || ids.isEmpty()) return;
        // Set on the UI thread before the thread starts and cleared through runOnUiThread, so the
        // flag is only touched on the main thread.
        naming = true;
        new Thread(() -> {
            for (long id : ids) {
                double[][] route = TripStore.loadRoute(this, id);
                // Naming needs both a start point and an end point.
                if (route.length < 2) continue;
                // The first and last route points are looked up as the start and the arrival.
                String desde = ViajeActivity.reverseGeocode(this, route[0][0], route[0][1]);
                String hasta = ViajeActivity.reverseGeocode(this, route[route.length - 1][0], route[route.length - 1][1]);
                // Stores only when at least one side got a name; if both lookups come back empty,
                // nothing is written for this trip.
                if (!desde.isEmpty() || !hasta.isEmpty()) TripStore.setRoutePlaces(this, id, desde, hasta);
            }
            runOnUiThread(() -> naming = false);
        }, "neto-lugares").start();
    }

    private void openTrip(long id) {
        startActivity(new Intent(this, ViajeActivity.class).putExtra("id", id));
    }

    private List<String> missingPermissions(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Null entries stand for permissions that don't exist on this Android version and are
            // ignored.
            if (permission != null && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private void startTrip() {
        List<String> missing = missingPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Build.VERSION.SDK_INT >= 33 ? Manifest.permission.POST_NOTIFICATIONS : null);
        if (missing.isEmpty()) {
            launchTrip();
        } else {
            // Request code 21 marks a trip start for onRequestPermissionsResult.
            requestPermissions(missing.toArray(new String[0]), 21);
        }
    }

    private void launchTrip() {
        Intent start = new Intent(this, MillasService.class).setAction("empezar_manual");
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 startForegroundService is used, which obliges MillasService to call
            // startForeground soon after it starts.
            startForegroundService(start);
        } else {
            startService(start);
        }
    }

    private void setAutoMode(boolean on) {
        // The preference is saved before permissions are checked, so the switch stays on even if
        // the request is refused.
        TripStore.getPrefs(this).edit().putBoolean("auto", on).apply();
        if (!on) {
            TransitionScheduler.cancelActivityUpdates(this);
            return;
        }
        // Activity recognition and background location are runtime permissions only from API 29.
        List<String> missing = missingPermissions(
                Build.VERSION.SDK_INT >= 29 ? Manifest.permission.ACTIVITY_RECOGNITION : null,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Build.VERSION.SDK_INT >= 29 ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : null);
        if (missing.isEmpty()) {
            TransitionScheduler.registerActivityUpdates(this);
        } else {
            // Request code 22 marks automatic mode for onRequestPermissionsResult.
            requestPermissions(missing.toArray(new String[0]), 22);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starting a trip needs only fine location; a refused notification permission does not
        // block it.
        if (requestCode == 21 && missingPermissions(Manifest.permission.ACCESS_FINE_LOCATION).isEmpty()) {
            launchTrip();
        } else if (requestCode == 22 && TripStore.isAutoMode(this)) {
            TransitionScheduler.registerActivityUpdates(this);
        }
    }
}
