/*
 * Shows one stored trip, chosen by the "id" extra, as a scrolling page: date, times and miles, a
 * route map, start and end names, a classification card, optional personal-place buttons and a
 * delete button. reload rebuilds the whole page from TripStore, and every action that changes the
 * trip or the saved places calls it again, so the page always reflects the stored state. A missing
 * trip, whether just deleted or never found for the id, closes the activity.
 */
package com.callario.neto;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ViajeActivity extends AppPickerActivity {

    /**
     * The Spanish locale is used only for the weekday and month in the date heading; times and
     * miles use Locale.US.
     */
    private final Locale localeEs = new Locale("es", "US");
    /**
     * Read once in onCreate; it is 0 when the intent has no extra.
     */
    private long tripId;
    /**
     * Holds every view that reload builds, and is emptied at the start of each rebuild.
     */
    private LinearLayout contentLayout;

    // Reverse geocoding síncrono para dar una dirección al lugar guardado.
    // Si falla, queda "".
    static String reverseGeocode(Context context, double lat, double lng) {
        // Geocoder lookups block, which is why the caller runs this on a worker thread; an empty
        // result or a null first address line also gives "".
        try {
            List<Address> result = new Geocoder(context, Locale.US).getFromLocation(lat, lng, 1);
            if (result != null && !result.isEmpty() && result.get(0).getAddressLine(0) != null) {
                return result.get(0).getAddressLine(0);
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    // Pregunta un nombre (por defecto "Casa") y guarda el lugar.
    private void showSavePlaceDialog(double lat, double lng, String defaultName) {
        EditText input = new EditText(this);
        input.setText("Casa");
        input.setSelectAllOnFocus(true);
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        LinearLayout container = new LinearLayout(this);
        container.setPadding(theme.dpToPx(24), theme.dpToPx(8), theme.dpToPx(24), 0);
        container.addView(input, new LinearLayout.LayoutParams(-1, -2));

        new AlertDialog.Builder(this)
                .setTitle("Nombre del lugar")
                .setMessage("Los viajes que empiecen o terminen aquí se guardarán solos como personales.")
                .setView(container)
                .setPositiveButton("Guardar", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    // A blank entry falls back to "Casa", so a place is never saved without a
                    // name.
                    if (name.isEmpty()) name = "Casa";
                    // Copied into an effectively final variable so the worker thread's lambda can
                    // capture it.
                    String placeName = name;
                    // The address comes from defaultName when it is non-empty; otherwise the point
                    // is reverse geocoded, off the main thread.
                    new Thread(() -> {
                        SavedPlaces.savePlace(this, placeName, lat, lng, defaultName.isEmpty() ? reverseGeocode(this, lat, lng) : defaultName);
                        runOnUiThread(() -> {
                            Toast.makeText(this, "Lugar guardado", Toast.LENGTH_SHORT).show();
                            // Rebuilds the screen so the place buttons show the new saved place,
                            // unless it was closed during the lookup.
                            if (!isDestroyed()) reload();
                        });
                    }, "neto-lugar").start();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void reload() {
        // Map views are released before the old views are removed, since every rebuild creates a
        // new map view.
        releaseMapViews();
        contentLayout.removeAllViews();

        JSONObject trip = TripStore.findTrip(this, tripId);
        // Covers a trip deleted elsewhere as well as an unknown id.
        if (trip == null) {
            finish();
            return;
        }

        // A trip without the "trabajo" key counts as business.
        boolean business = trip.optBoolean("trabajo", true);
        boolean pending = TripStore.isPending(trip);
        String app = trip.optString("app", "");

        // Volver a Millas
        TextView back = theme.createText("‹  Millas", 16, theme.textSecondaryColor, true);
        back.setPadding(theme.dpToPx(2), theme.dpToPx(12), theme.dpToPx(12), theme.dpToPx(12));
        back.setMinHeight(theme.dpToPx(44));
        back.setOnClickListener(v -> closeActivity());
        back.setContentDescription("Volver a Millas");
        contentLayout.addView(back);

        // Fecha (día) + hora + millas
        String day = new SimpleDateFormat("EEEE d 'de' MMMM", localeEs).format(new Date(trip.optLong("inicio")));
        // Capitalizes the first letter, because the Spanish pattern writes the weekday in
        // lowercase, e.g. "lunes 3 de marzo" becomes "Lunes 3 de marzo".
        day = day.substring(0, 1).toUpperCase(localeEs) + day.substring(1);
        contentLayout.addView(theme.createText(day, 24, theme.textColor, true));

        DateFormat hm = new SimpleDateFormat("h:mm a", Locale.US);
        // Joins the start and end times with an en dash, then adds miles to one decimal, e.g.
        // "8:05 AM – 8:40 AM · 12.3 mi".
        TextView summary = theme.createText(
                hm.format(new Date(trip.optLong("inicio"))) + " \u2013 " + hm.format(new Date(trip.optLong("fin")))
                        + String.format(Locale.US, " \u00b7 %.1f mi", trip.optDouble("millas")),
                14, theme.textSecondaryColor, false);
        summary.setPadding(0, theme.dpToPx(2), 0, theme.dpToPx(14));
        theme.useTabularNumbers(summary);
        contentLayout.addView(summary);

        // Mapa
        double[][] route = TripStore.loadRoute(this, tripId);
        View mapView = createMapView(route, false, null);
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(-1, theme.dpToPx(320));
        mapParams.bottomMargin = theme.dpToPx(10);
        contentLayout.addView(mapView, mapParams);

        // Desde → hasta, si se conoce alguno de los dos.
        String startName = trip.optString("desde", "");
        String endName = trip.optString("hasta", "");
        // The line is shown when either name is known, and the unknown side prints "?".
        if (!startName.isEmpty() || !endName.isEmpty()) {
            TextView routeLine = theme.createText(
                    (startName.isEmpty() ? "?" : startName) + "  →  " + (endName.isEmpty() ? "?" : endName),
                    13, theme.textMutedColor, false);
            routeLine.setPadding(theme.dpToPx(2), 0, 0, theme.dpToPx(14));
            contentLayout.addView(routeLine);
        }

        // Con qué app se guardó, si este viaje ya se guardó como trabajo.
        String lugar = trip.has("lugar") ? (" · " + trip.optString("lugar")) : "";
        // Pending takes precedence; otherwise a personal trip appends its stored place, and a
        // business trip appends its app when one is stored.
        String status = pending ? "Por confirmar"
                : (!business ? ("Personal" + lugar)
                : "Trabajo" + (app.isEmpty() ? "" : " · " + app));

        ViewGroup card = theme.createCard();
        card.addView(theme.createText(status, 16, theme.textColor, true));
        TextView prompt = theme.createText(
                business && !pending ? "Cuenta para tu deducción de millas." : "Elige la app si fue de trabajo.",
                13, theme.textMutedColor, false);
        prompt.setPadding(0, theme.dpToPx(2), 0, theme.dpToPx(12));
        card.addView(prompt);

        // The stored app is passed only for a confirmed business trip, and null otherwise.
        // Choosing an app marks the trip as saved by it and rebuilds the page; the last argument
        // is a plain rebuild callback.
        card.addView(buildAppGrid(
                business && !pending ? app : null,
                selectedApp -> {
                    TripStore.markSavedByApp(this, tripId, selectedApp);
                    Toast.makeText(this, "Guardado como " + selectedApp, Toast.LENGTH_SHORT).show();
                    reload();
                },
                this::reload
        ));

        // The button is offered while the trip is pending or business; a confirmed personal trip
        // has no such button.
        if (business || pending) {
            Button personal = theme.createButton("Fue personal", false);
            personal.setOnClickListener(v -> {
                TripStore.markAsSaved(this, tripId);
                reload();
            });
            LinearLayout.LayoutParams perParams = new LinearLayout.LayoutParams(-1, theme.dpToPx(48));
            perParams.topMargin = theme.dpToPx(12);
            card.addView(personal, perParams);
        }
        contentLayout.addView(card);

        // Lugares personales: se puede guardar el inicio y/o la llegada del viaje.
        if (route.length >= 2) {
            ViewGroup placeCard = theme.createCard();
            placeCard.addView(theme.createText("Lugares personales", 16, theme.textColor, true));
            TextView placeHint = theme.createText("Los viajes que empiezan o terminan en un lugar personal (como tu casa) se guardan solos como personales.",
                    13, theme.textMutedColor, false);
            placeHint.setPadding(0, theme.dpToPx(2), 0, theme.dpToPx(12));
            placeCard.addView(placeHint);

            double[] startPoint = route[0];
            double[] endPoint = route[route.length - 1];
            placeCard.addView(createPlaceButton("Guardar el inicio como lugar", startPoint, startName));
            placeCard.addView(new View(this), new LinearLayout.LayoutParams(1, theme.dpToPx(8)));
            placeCard.addView(createPlaceButton("Guardar la llegada como lugar", endPoint, endName));

            contentLayout.addView(placeCard);
        }

        Button delete = theme.createButton("Borrar viaje", false);
        delete.setBackground(null);
        delete.setTextColor(theme.errorColor);
        // The confirmation shows the trip's miles; on confirm, the trip is removed and the
        // activity closes without a rebuild.
        delete.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("¿Borrar este viaje de " + String.format(Locale.US, "%.1f mi", trip.optDouble("millas")) + "?")
                .setPositiveButton("Borrar", (dialog, which) -> {
                    TripStore.removeTrip(this, tripId);
                    closeActivity();
                })
                .setNegativeButton("Cancelar", null)
                .show());
        contentLayout.addView(delete, new LinearLayout.LayoutParams(-1, theme.dpToPx(48)));
    }

    // Un botón para guardar como lugar un punto extremo (inicio o llegada) del viaje.
    // Si ese punto ya es un lugar guardado, se deshabilita mostrando cuál.
    private Button createPlaceButton(String label, double[] point, String defaultName) {
        Button button = theme.createButton(label, false);
        button.setGravity(Gravity.CENTER);
        // A nearby saved place replaces the label and disables the button, so its click listener
        // cannot fire.
        String existing = SavedPlaces.findNearbyPlaceName(this, point[0], point[1]);
        if (existing != null) {
            button.setText("Ya es tu lugar «" + existing + "»");
            button.setEnabled(false);
            button.setTextColor(theme.textMutedColor);
        }
        // Passes the trip's stored start or end name; when that name is non-empty, the dialog uses
        // it as the address instead of a geocoder lookup.
        button.setOnClickListener(v -> showSavePlaceDialog(point[0], point[1], defaultName));
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, theme.dpToPx(48)));
        return button;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tripId = getIntent().getLongExtra("id", 0);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(theme.backgroundColor);
        // setFillViewport stretches the content to the screen height when the page is short.
        scrollView.setFillViewport(true);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(theme.dpToPx(16), theme.dpToPx(8), theme.dpToPx(16), theme.dpToPx(32));
        scrollView.addView(contentLayout);

        setContentView(scrollView);
        // Builds the first page; reload finishes the activity if the id matches no trip.
        reload();
    }
}
