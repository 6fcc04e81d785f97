/*
 * Reads the night-mode bit from the configuration once, at construction, and fixes a light or dark
 * palette in final fields. It then builds styled buttons, cards, text views, dots and rounded
 * backgrounds from that palette and the stored context. Because the colors never change after
 * construction, an instance made before a night-mode change keeps the old palette. Sizes are given
 * in dp or sp and converted through the display metrics.
 */
package com.callario.neto;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ThemeStyle {

    /**
     * This context is used both to create views and to read display metrics in dpToPx.
     */
    private final Context context;

    final boolean dark;
    final int backgroundColor;
    final int cardColor;
    final int surfaceColor;
    final int textColor;
    final int textSecondaryColor;
    final int textMutedColor;
    final int accentColor;
    final int dividerColor;
    final int borderColor;
    final int onAccentColor;
    final int onPrimaryColor;
    final int buttonBackgroundColor;
    final int errorColor;
    final int positiveColor;

    ThemeStyle(Context context) {
        this.context = context;
        int uiMode = context.getResources().getConfiguration().uiMode;
        // Only UI_MODE_NIGHT_YES selects the dark palette. Both "no" and "undefined" give the
        // light one.
        dark = (uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;

        backgroundColor = Color.parseColor(dark ? "#0E0D0C" : "#F4F3F1");
        cardColor = Color.parseColor(dark ? "#181716" : "#FFFFFF");
        surfaceColor = Color.parseColor(dark ? "#262422" : "#F2F1EE");
        textColor = Color.parseColor(dark ? "#F3F3F1" : "#0B0B0A");
        textSecondaryColor = Color.parseColor(dark ? "#B4B4B4" : "#57544F");
        textMutedColor = Color.parseColor(dark ? "#949494" : "#6B6863");
        accentColor = Color.parseColor(dark ? "#7AA7FF" : "#1F5FD6");
        dividerColor = Color.parseColor(dark ? "#2E2C29" : "#E8E6E2");
        borderColor = Color.parseColor(dark ? "#3A3734" : "#DAD7D1");
        onAccentColor = Color.parseColor(dark ? "#FFFFFF" : "#0B0B0A");
        onPrimaryColor = Color.parseColor(dark ? "#000000" : "#FFFFFF");
        buttonBackgroundColor = Color.parseColor(dark ? "#262422" : "#E7E5E1");
        errorColor = Color.parseColor(dark ? "#FF8A80" : "#B3261E");
        positiveColor = Color.parseColor(dark ? "#6FCF87" : "#1B7A36");
    }

    /**
     * On press, scales the view to 97% and its alpha to 90% over 80 ms. On release or cancel,
     * restores both over 140 ms. Other actions, such as move, are ignored.
     */
    static void animatePress(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.animate().scaleX(0.97f).scaleY(0.97f).alpha(0.90f).setDuration(80).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(140).start();
                break;
        }
    }

    Button createButton(String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(primary ? onPrimaryColor : textColor);
        // Primary buttons get the onAccentColor fill with onPrimaryColor text. GradientDrawable
        // limits the radius to half the smaller side, so 999 dp gives fully rounded ends.
        button.setBackground(roundedBackground(primary ? onAccentColor : buttonBackgroundColor, 999));
        // Removes the default press animator, so the scale-and-fade from animatePress is the only
        // press feedback.
        button.setStateListAnimator(null);
        button.setOnTouchListener((view, event) -> {
            animatePress(view, event);
            // Returning false lets the button still handle the touch, so click listeners keep
            // working.
            return false;
        });
        return button;
    }

    void useTabularNumbers(TextView textView) {
        // The OpenType "tnum" feature makes every digit the same width, so changing numbers do not
        // shift sideways.
        textView.setFontFeatureSettings("tnum");
    }

    GradientDrawable createDot(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * The cast truncates the result. For example, 28 dp at density 2.625 gives 73.5 and then 73
     * px.
     */
    int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }

    GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // radiusDp is converted to pixels here, so callers pass dp values such as 20 or 999.
        drawable.setCornerRadius(dpToPx(radiusDp));
        return drawable;
    }

    LinearLayout createCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
        card.setBackground(roundedBackground(cardColor, 20));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Leaves a 14 dp gap below each stacked card. These LinearLayout params take effect only
        // when the parent is a LinearLayout.
        params.bottomMargin = dpToPx(14);
        card.setLayoutParams(params);

        return card;
    }

    TextView createText(String text, int sizeSp, int color, boolean medium) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(color);
        textView.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        // Adds 15% extra line height, with no fixed extra spacing.
        textView.setLineSpacing(0, 1.15f);
        return textView;
    }
}
