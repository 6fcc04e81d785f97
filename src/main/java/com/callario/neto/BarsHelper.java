/*
 * Makes the main screens draw edge to edge and builds the five-tab bar shared between them.
 * applyEdgeToEdge makes the system bars transparent and picks light or dark bar icons.
 * wrapWithTabBar stacks the screen's content above an optional TabBar and pads both from the
 * window insets each time they are dispatched. If a holder array is passed, the bar is stored in
 * it so the caller can later call setSelectedTab or setLabels. openMainTab goes back to
 * MainActivity with the chosen tab in the "tab" extra.
 */
package com.callario.neto;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Borde a borde y barra de pestañas compartida entre las pantallas
 * principales.
 */
abstract class BarsHelper {

    /** Recibe la posición de la pestaña tocada. */
    interface TabListener {
        /**
         * pos is the cell index 0–4, in the same order as tabIcons and the label arrays.
         */
        void onTabSelected(int pos);
    }

    /**
     * The three arrays are read in parallel by index, and TabBar always loops over five cells, so
     * each needs five entries in the same order.
     */
    private static final String[] tabLabelsEs =
        {"Inicio", "Calcular", "Millas", "Turnos", "Más"};
    private static final String[] tabLabelsEn =
        {"Home", "Calculate", "Miles", "Shifts", "More"};
    private static final int[] tabIcons = {
        R.drawable.home,
        R.drawable.calculate,
        R.drawable.miles,
        R.drawable.shifts,
        R.drawable.more,
    };

    /**
     * Barras del sistema transparentes, con iconos claros u oscuros según
     * el tema. Si falla, solo se registra.
     */
    static void applyEdgeToEdge(Activity a, boolean dark) {
        // Any Throwable from the window calls is only logged through Diagnostics.appendStep, so
        // the screen still opens with its default bars.
        try {
            applyBarStyle(a, dark);
        } catch (Throwable e) {
            Diagnostics.appendStep(a, "bordeABorde falló: " + e);
        }
    }

    private static void applyBarStyle(Activity a, boolean dark) {
        Window w = a.getWindow();
        // Edge to edge, barras transparentes.
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // With contrast enforcement off, the system does not add its own scrim behind the now
        // transparent bars.
        if (Build.VERSION.SDK_INT >= 29) {
            w.setStatusBarContrastEnforced(false);
            w.setNavigationBarContrastEnforced(false);
        }
        View decor = w.getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            // Content now draws under the bars; the padding comes from the insets listener in
            // wrapWithTabBar.
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController c = decor.getWindowInsetsController();
            if (c != null) {
                int mascara = WindowInsetsController
                    .APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController
                    .APPEARANCE_LIGHT_NAVIGATION_BARS;
                // The mask covers both light-appearance flags. Dark passes 0 and clears them,
                // giving light icons; light passes the mask and sets them, giving dark icons.
                c.setSystemBarsAppearance(dark ? 0 : mascara, mascara);
            }
        } else {
            // Older path using view flags. Below API 26 the light-navigation flag is not added, so
            // navigation icons keep their default.
            int f = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            if (!dark) {
                f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if (Build.VERSION.SDK_INT >= 26) {
                    f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
            decor.setSystemUiVisibility(f);
        }
    }

    /**
     * Barra de pestañas abajo; el contenido se sangra con los insets del
     * sistema y del teclado.
     */
    static LinearLayout wrapWithTabBar(final Activity a, final ThemeStyle t,
                                       View content, int selected,
                                       final TabBar[] barHolder,
                                       final TabListener listener) {
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackgroundColor(t.backgroundColor);
        // Height 0 with weight 1 makes the content fill whatever space the bar leaves.
        wrap.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        // The bar is skipped only when there is no selected tab and no holder. For example,
        // selected -1 with a holder still builds a bar, and setSelectedTab(-1) highlights no cell.
        final TabBar bar = (selected < 0 && barHolder == null)
            ? null : new TabBar(a, t, listener);
        if (bar != null) {
            bar.setSelectedTab(selected);
            wrap.addView(bar.container, new LinearLayout.LayoutParams(-1, -2));
            if (barHolder != null) barHolder[0] = bar;
        }
        wrap.setOnApplyWindowInsetsListener((v, ins) -> {
            try {
                int top, nav, imeB;
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets sys = ins.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                    top = sys.top;
                    nav = sys.bottom;
                    imeB = ins.getInsets(WindowInsets.Type.ime()).bottom;
                } else {
                    top = ins.getSystemWindowInsetTop();
                    nav = ins.getStableInsetBottom();
                    int b = ins.getSystemWindowInsetBottom();
                    // Before API 30 there is no separate keyboard inset. A bottom inset larger
                    // than the stable nav inset plus 80dp counts as the keyboard. If nav is 126 px
                    // and 80dp is 210 px, a bottom inset of 900 gives imeB 900, while 126 gives 0.
                    imeB = b > nav + t.dpToPx(80) ? b : 0;
                }
                boolean kb = imeB > 0;
                if (bar != null) {
                    // Con el teclado abierto la barra se oculta.
                    bar.container.setVisibility(kb ? View.GONE : View.VISIBLE);
                    // The bar takes the navigation padding so its cells sit above the system bar,
                    // while the content gets bottom padding only for the keyboard.
                    bar.container.setPadding(0, 0, 0, nav);
                    v.setPadding(0, top, 0, kb ? imeB : 0);
                } else {
                    // With no bar, the content itself clears the keyboard when it is open, or the
                    // navigation bar otherwise.
                    v.setPadding(0, top, 0, kb ? imeB : nav);
                }
                // The insets are consumed so views further down do not apply the same padding a
                // second time.
                return Build.VERSION.SDK_INT >= 30
                    ? WindowInsets.CONSUMED : ins.consumeSystemWindowInsets();
            } catch (Throwable e) {
                // Que un error en insets no se lleve la pantalla.
                MainActivity.reportError(a, e);
                // After reporting, the insets are returned untouched and no padding is applied on
                // this pass.
                return ins;
            }
        });
        return wrap;
    }

    /**
     * Vuelve a MainActivity en la pestaña indicada y cierra esta pantalla.
     */
    static void openMainTab(Activity a, int tab) {
        // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity instance in the task is kept,
        // activities above it are closed, and the intent is delivered to that instance.
        a.startActivity(new Intent(a, MainActivity.class)
            .putExtra("tab", tab)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        a.finish();
        // Called after finish so that the switch happens without a transition animation.
        a.overridePendingTransition(0, 0);
    }

    /**
     * Barra de pestañas compartida: ícono y texto por pestaña.
     */
    static final class TabBar {
        final LinearLayout container;
        /**
         * Filled for all five cells in the constructor; setLabels and setSelectedTab rely on every
         * slot being set.
         */
        private final ImageView[] icons = new ImageView[5];
        private final TextView[] labels = new TextView[5];
        private final ThemeStyle theme;

        TabBar(Activity a, ThemeStyle t, final TabListener listener) {
            theme = t;
            container = new LinearLayout(a);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setBackgroundColor(t.backgroundColor);
            View hair = new View(a);
            // Línea divisoria arriba de la barra.
            hair.setBackgroundColor(t.dividerColor);
            // The height is at least 1 px so that a 0.5dp line does not round to zero on
            // low-density screens.
            container.addView(hair, new LinearLayout.LayoutParams(-1,
                Math.max(1, t.dpToPx(0.5f))));
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 5; i++) {
                LinearLayout cell = new LinearLayout(a);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, t.dpToPx(6), 0, t.dpToPx(6));
                cell.setClickable(true);
                cell.setFocusable(true);
                ImageView ic = new ImageView(a);
                ic.setImageResource(tabIcons[i]);
                // Ícono de 24dp; la celda de 56dp alrededor completa el área táctil.
                cell.addView(ic, new LinearLayout.LayoutParams(
                    t.dpToPx(24), t.dpToPx(24)));
                TextView lb = new TextView(a);
                lb.setTextSize(11);
                lb.setGravity(Gravity.CENTER);
                lb.setPadding(0, t.dpToPx(2), 0, 0);
                lb.setSingleLine(true);
                cell.addView(lb);
                final int pos = i;
                // pos is a per-iteration copy, so each cell reports its own index.
                cell.setOnClickListener(v -> listener.onTabSelected(pos));
                // Returning false leaves the touch unconsumed, so the click listener still fires
                // after the press animation.
                cell.setOnTouchListener((v, ev) -> {
                    ThemeStyle.animatePress(v, ev);
                    return false;
                });
                icons[i] = ic;
                labels[i] = lb;
                row.addView(cell, new LinearLayout.LayoutParams(
                    0, t.dpToPx(56), 1));
            }
            container.addView(row);
            // Spanish labels by default; setLabels(true) switches them to English.
            setLabels(false);
        }

        /**
         * The content description goes on the parent cell, so accessibility announces the whole
         * clickable cell.
         */
        void setLabels(boolean en) {
            String[] labs = en ? tabLabelsEn : tabLabelsEs;
            for (int i = 0; i < 5; i++) {
                labels[i].setText(labs[i]);
                ((View) labels[i].getParent())
                    .setContentDescription(labs[i]);
            }
        }

        void setSelectedTab(int pos) {
            for (int i = 0; i < 5; i++) {
                boolean sel = i == pos;
                // A pos outside 0–4 leaves every tab in the muted colour.
                int c = sel ? theme.accentColor : theme.textMutedColor;
                icons[i].setImageTintList(ColorStateList.valueOf(c));
                labels[i].setTextColor(c);
                // El peso cambia (regular ↔ medium), no solo el color: otra
                // señal además del color. Las celdas avisan si están
                // seleccionadas.
                labels[i].setTypeface(Typeface.create(
                    sel ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
                ((View) labels[i].getParent()).setSelected(sel);
            }
        }
    }
}
