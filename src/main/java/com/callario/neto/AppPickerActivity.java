/*
 * Shared base for the screens: it wraps each content view in a tab bar, forwards activity
 * lifecycle calls to every map it created, closes on a rightward swipe or the back key, and builds
 * a two-column app grid whose rows open an add/edit dialog on long press. The dialog, the image
 * picker result and the preview share the fields nameInput, previewContainer, pendingBitmap and
 * imageRemoved, so only the most recently opened dialog's state is live. The picker is started
 * with request code 40, and onActivityResult reacts only to that code. Changes are written through
 * PresetAppStore, and then the caller's callback runs.
 */
package com.callario.neto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.maps.MapView;

// Base de las pantallas: cuadrícula de apps (alta, cambio de nombre o imagen, quitar), mapas que
// siguen el ciclo de vida de la actividad y cierre deslizando hacia la derecha.
abstract class AppPickerActivity extends Activity {

    /**
     * Created in onCreate, so subclasses must call super.onCreate before setContentView, which
     * reads it.
     */
    protected ThemeStyle theme;
    /**
     * Receives the tapped app's name, including the generic options at the end of the grid.
     */
    protected interface ItemSelectedListener {
        void onItemSelected(String appName);
    }

    /**
     * Holds only maps made through createMapView; each gets the activity's lifecycle calls until
     * releaseMapViews destroys them.
     */
    private final List<MapView> mapViews = new ArrayList<>();

    /**
     * Replaced on every dialog opening; refreshPreview reads its text to draw the placeholder
     * initial.
     */
    private EditText nameInput;
    private FrameLayout previewContainer;
    /**
     * Image picked in the open dialog. Null means keep the stored image unless imageRemoved is
     * set.
     */
    private Bitmap pendingBitmap;
    /**
     * True asks the store to delete the current image file; a later pick sets it back to false.
     */
    private boolean imageRemoved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Stores the current time under the key "llego" before anything else, even before
            // super.onCreate; commit writes synchronously, and any failure is swallowed so it
            // cannot stop the screen from opening.
            AbrirMillasActivity.getPrefs(this).edit().putLong("llego", System.currentTimeMillis()).commit();
        } catch (Throwable ignored) {
        }
        Diagnostics.appendStep(this, getClass().getSimpleName() + ": onCreate");
        super.onCreate(savedInstanceState);
        // The theme must exist before applyEdgeToEdge, which needs theme.dark, and before any
        // setContentView call.
        theme = new ThemeStyle(this);
        BarsHelper.applyEdgeToEdge(this, theme.dark);
        Diagnostics.appendStep(this, getClass().getSimpleName() + ": base lista");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Maps are started after the activity, and in onPause and onStop they are paused or
        // stopped before it, so they follow the activity up and precede it down.
        for (MapView mapView : mapViews) {
            mapView.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (MapView mapView : mapViews) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        for (MapView mapView : mapViews) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (MapView mapView : mapViews) {
            mapView.onStop();
        }
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (MapView mapView : mapViews) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onDestroy() {
        releaseMapViews();
        super.onDestroy();
    }

    /**
     * Runs the full pause, stop and destroy sequence on each map, then clears the list so a later
     * call, such as the one in onDestroy, does nothing. Subclasses can call it before replacing
     * views that hold maps.
     */
    protected void releaseMapViews() {
        for (MapView mapView : mapViews) {
            mapView.onPause();
            mapView.onStop();
            mapView.onDestroy();
        }
        mapViews.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 40 matches the picker launch in showAppDialog; a cancelled pick or empty
        // data leaves the previous selection as it was.
        if (requestCode == 40 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                // Center-crops and scales to a 128 px square. If decoding throws, pendingBitmap
                // keeps its old value and only a toast is shown.
                pendingBitmap = PresetAppStore.decodeScaledBitmap(this, uri);
                // A fresh pick cancels an earlier "Quitar imagen" press in the same dialog.
                imageRemoved = false;
                refreshPreview(pendingBitmap);
            } catch (Exception exception) {
                Toast.makeText(this, "No se pudo abrir esa imagen.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void setContentView(View contentView) {
        // The current tab is read once per call; tapping it does nothing, and any other tab opens
        // that main tab.
        int current = getCurrentTab();
        super.setContentView(BarsHelper.wrapWithTabBar(this, theme, contentView, current, null, tabId -> {
            if (tabId != current) {
                BarsHelper.openMainTab(this, tabId);
            }
        }));
    }

    // Deslizar hacia la derecha cierra la pantalla; el gesto se reconoce antes que las vistas hijas.
    private float touchStartX;
    private float touchStartY;
    private boolean gestureDecided;
    private boolean swipeActive;
    private VelocityTracker velocityTracker;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The whole content root is what slides sideways during the swipe.
        View content = findViewById(android.R.id.content);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                // Each new touch starts undecided, so one swipe's outcome never carries over to
                // the next gesture.
                gestureDecided = false;
                swipeActive = false;
                // Recycles a tracker left over from a gesture that never reached up or cancel.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                float deltaX = event.getRawX() - touchStartX;
                float deltaY = event.getRawY() - touchStartY;
                // The decision is made once per gesture, when the finger has moved more than 14 dp
                // on either axis. It is a swipe only if the movement is rightward, more than twice
                // as wide as tall, and SwipeLayout.dragging is not set. For example, dx 30 dp and
                // dy 10 dp qualifies, but dx 30 dp and dy 20 dp does not, and then the rest of the
                // gesture goes to the children.
                if (!gestureDecided && (Math.abs(deltaX) > theme.dpToPx(14) || Math.abs(deltaY) > theme.dpToPx(14))) {
                    gestureDecided = true;
                    swipeActive = deltaX > 0
                            && Math.abs(deltaX) > Math.abs(deltaY) * 2
                            && !SwipeLayout.dragging;
                    if (swipeActive) {
                        // Children receive a cancel copy so any press or scroll they started is
                        // dropped; from here on the gesture is consumed here.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (swipeActive) {
                    // The content follows the finger but is clamped at 0, so dragging back past
                    // the starting point never shifts it left.
                    content.setTranslationX(Math.max(0f, deltaX));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The flag is reset at the end of every gesture, whether or not this screen took
                // the swipe.
                SwipeLayout.dragging = false;
                if (swipeActive) {
                    float finalDeltaX = event.getRawX() - touchStartX;
                    float velocityX = 0f;
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                        // A unit of 1000 gives pixels per second, which is compared with 900 dp
                        // converted to pixels.
                        velocityTracker.computeCurrentVelocity(1000);
                        velocityX = velocityTracker.getXVelocity();
                    }
                    // Only a real lift can confirm; a cancel always springs back. The swipe is
                    // confirmed past a third of the width (on a 1080 px screen, more than 356.4
                    // px) or on a fling faster than 900 dp/s.
                    boolean confirmed = event.getActionMasked() == MotionEvent.ACTION_UP
                            && (finalDeltaX > content.getWidth() * 0.33f
                            || velocityX > theme.dpToPx(900));
                    if (confirmed) {
                        // closeActivity runs only after the slide-out animation ends.
                        content.animate().translationX(content.getWidth()).setDuration(160)
                                .withEndAction(this::closeActivity).start();
                    } else {
                        content.animate().translationX(0f).setDuration(200).start();
                    }
                    swipeActive = false;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    protected void closeActivity() {
        // Turns off the system exit animation, because the content has already slid away.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // The back key uses the same close without animation instead of the default behavior.
        closeActivity();
    }

    /**
     * Only results that are a MapView are tracked for lifecycle calls; any other view is returned
     * as it is.
     */
    protected View createMapView(double[][] points, boolean hideControls, Runnable onTap) {
        View created = RouteMap.createRouteView(this, theme, points, hideControls, onTap);
        if (created instanceof MapView) {
            mapViews.add((MapView) created);
        }
        return created;
    }

    // Cuadrícula de dos columnas con las apps y, al final, la opción de agregar una.
    protected LinearLayout buildAppGrid(String selectedApp, ItemSelectedListener listener, Runnable onListChanged) {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);

        // The store returns presets first, then own apps, then the generic options.
        List<PresetAppStore.AppEntry> apps = PresetAppStore.loadAllApps(this);
        List<View> views = new ArrayList<>();
        for (PresetAppStore.AppEntry app : apps) {
            // A row is marked as chosen only on an exact, case-sensitive name match.
            View item = buildAppRow(app.name, PresetAppStore.createAppView(this, theme, app, 24), app.name.equals(selectedApp));
            item.setOnClickListener(view -> listener.onItemSelected(app.name));
            // Generic options get no long press, so the dialog only ever receives presets and own
            // apps.
            if (!app.isOther) {
                item.setOnLongClickListener(view -> {
                    showAppDialog(app, onListChanged);
                    return true;
                });
            }
            views.add(item);
        }
        // "Agregar app" nunca se ve como elegida y lleva un "+" en lugar de ícono.
        TextView plus = theme.createText("+", 18, theme.textSecondaryColor, true);
        plus.setGravity(Gravity.CENTER);
        View addItem = buildAppRow("Agregar app", plus, false);
        addItem.setOnClickListener(view -> showAppDialog(null, onListChanged));
        views.add(addItem);

        LinearLayout currentRow = null;
        // Each even index starts a new 48 dp row, with an 8 dp gap above every row except the
        // first. Odd indexes fill the second cell, with an 8 dp left margin.
        for (int index = 0; index < views.size(); index++) {
            int column = index % 2;
            if (column == 0) {
                currentRow = new LinearLayout(this);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, theme.dpToPx(48));
                if (index > 0) {
                    rowParams.topMargin = theme.dpToPx(8);
                }
                container.addView(currentRow, rowParams);
            }
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -1, 1);
            if (column == 1) {
                cellParams.leftMargin = theme.dpToPx(8);
            }
            currentRow.addView(views.get(index), cellParams);
        }
        // With no own apps there are 6 entries plus "Agregar app", so 7 cells. The last row holds
        // one cell, and the weighted spacer keeps it at half width.
        if (views.size() % 2 == 1) {
            View spacer = new View(this);
            currentRow.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1) {{ leftMargin = theme.dpToPx(8); }});
        }

        TextView hint = theme.createText("Deja presionada una app para cambiarle el nombre o la imagen.", 12, theme.textMutedColor, false);
        hint.setPadding(theme.dpToPx(2), theme.dpToPx(8), 0, 0);
        container.addView(hint);
        return container;
    }

    // Fila redondeada con el ícono de la app y, al lado, su nombre.
    private View buildAppRow(String name, View iconView, boolean selected) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(theme.dpToPx(12), 0, theme.dpToPx(12), 0);
        // La fila elegida usa otro color de fondo y de texto.
        row.setBackground(theme.roundedBackground(selected ? theme.onAccentColor : theme.buttonBackgroundColor, 999));

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(theme.dpToPx(24), theme.dpToPx(24));
        iconParams.rightMargin = theme.dpToPx(8);
        row.addView(iconView, iconParams);

        TextView nameView = theme.createText(name, 14, selected ? theme.onPrimaryColor : theme.textColor, true);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1));

        row.setClickable(true);
        row.setFocusable(true);
        row.setContentDescription(name + (selected ? ", elegida" : ""));
        // Returns false so the press animation runs without consuming the event, and the click and
        // long-click listeners still fire.
        row.setOnTouchListener((view, event) -> {
            ThemeStyle.animatePress(view, event);
            return false;
        });
        return row;
    }

    // Alta de una app propia (entry null) o cambio de nombre/imagen de una existente.
    private void showAppDialog(PresetAppStore.AppEntry entry, Runnable onChanged) {
        // Clears the choices of any earlier dialog so they cannot leak into this one.
        pendingBitmap = null;
        imageRemoved = false;

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(theme.dpToPx(24), theme.dpToPx(12), theme.dpToPx(24), 0);

        LinearLayout previewRow = new LinearLayout(this);
        previewRow.setGravity(Gravity.CENTER_VERTICAL);
        // Replaced on each opening, so refreshPreview and a picker result draw into the newest
        // dialog.
        previewContainer = new FrameLayout(this);
        previewRow.addView(previewContainer, new LinearLayout.LayoutParams(theme.dpToPx(56), theme.dpToPx(56)));

        LinearLayout imageButtons = new LinearLayout(this);
        imageButtons.setOrientation(LinearLayout.VERTICAL);
        imageButtons.setPadding(theme.dpToPx(14), 0, 0, 0);
        Button choose = theme.createButton("Elegir imagen", false);
        choose.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "Elegir imagen"), 40);
        });
        imageButtons.addView(choose, new LinearLayout.LayoutParams(-2, theme.dpToPx(44)));
        // "Quitar imagen" is offered only when the entry already has a stored image.
        if (entry != null && entry.imagePath != null) {
            Button remove = theme.createButton("Quitar imagen", false);
            remove.setBackground(null);
            remove.setTextColor(theme.textSecondaryColor);
            remove.setOnClickListener(view -> {
                // Removal also drops any image picked earlier in this dialog.
                imageRemoved = true;
                pendingBitmap = null;
                refreshPreview(null);
            });
            imageButtons.addView(remove, new LinearLayout.LayoutParams(-2, theme.dpToPx(40)));
        }
        previewRow.addView(imageButtons);
        content.addView(previewRow);

        // Preset names are fixed; only new apps and the user's own apps can be renamed.
        boolean editableName = entry == null || entry.isOwn;
        nameInput = new EditText(this);
        nameInput.setHint("Nombre de la app (por ejemplo Amazon Flex)");
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Limits the name to 20 characters.
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        nameInput.setSingleLine(true);
        if (entry != null) {
            nameInput.setText(entry.name);
        }
        nameInput.setEnabled(editableName);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2);
        nameParams.topMargin = theme.dpToPx(14);
        content.addView(nameInput, nameParams);

        Bitmap initial = null;
        if (entry != null && entry.imagePath != null) {
            // If the file cannot be decoded, the result is null and the preview shows the initial
            // letter instead.
            initial = BitmapFactory.decodeFile(entry.imagePath);
        }
        // Runs after nameInput has its text, so the placeholder shows the right initial.
        refreshPreview(initial);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(entry == null ? "Agregar una app" : entry.name)
                .setView(content)
                .setPositiveButton("Guardar", null)
                .setNegativeButton("Cancelar", null);
        if (entry != null && entry.isOwn) {
            // Only own apps can be removed; this button closes the dialog by default, then the
            // callback runs.
            builder.setNeutralButton("Quitar app", (dialog, which) -> {
                PresetAppStore.removeOwnApp(this, entry);
                onChanged.run();
            });
        }
        AlertDialog dialog = builder.show();
        // Replacing the click listener after show stops the automatic dismiss, so a failed check
        // keeps the dialog open with the error shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String newName = nameInput.getText().toString().trim();
            if (editableName) {
                if (newName.isEmpty()) {
                    nameInput.setError("Escribe el nombre");
                    return;
                }
                // Names must be unique, ignoring case, across presets, own apps and the generic
                // options. An app being edited may keep its own name in a different case, for
                // example "Flex" to "FLEX".
                if ((entry == null || !entry.name.equalsIgnoreCase(newName)) && PresetAppStore.appNameExists(this, newName)) {
                    nameInput.setError("Ya tienes una app con ese nombre");
                    return;
                }
            }
            if (entry == null) {
                PresetAppStore.addOwnApp(this, newName, pendingBitmap);
            } else {
                // For a preset, the name passed is its old one, so only its image changes.
                PresetAppStore.updateOwnApp(this, entry, editableName ? newName : entry.name, pendingBitmap, imageRemoved);
            }
            dialog.dismiss();
            onChanged.run();
        });
    }

    /**
     * Does nothing before a dialog has been built. The initial comes from the name text at the
     * time of the call, so typing does not update the preview.
     */
    private void refreshPreview(Bitmap bitmap) {
        if (previewContainer == null) {
            return;
        }
        previewContainer.removeAllViews();
        String name = nameInput == null ? "" : nameInput.getText().toString();
        previewContainer.addView(PresetAppStore.createAppIcon(this, theme, name.isEmpty() ? "?" : name, bitmap, 56));
    }

    // Pestaña que corresponde a esta pantalla; -1 si ninguna. Las subclases pueden sobrescribirlo.
    protected int getCurrentTab() {
        // With -1 no tab matches the screen, so every tab tap opens a main tab.
        return -1;
    }

}
