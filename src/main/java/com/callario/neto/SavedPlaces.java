/*
 * Keeps the user's named places as a JSON array string under "lugares" in the TripStore prefs. It
 * supports appending a place, removing one by index, and finding the first place within 200 m of a
 * coordinate. Each operation reparses the whole stored string. Save, load and remove are
 * synchronized on the class, so their read-modify-write steps do not interleave.
 */
package com.callario.neto;

import android.content.Context;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class SavedPlaces {

    /**
     * Duplicates are allowed. A null name throws at trim(); the exception is caught and nothing is
     * stored. apply() writes asynchronously.
     */
    static synchronized void savePlace(Context context, String name, double lat, double lon, String address) {
        try {
            JSONArray places = loadPlaces(context);
            JSONObject place = new JSONObject();
            place.put("nombre", name.trim());
            place.put("lat", lat);
            place.put("lon", lon);
            if (address != null && !address.isEmpty()) place.put("direccion", address);
            places.put(place);
            TripStore.getPrefs(context).edit().putString("lugares", places.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Returns the first match in list order, not the nearest one. Returns null if no place is
     * within 200 m.
     */
    static String findNearbyPlaceName(Context context, double lat, double lon) {
        JSONArray places = loadPlaces(context);
        float[] result = new float[1];
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (place == null) continue;
            Location.distanceBetween(lat, lon, place.optDouble("lat"), place.optDouble("lon"), result);
            // Radio de coincidencia: 200 m.
            if (result[0] <= 200) return place.optString("nombre", "Lugar personal");
        }
        return null;
    }

    /**
     * Stored text that cannot be parsed gives an empty list rather than an error.
     */
    static synchronized JSONArray loadPlaces(Context context) {
        try {
            return new JSONArray(TripStore.getPrefs(context).getString("lugares", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * A position out of range keeps every entry unchanged.
     */
    static synchronized void removePlace(Context context, int position) {
        JSONArray places = loadPlaces(context);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            if (i != position) kept.put(places.opt(i));
        }
        TripStore.getPrefs(context).edit().putString("lugares", kept.toString()).apply();
    }

}
