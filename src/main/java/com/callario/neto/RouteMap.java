/*
 * Builds the view that shows a trip's route: a MapLibre map with an OpenFreeMap basemap, the route
 * line and start and end circles, or a RouteSketchView drawing instead. The drawing is used when
 * there are fewer than two points, when creating the map throws, or when an earlier load never
 * confirmed success. That last case uses two flags in the TripStore prefs: "mapa_cargando" is set
 * before the map is built, and "mapa_ok" is stored only once the style and layers are in place. If
 * the process dies in between, the next call finds the first flag without the second. mapFailed
 * and mapErrorMessage are static, so they are shared by every call in the process.
 */
package com.callario.neto;

import views.RouteSketchView;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/**
 * Mapa del recorrido con fondo cartográfico (MapLibre + estilos de OpenFreeMap).
 * Si falla, se usa el dibujo de ruta (RouteSketchView). Solo ruta + puntos
 * inicio/llegada.
 *
 * Si una carga anterior quedó marcada "mapa_cargando" sin "mapa_ok", el mapa se
 * omite y se usa el dibujo.
 */
abstract class RouteMap {

    /**
     * Holds the text of the latest reason the map was not used. It is set on every fallback path
     * and never cleared here.
     */
    static String mapErrorMessage;
    /**
     * Once true, every later call in this process returns the drawing. Nothing in this class sets
     * it back to false.
     */
    static private boolean mapFailed;

    /** Devuelve la vista del recorrido. points: double[]{lat, lon}. onTap opcional. */
    static View createRouteView(Activity activity, ThemeStyle theme, double[][] points, boolean hideControls, Runnable onTap) {
        SharedPreferences prefs = TripStore.getPrefs(activity);

        // Si el mapa anterior quedó a medio cargar y no hay confirmación de que
        // terminó, no se vuelve a intentar.
        if (!mapFailed && prefs.getBoolean("mapa_cargando", false)
                && !prefs.getBoolean("mapa_ok", false)) {
            mapFailed = true;
            mapErrorMessage = "El mapa cerró la app la vez anterior; se usa el dibujo del recorrido.";
        }

        // A single point cannot form a line or a bounds box. This check also guarantees the bounds
        // builder in createMapView gets at least two points.
        if (points == null || points.length < 2 || mapFailed) {
            return createFallbackView(activity, theme, points, onTap);
        }
        // Once "mapa_ok" has been stored, the guard flag is no longer set. commit() writes
        // synchronously, so the flag is on disk before native map code runs, even if the process
        // dies right after.
        if (!prefs.getBoolean("mapa_ok", false)) {
            prefs.edit().putBoolean("mapa_cargando", true).commit();
        }
        // The step goes to the diagnostic log, so a report sent after a close shows map creation
        // as the last step.
        Diagnostics.appendStep(activity, "mapa: se crea (" + points.length + " puntos)");
        try {
            // This catch only covers synchronous setup. Failures in the async map and style
            // callbacks are caught there and cannot swap the view that was already returned.
            return createMapView(activity, theme, points, hideControls, onTap);
        } catch (Throwable e) {
            mapFailed = true;
            mapErrorMessage = e.toString();
            return createFallbackView(activity, theme, points, onTap);
        }
    }

    private static View createFallbackView(Activity activity, ThemeStyle theme, double[][] points, Runnable onTap) {
        View view = new RouteSketchView(activity, points,
                theme.surfaceColor, theme.accentColor, theme.textMutedColor, theme.textColor, theme.textMutedColor);
        if (onTap != null) view.setOnClickListener(v -> onTap.run());
        return view;
    }

    /**
     * Fits the camera to the bounds, with pad pixels of margin on each of the four sides. The
     * bounds are only computed once the view has a real size.
     */
    private static void fitCamera(MapView mapView,
                                  MapLibreMap mapLibreMap,
                                  LatLngBounds bounds, int pad) {
        Runnable moveCamera = () -> {
            CameraPosition cp = mapLibreMap.getCameraForLatLngBounds(
                    bounds, new int[]{pad, pad, pad, pad});
            if (cp != null) mapLibreMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
        };
        // If the view is already measured, the camera moves right away. Otherwise it waits for the
        // first layout that gives it a size.
        if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            moveCamera.run();
        } else {
            // Sin medidas aún: se espera al primer layout con tamaño.
            mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b,
                                           int oldL, int oldT, int oldR, int oldB) {
                    if (v.getWidth() == 0 || v.getHeight() == 0) return;
                    // The listener is removed after its first sized layout, so later layout passes
                    // do not move the camera again.
                    v.removeOnLayoutChangeListener(this);
                    moveCamera.run();
                }
            });
        }
    }

    /**
     * Mapa con fondo cartográfico. Se llama desde createRouteView.
     */
    private static View createMapView(Activity activity, ThemeStyle theme,
                                      double[][] points, boolean hideControls,
                                      Runnable onTap) {
        // The MapLibre instance is set up before any MapView is built.
        MapLibre.getInstance(activity);
        MapLibreMapOptions mapOptions = MapLibreMapOptions.createFromAttributes(activity)
                .B0(true)
                .m(false)
                .x0(false)
                .C0(false);
        final MapView mapView = new MapView(activity, mapOptions);
        // The view is made in code and not tied to the activity's lifecycle. The create, start and
        // resume calls are driven here, at once, so the map renders.
        mapView.onCreate(null);
        mapView.onStart();
        mapView.onResume();
        mapView.setContentDescription("Mapa del recorrido del viaje");

        List<Point> routePoints = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (double[] p : points) {
            // Input points are {lat, lon}, but GeoJSON wants lon first. For example, {40.4, -3.7}
            // becomes Point(-3.7, 40.4) and LatLng(40.4, -3.7).
            routePoints.add(Point.fromLngLat(p[1], p[0])); // GeoJSON: lon,lat
            builder.include(new LatLng(p[0], p[1]));
        }
        LatLngBounds bounds = builder.build();
        mapView.getMapAsync(mapLibreMap -> {
            try {
                if (hideControls) {
                    mapLibreMap.getUiSettings().H(false);
                }
                // The listener returns true, consuming the tap, only when onTap exists. Otherwise
                // the map handles the tap as usual.
                mapLibreMap.addOnMapClickListener(point -> {
                    if (onTap != null) onTap.run();
                    return onTap != null;
                });

                mapLibreMap.setStyle(new Style.Builder()
                        .fromUri("https://tiles.openfreemap.org/styles/" + (theme.dark ? "dark" : "positron")),
                    style -> {
                        try {
                            // The layer below refers to this source by the id "ruta". Marker ids
                            // "inicio" and "llegada" differ from it, since ids must be unique
                            // within a style.
                            style.addSource(new GeoJsonSource("ruta", LineString.fromLngLats(routePoints)));
                            style.addLayer(new LineLayer("ruta-linea", "ruta")
                                    .withProperties(
                                            PropertyFactory.lineColor(theme.accentColor),
                                            PropertyFactory.lineWidth(4f),
                                            PropertyFactory.lineCap("round"),
                                            PropertyFactory.lineJoin("round")
                                    ));
                            // The first point is marked as the start and the last as the arrival,
                            // in the order the caller gave them.
                            addMarker(style, "inicio", routePoints.get(0), theme.textMutedColor, theme);
                            addMarker(style, "llegada", routePoints.get(routePoints.size() - 1),
                                    theme.textColor, theme);
                            fitCamera(mapView, mapLibreMap, bounds, theme.dpToPx(28));
                            // Carga completa: se marca el mapa como correcto.
                            TripStore.getPrefs(activity).edit()
                                    .putBoolean("mapa_ok", true)
                                    .putBoolean("mapa_cargando", false)
                                    .apply();
                        } catch (Throwable err) {
                            // The view stays on screen, but "mapa_ok" is not stored. If this was
                            // before the first success, "mapa_cargando" stays set, so the next
                            // process also falls back.
                            mapFailed = true;
                            mapErrorMessage = err.toString();
                        }
                    });
            } catch (Throwable e) {
                mapFailed = true;
                mapErrorMessage = e.toString();
            }
        });

        // The view is returned before the map has loaded. The route, markers and camera appear
        // later, through the async callbacks.
        return mapView;
    }

    /**
     * Adds one point source under id and a circle layer "id-punto" on top of it. The stroke color
     * contrasts with the theme so the marker stands out against the route.
     */
    private static void addMarker(Style style, String id, Point point, int color, ThemeStyle theme) {
        style.addSource(new GeoJsonSource(id, point));
        style.addLayer(new CircleLayer(id + "-punto", id)
                .withProperties(
                        PropertyFactory.circleRadius(6f),
                        PropertyFactory.circleColor(color),
                        PropertyFactory.circleStrokeWidth(3f),
                        PropertyFactory.circleStrokeColor(theme.dark ? Color.parseColor("#181716") : Color.WHITE)
                ));
    }
}
