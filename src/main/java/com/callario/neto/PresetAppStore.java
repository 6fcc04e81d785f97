/*
 * Builds the app list from fixed presets, the user's own apps and two generic options, and stores
 * user changes as JSON strings in the preferences returned by TripStore.getPrefs. Own apps are
 * kept as an array of objects with "nombre" and optional "imagen", and preset images as an object
 * mapping preset name to file path. Images are center-cropped, scaled to 128 px squares and saved
 * as PNG files in the app's files directory; only their paths go into preferences. Every public
 * method that reads or writes the lists is synchronized on the class, since each one reads,
 * changes and rewrites the whole JSON value.
 */
package com.callario.neto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import org.json.JSONArray;
import org.json.JSONObject;

// Las apps preestablecidas y las propias que el usuario agregue
// (tanto las propias como los cambios a las preestablecidas se guardan en SharedPreferences).
abstract class PresetAppStore {

    private static final String KEY_PROPIAS = "apps_propias";
    private static final String KEY_IMAGENES = "apps_imagenes";

    static final String[] PRESET_APPS = {
            "Spark", "DoorDash", "Uber Eats", "Instacart"
    };

    // Opciones genéricas; van al final de la lista.
    static final String[] OTHER_OPTIONS = {"Varias", "Otra"};

    /**
     * Presets have both flags false, own apps have isOwn set, and the generic options have isOther
     * set with no image.
     */
    static final class AppEntry {
        final String name;
        final String imagePath; // archivo local, o null si usa el color con la inicial
        final boolean isOwn;    // propia del usuario (editable, se guarda en lista)
        final boolean isOther;  // opción genérica ("Varias"/"Otra")

        AppEntry(String name, String imagePath, boolean isOwn, boolean isOther) {
            this.name = name;
            this.imagePath = imagePath;
            this.isOwn = isOwn;
            this.isOther = isOther;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return TripStore.getPrefs(context);
    }

    /**
     * A missing or unreadable value gives an empty object, and loadOwnApps does the same with an
     * empty array, so a corrupt preference reads as "nothing stored".
     */
    private static JSONObject loadImageMap(Context context) {
        try {
            return new JSONObject(prefs(context).getString(KEY_IMAGENES, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static JSONArray loadOwnApps(Context context) {
        try {
            return new JSONArray(prefs(context).getString(KEY_PROPIAS, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * With optString(name, null), a preset with no stored image gets a null path. An own item
     * without "nombre" gets an empty name, and items that are not objects are skipped.
     */
    static synchronized List<AppEntry> loadAllApps(Context context) {
        JSONObject imageMap = loadImageMap(context);
        List<AppEntry> result = new ArrayList<>();
        for (String name : PRESET_APPS) {
            result.add(new AppEntry(name, imageMap.optString(name, null), false, false));
        }
        JSONArray propias = loadOwnApps(context);
        for (int index = 0; index < propias.length(); index++) {
            JSONObject item = propias.optJSONObject(index);
            if (item != null) {
                result.add(new AppEntry(item.optString("nombre"), item.optString("imagen", null), true, false));
            }
        }
        for (String name : OTHER_OPTIONS) {
            result.add(new AppEntry(name, null, false, true));
        }
        return result;
    }

    /**
     * The image is written first so its path can be stored. Any exception drops the new entry from
     * preferences without notice.
     */
    static synchronized void addOwnApp(Context context, String name, Bitmap bitmap) {
        try {
            JSONArray propias = loadOwnApps(context);
            JSONObject item = new JSONObject();
            item.put("nombre", name.trim());
            if (bitmap != null) {
                item.put("imagen", saveImage(context, bitmap));
            }
            propias.put(item);
            prefs(context).edit().putString(KEY_PROPIAS, propias.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    // Si la app propia cambia de nombre, el nombre nuevo también se pasa a TripStore.
    static synchronized void updateOwnApp(Context context, AppEntry entry, String newName, Bitmap newBitmap, boolean removeImage) {
        try {
            // When removal is requested, the old file is deleted right away. If a new bitmap is
            // also given, the removal has already cleared the path, and the new image is the one
            // kept.
            String imagePath = entry.imagePath;
            if (removeImage) {
                deleteFile(imagePath);
                imagePath = null;
            }
            if (newBitmap != null) {
                // The previous file is deleted only after the replacement is written. If removal
                // already ran, the path is null here and nothing is deleted.
                String newPath = saveImage(context, newBitmap);
                deleteFile(imagePath);
                imagePath = newPath;
            }

            if (entry.isOwn) {
                JSONArray propias = loadOwnApps(context);
                for (int index = 0; index < propias.length(); index++) {
                    JSONObject item = propias.optJSONObject(index);
                    // Matching is by exact name, so every own item with that name gets the new
                    // name and image.
                    if (item != null && entry.name.equals(item.optString("nombre"))) {
                        item.put("nombre", newName.trim());
                        if (imagePath == null) {
                            item.remove("imagen");
                        } else {
                            item.put("imagen", imagePath);
                        }
                    }
                }
                prefs(context).edit().putString(KEY_PROPIAS, propias.toString()).apply();
                // Trips are renamed only when the trimmed name really changed.
                if (!entry.name.equals(newName.trim())) {
                    TripStore.renameApp(context, entry.name, newName.trim());
                }
            } else {
                // For presets only the image map changes; with no image the key is removed, so
                // loadAllApps reports a null path.
                JSONObject imageMap = loadImageMap(context);
                if (imagePath == null) {
                    imageMap.remove(entry.name);
                } else {
                    imageMap.put(entry.name, imagePath);
                }
                prefs(context).edit().putString(KEY_IMAGENES, imageMap.toString()).apply();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Presets and generic options are ignored. Every own item with the exact name is dropped, and
     * the entry's image file is deleted.
     */
    static synchronized void removeOwnApp(Context context, AppEntry entry) {
        if (!entry.isOwn) {
            return;
        }
        JSONArray propias = loadOwnApps(context);
        JSONArray updated = new JSONArray();
        for (int index = 0; index < propias.length(); index++) {
            JSONObject item = propias.optJSONObject(index);
            if (item != null && !entry.name.equals(item.optString("nombre"))) {
                updated.put(item);
            }
        }
        deleteFile(entry.imagePath);
        prefs(context).edit().putString(KEY_PROPIAS, updated.toString()).apply();
    }

    /**
     * The name is trimmed and compared ignoring case against every entry, so "otra" collides with
     * the generic "Otra".
     */
    static synchronized boolean appNameExists(Context context, String name) {
        List<AppEntry> entries = loadAllApps(context);
        for (AppEntry entry : entries) {
            if (entry.name.equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes two passes over the URI: the first reads only the size, and the second decodes with a
     * power-of-two sample size.
     */
    static Bitmap decodeScaledBitmap(Context context, Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        int sample = 1;
        // The sample doubles while the short side divided by twice the sample stays at or above
        // 256. For a 4000×3000 image, 3000/2, 3000/4 and 3000/8 pass but 3000/16 = 187 fails, so
        // the sample is 8 and the image decodes at about 500×375.
        while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 256) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap original;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            original = BitmapFactory.decodeStream(input, null, options);
        }
        // For data that cannot be decoded, the bounds pass leaves a negative size, so the sample
        // stays 1, the second decode returns null and this exception is thrown.
        if (original == null) {
            throw new Exception("imagen no válida");
        }
        int side = Math.min(original.getWidth(), original.getHeight());
        // Takes the centered square of the shorter side, for example 375×375 from 500×375, before
        // scaling to 128×128.
        Bitmap cropped = Bitmap.createBitmap(original, (original.getWidth() - side) / 2, (original.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(cropped, 128, 128, true);
    }

    /**
     * Writes files/apps/<current millis>.png and returns its path. PNG is lossless, so the quality
     * value is ignored.
     */
    private static String saveImage(Context context, Bitmap bitmap) throws IOException {
        File directory = new File(context.getFilesDir(), "apps");
        directory.mkdirs();
        File file = new File(directory, System.currentTimeMillis() + ".png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file.getPath();
    }

    private static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    static View createAppView(Context context, ThemeStyle theme, AppEntry entry, int sizeDp) {
        Bitmap bitmap = null;
        if (entry.imagePath != null) {
            bitmap = BitmapFactory.decodeFile(entry.imagePath);
        }
        return createAppIcon(context, theme, entry.name, bitmap, sizeDp);
    }

    /**
     * Shows a circular image when a bitmap exists, and otherwise the capital initial on a dot. The
     * text is half the icon size but at least 10, so 24 dp gives 12 and 56 dp gives 28.
     */
    static View createAppIcon(Context context, ThemeStyle theme, String name, Bitmap bitmap, int sizeDp) {
        if (bitmap != null) {
            ImageView image = new ImageView(context);
            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            rounded.setCircular(true);
            image.setImageDrawable(rounded);
            image.setLayoutParams(new LinearLayout.LayoutParams(theme.dpToPx(sizeDp), theme.dpToPx(sizeDp)));
            return image;
        }

        String trimmed = name.trim();
        // Locale.US keeps the capital letter the same whatever the device language is.
        String initial = trimmed.isEmpty() ? "?" : trimmed.substring(0, 1).toUpperCase(Locale.US);
        TextView text = theme.createText(initial, Math.max(10, sizeDp / 2), theme.textSecondaryColor, true);
        text.setGravity(Gravity.CENTER);
        text.setBackground(theme.createDot(theme.borderColor));
        text.setIncludeFontPadding(false);
        text.setLayoutParams(new LinearLayout.LayoutParams(theme.dpToPx(sizeDp), theme.dpToPx(sizeDp)));
        return text;
    }
}
