/*
 * Keeps the trip history as one JSON array file in app storage, and each trip's route as a
 * separate JSON file in a rutas folder named by the trip id. Each change runs as load, modify and
 * save inside a synchronized static method, so callers do not interleave. loadTrips and saveTrips
 * share the unreadable flag: a failed read blocks saves until a later load reads the file or finds
 * it missing. New trips start pending, or saved when they are near a saved place, and the mark
 * methods move them to saved. Preferences and the per-mile rate by date also live here.
 */
package com.callario.neto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Viajes guardados en archivos internos de la app, no en SharedPreferences.
 * Escritura atómica (.tmp + rename).
 */
public abstract class TripStore {
    static final String[] appNames = new String[]{"Spark", "DoorDash", "Uber Eats", "Instacart", "Varias", "Otra"};
    // Set while the last loadTrips could not read an existing file, so saveTrips keeps that file.
    private static boolean unreadable;

    private static File getTripsFile(Context context) {
        return new File(context.getFilesDir(), "viajes.json");
    }

    public static boolean isAutoMode(Context context) {
        // Reads the auto flag from the neto_millas preferences; it is false if never set.
        return getPrefs(context).getBoolean("auto", false);
    }

    /**
     * Edit applied to each matching trip inside updateTrip; a JSONException ends that edit
     * partway.
     */
    private interface TripUpdater {
        void apply(JSONObject trip) throws JSONException;
    }

    private static File getRouteFile(Context context, long id) {
        // The route path is rutas/<id>.json, where addTrip sets the id to the trip's start time.
        return new File(new File(context.getFilesDir(), "rutas"), id + ".json");
    }

    private static void writeFile(File file, String content) {
        // mkdirs creates the rutas folder on first use. Content goes to a .tmp sibling first and
        // only then replaces the target by rename, so a failed write leaves the old file as it
        // was. Write errors return silently, and the result of renameTo is not checked.
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return;
        }
        tmp.renameTo(file);
    }

    private static String readFile(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length, and the loop runs because read may return
            // fewer bytes than asked. If the file ends early, only the bytes actually read are
            // decoded.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) break;
                offset += read;
            }
            return new String(data, 0, offset, StandardCharsets.UTF_8);
        }
    }

    public static synchronized void removeTrip(Context context, long id) {
        JSONArray trips = loadTrips(context);
        JSONArray kept = new JSONArray();
        // Keeps every object whose id differs, and drops non-object entries too. The route file is
        // deleted even when no trip matched; a missing file is not an error.
        for (int i = 0; i < trips.length(); i++) {
            JSONObject t = trips.optJSONObject(i);
            if (t != null && t.optLong("id") != id) kept.put(t);
        }
        saveTrips(context, kept);
        getRouteFile(context, id).delete();
    }

    /** Adds a pending trip and stores its route points. */
    public static synchronized void addTrip(Context context, long inicio, long fin, double millas, boolean auto, List<double[]> route) {
        JSONArray arr = loadTrips(context);
        try {
            JSONObject o = new JSONObject();
            // The id is the start time, so the history entry and the route file share it.
            o.put("id", inicio);
            o.put("inicio", inicio);
            o.put("fin", fin);
            // Rounds to two decimals: 12.346 becomes 1234.6, rounds to 1235 and is stored as
            // 12.35.
            o.put("millas", Math.round(millas * 100) / 100.0);
            o.put("trabajo", true);
            o.put("auto", auto);
            o.put("estado", "pendiente");
            // a trip that started or ended near a saved place is marked as saved right away
            if (route != null && !route.isEmpty()) {
                double[] first = route.get(0);
                double[] last = route.get(route.size() - 1);
                // The start point is checked first, and the end point only when the start has no
                // nearby place; each point passes its first two values.
                String near = SavedPlaces.findNearbyPlaceName(context, first[0], first[1]);
                if (near == null) near = SavedPlaces.findNearbyPlaceName(context, last[0], last[1]);
                if (near != null) {
                    o.put("trabajo", false);
                    o.put("estado", "guardado");
                    o.put("lugar", near);
                }
            }
            // Added last inside the try, so a JSONException leaves this trip out while the history
            // is still saved.
            arr.put(o);
        } catch (JSONException e) {
            // ignore
        }
        saveTrips(context, arr);
        // Route stored in its own file, separate from the history
        if (route != null && route.size() >= 2) {
            // A route with fewer than two points gets no file, and loadRoute then returns an empty
            // array.
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < route.size(); i++) {
                double[] p = route.get(i);
                if (i > 0) sb.append(',');
                // Locale.US keeps a dot as the decimal separator, and each value is cut to five
                // decimals, so {1.234567, 2.0} becomes [1.23457,2.00000].
                sb.append(String.format(Locale.US, "[%.5f,%.5f]", p[0], p[1]));
            }
            sb.append(']');
            writeFile(getRouteFile(context, inicio), sb.toString());
        }
    }

    /** Number of trips still pending. */
    public static synchronized int countPending(Context context) {
        JSONArray arr = loadTrips(context);
        int count = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            if (t != null && isPending(t)) count++;
        }
        return count;
    }

    private static synchronized void updateTrip(Context context, long id, TripUpdater up) {
        JSONArray arr = loadTrips(context);
        // Applies the edit to every entry with that id, then saves even when none matched. A
        // JSONException stops only that one edit, keeping whatever it had already changed.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            if (t == null || t.optLong("id") != id) continue;
            try {
                up.apply(t);
            } catch (JSONException e) {
                // ignore
            }
        }
        saveTrips(context, arr);
    }

    /** Marks the trip as a saved work trip for the given app. */
    public static void markSavedByApp(Context context, long id, String appName) {
        updateTrip(context, id, t -> {
            t.put("app", appName);
            t.put("trabajo", true);
            t.put("estado", "guardado");
            t.remove("lugar"); // drops an earlier automatic saved-place match
        });
    }

    /** Stores the start and end place names of a trip. */
    public static void setRoutePlaces(Context context, long id, String desde, String hasta) {
        updateTrip(context, id, t -> {
            t.put("desde", desde);
            t.put("hasta", hasta);
            t.put("lugares", true);
        });
    }

    /** Marks the trip as saved and not a work trip. */
    public static void markAsSaved(Context context, long id) {
        updateTrip(context, id, t -> {
            t.put("trabajo", false);
            t.put("estado", "guardado");
            t.remove("app"); // no longer a work trip
        });
    }

    /** Whether the trip is still pending. */
    public static boolean isPending(JSONObject t) {
        // optString gives an empty string when estado is missing, so such trips do not count as
        // pending.
        return "pendiente".equals(t.optString("estado"));
    }

    public static JSONObject findTrip(Context context, long id) {
        // Returns the first entry with the id from a fresh parse; changes to it are not written
        // back unless an array is passed to saveTrips.
        JSONArray arr = loadTrips(context);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            if (t != null && t.optLong("id") == id) return t;
        }
        return null;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("neto_millas", Context.MODE_PRIVATE);
    }

    public static double getRatePerMile(long timestamp) {
        // Year and month come from the default time zone. Calendar.MONTH is zero-based, so month
        // <= 5 covers the first six months of that year at 0.725; earlier years get 0.70 and
        // anything later gets 0.76.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH); // 0-indexed
        if (year <= 2025) return 0.70;
        if (year == 2026 && month <= 5) return 0.725;
        return 0.76;
    }

    /**
     * A missing, unreadable or unparseable file yields an empty list, never null. An unreadable or
     * unparseable file is not saved over until it reads again.
     */
    public static synchronized JSONArray loadTrips(Context context) {
        File file = getTripsFile(context);
        // Reset on every load, so a missing file or a later good read lifts a block set by an
        // earlier failure.
        unreadable = false;
        if (!file.exists()) return new JSONArray();
        try {
            return new JSONArray(readFile(file));
        } catch (Exception e) {
            unreadable = true;
            return new JSONArray();
        }
    }

    /** Loads the saved points of a trip. */
    public static double[][] loadRoute(Context context, long inicio) {
        File f = getRouteFile(context, inicio);
        // A missing file or any malformed point yields an empty array rather than a partial route.
        if (!f.exists()) return new double[0][];
        try {
            JSONArray arr = new JSONArray(readFile(f));
            double[][] out = new double[arr.length()][];
            for (int i = 0; i < arr.length(); i++) {
                JSONArray p = arr.getJSONArray(i);
                out[i] = new double[]{p.getDouble(0), p.getDouble(1)};
            }
            return out;
        } catch (Exception e) {
            return new double[0][];
        }
    }

    public static synchronized void saveTrips(Context context, JSONArray arr) {
        // Writing is skipped while the last load failed to read the file, so an array built from
        // that empty result cannot replace the stored history. The flag is shared, so it reflects
        // whichever load ran last.
        if (unreadable) return;
        writeFile(getTripsFile(context), arr.toString());
    }

    public static synchronized void renameApp(Context context, String from, String to) {
        JSONArray arr = loadTrips(context);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            // from must not be null. Trips without an app read as an empty string, so they match
            // only when from is empty.
            if (t != null && from.equals(t.optString("app"))) {
                try { t.put("app", to); } catch (JSONException e) {}
            }
        }
        saveTrips(context, arr);
    }
}
