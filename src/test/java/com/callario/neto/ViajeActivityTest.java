/*
 * Robolectric tests open ViajeActivity for one stored trip and check its map or sketch, how
 * choosing an app, personal use or a saved place changes the stored trip, deletion, and the
 * handling of the user's own apps. addTrip writes a pending trip whose start time is its id and is
 * shared with MillasActivityTest; open() shows a trip by that id. Drawing checks render views into
 * bitmaps and count pixels of theme colours, which relies on the native graphics mode. freshMap
 * resets RouteMap's static failure state before every test.
 */
package com.callario.neto;

import static com.callario.neto.Screens.all;
import static com.callario.neto.Screens.click;
import static com.callario.neto.Screens.idle;
import static com.callario.neto.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import views.RouteSketchView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViajeActivityTest {
    static final double LAT = 25.7617, LON = -80.1918;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshMap() throws Exception {
        // RouteMap keeps a failed map for the whole process; each test is a new start.
        Field failed = RouteMap.class.getDeclaredField("mapFailed");
        // mapFailed is private and static, so it is set by reflection with a null target.
        failed.setAccessible(true);
        failed.set(null, false);
        RouteMap.mapErrorMessage = null;
    }

    /** A pending trip going 1 km north of the start, or without a route. */
    static long addTrip(Application app, long start, boolean withRoute) {
        List<double[]> route = new ArrayList<>();
        if (withRoute) {
            // Six points stepping 0.002° north and 0.001° east end at +0.010°, +0.005°, about 1.1
            // km north of the start.
            for (int i = 0; i <= 5; i++) route.add(new double[]{LAT + i * 0.002, LON + i * 0.001});
        }
        // The trip lasts 600 000 ms and covers 0.8 mi, and the route is stored with it.
        TripStore.addTrip(app, start, start + 600_000, 0.8, false, route);
        return start;
    }

    private View open(long id) {
        return Robolectric.buildActivity(ViajeActivity.class,
                new Intent(app, ViajeActivity.class).putExtra("id", id)).setup().get()
                .findViewById(android.R.id.content);
    }

    private JSONObject trip(long id) {
        return TripStore.findTrip(app, id);
    }

    private static List<String> ids(List<?> items) {
        List<String> ids = new ArrayList<>();
        // Anything that is not a Layer is cast to GeoJsonSource, so the list must hold only those
        // two kinds.
        for (Object item : items) ids.add(item instanceof Layer ? ((Layer) item).id : ((GeoJsonSource) item).id);
        return ids;
    }

    @Test
    public void aTripWithARouteShowsItsMap() {
        View screen = open(addTrip(app, 1_760_000_000_000L, true));
        List<MapView> maps = all(screen, MapView.class);
        assertEquals(1, maps.size());
        MapLibreMap[] map = new MapLibreMap[1];
        // The callback stores the map in a one-slot array, which a lambda can write to, and idle()
        // runs it before the map is read.
        maps.get(0).getMapAsync(m -> map[0] = m);
        idle();
        assertEquals(Arrays.asList("ruta", "inicio", "llegada"), ids(map[0].style.sources));
        assertEquals(Arrays.asList("ruta-linea", "inicio-punto", "llegada-punto"), ids(map[0].style.layers));
        SharedPreferences prefs = TripStore.getPrefs(app);
        // A loaded map leaves mapa_ok set and clears mapa_cargando.
        assertTrue(prefs.getBoolean("mapa_ok", false));
        assertFalse(prefs.getBoolean("mapa_cargando", true));
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's laid-out size, so the view must already be measured and
        // non-empty.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many pixels have the colour, and their mean x and y. */
    private static double[] find(Bitmap bitmap, int color) {
        double n = 0, x = 0, y = 0;
        for (int j = 0; j < bitmap.getHeight(); j++) {
            for (int i = 0; i < bitmap.getWidth(); i++) {
                // Only exact colour matches count, so antialiased edge pixels are left out.
                if (bitmap.getPixel(i, j) == color) {
                    n++;
                    x += i;
                    y += j;
                }
            }
        }
        // With no matches n is 0 and both means are 0/0, NaN, so callers check the count before
        // the means.
        return new double[]{n, x / n, y / n};
    }

    @Test
    public void aMapThatFailedBeforeGivesWayToTheSketch() {
        // A stored mapa_cargando of true makes the screen skip the MapView and draw
        // RouteSketchView instead.
        TripStore.getPrefs(app).edit().putBoolean("mapa_cargando", true).commit();
        View screen = open(addTrip(app, 1_760_000_000_000L, true));
        assertTrue(all(screen, MapView.class).isEmpty());
        Bitmap sketch = draw(all(screen, RouteSketchView.class).get(0));
        ThemeStyle theme = new ThemeStyle(app);
        double[] line = find(sketch, theme.accentColor);
        double[] start = find(sketch, theme.textMutedColor);
        double[] arrival = find(sketch, theme.textColor);
        // Canvas y grows downward, so the arrival's smaller mean y puts it higher; the minimum
        // pixel counts make sure each mark was drawn at all.
        assertTrue(line[0] > 100 && start[0] > 50 && arrival[0] > 50);
        // The trip goes north-east: the arrival is drawn above and to the right of the start.
        assertTrue(arrival[1] > start[1] && arrival[2] < start[2]);
    }

    @Test
    public void aTripWithoutARouteShowsTheSketchsText() {
        View screen = open(addTrip(app, 1_760_000_000_000L, false));
        Bitmap sketch = draw(all(screen, RouteSketchView.class).get(0));
        ThemeStyle theme = new ThemeStyle(app);
        assertTrue(find(sketch, theme.textMutedColor)[0] > 50);
        // No route means no accent-coloured line, while muted text still appears.
        assertEquals(0, find(sketch, theme.accentColor)[0], 0);
    }

    @Test
    public void choosingAnAppOrPersonalSavesTheTrip() throws Exception {
        long id = addTrip(app, 1_760_000_000_000L, true);
        View screen = open(id);
        // Choosing an app saves the trip as work for that app.
        click(screen, "DoorDash");
        assertEquals("guardado", trip(id).getString("estado"));
        assertEquals("DoorDash", trip(id).getString("app"));
        assertTrue(trip(id).getBoolean("trabajo"));

        click(screen, "Fue personal");
        assertFalse(trip(id).getBoolean("trabajo"));
        // Fue personal clears the work flag and removes the app key, and the screen then shows
        // Personal.
        assertFalse(trip(id).has("app"));
        assertNotNull(text(screen, "Personal"));
    }

    @Test
    @Config(shadows = MillasActivityTest.CoordinateGeocoder.class)
    public void theStartSavedAsAPlaceMakesLaterTripsFromTherePersonal() throws Exception {
        View screen = open(addTrip(app, 1_760_000_000_000L, true));
        click(screen, "Guardar el inicio como lugar");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The name is left blank, and the confirmation then names the place Casa.
        all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(" ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The address lookup finishes on another thread, so the test polls up to 100 times, 50 ms
        // apart, idling each time to run posted UI updates.
        for (int i = 0; i < 100 && text(screen, "Ya es tu lugar «Casa»") == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(text(screen, "Ya es tu lugar «Casa»"));
        // The address lookup runs off the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), MillasActivityTest.CoordinateGeocoder.lastThread);
        // The saved address is the geocoder's three-decimal text for the start point.
        assertEquals("25.762, -80.192", SavedPlaces.loadPlaces(app).getJSONObject(0).getString("direccion"));

        // A later trip from the same start is saved at once with the place name, without waiting
        // for confirmation.
        long next = addTrip(app, 1_760_100_000_000L, true);
        assertEquals("guardado", trip(next).getString("estado"));
        assertEquals("Casa", trip(next).getString("lugar"));
    }

    @Test
    public void deletingATripRemovesItAndItsRoute() {
        long id = addTrip(app, 1_760_000_000_000L, true);
        View screen = open(id);
        click(screen, "Borrar viaje");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(trip(id));
        // The route is removed with the trip, so loading it gives an empty array.
        assertEquals(0, TripStore.loadRoute(app, id).length);
    }

    private AlertDialog appDialog(View screen, String app, boolean longPress) {
        // Climbs from the label to its nearest clickable ancestor, the row; in the tests below a
        // click opens the add dialog and a long press the edit dialog.
        View row = text(screen, app);
        while (!row.isClickable()) row = (View) row.getParent();
        if (longPress) row.performLongClick(); else row.performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String save(AlertDialog dialog, String name) {
        EditText input = all(dialog.getWindow().getDecorView(), EditText.class).get(0);
        input.setText(name);
        // Clearing any earlier error first means a non-null error afterwards comes from this
        // attempt, since the same dialog is reused across attempts.
        input.setError(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Returns the field's error text, or null when the name was accepted.
        return input.getError() == null ? null : input.getError().toString();
    }

    @Test
    public void ownAppsAreAddedRenamedWithTheirTripsAndRemoved() throws Exception {
        long id = addTrip(app, 1_760_000_000_000L, true);
        View screen = open(id);
        AlertDialog add = appDialog(screen, "Agregar app", false);
        assertEquals("Escribe el nombre", save(add, ""));
        // Lower case and a trailing space still match an existing app's name, so the duplicate
        // check ignores both.
        assertEquals("Ya tienes una app con ese nombre", save(add, "uber eats "));
        assertNull(save(add, "Lyft"));
        assertFalse(add.isShowing());

        click(screen, "Lyft");
        assertEquals("Lyft", trip(id).getString("app"));
        // Renaming the app also renames it on the trip that uses it.
        assertNull(save(appDialog(screen, "Lyft", true), "Lyft Pro"));
        assertEquals("Lyft Pro", trip(id).getString("app"));

        // The edit dialog's neutral button removes the app from the screen and from
        // PresetAppStore.
        appDialog(screen, "Lyft Pro", true).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(text(screen, "Lyft Pro"));
        assertFalse(PresetAppStore.appNameExists(app, "Lyft Pro"));
    }

    @Test
    public void anOwnAppsImageShowsRound() {
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        PresetAppStore.addOwnApp(app, "Foto", red);
        View screen = open(addTrip(app, 1_760_000_000_000L, true));
        // The first ImageView on the screen is taken as the own app's icon.
        ImageView icon = all(screen, ImageView.class).get(0);
        Bitmap shown = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.getDrawable().setBounds(0, 0, 48, 48);
        icon.getDrawable().draw(new Canvas(shown));
        // The drawable is drawn at 48 × 48: the centre and (24, 1), 23 px from the centre, lie
        // inside a radius-24 circle and are red, while (1, 1), about 32.5 px out, is transparent.
        assertEquals(Color.RED, shown.getPixel(24, 24));
        assertEquals(Color.RED, shown.getPixel(24, 1));
        assertEquals(0, Color.alpha(shown.getPixel(1, 1)));
    }
}
