/*
 * Wraps a row so it can be dragged sideways: child 0 is a hidden backdrop holding two labels, and
 * child 1 is the row content. onInterceptTouchEvent watches the gesture until it is clearly
 * horizontal and then takes it over. onTouchEvent then moves the content and fades in the label on
 * that side. On release past a third of the width, the listener fires: a right swipe snaps back
 * and reports work, and a left swipe slides off and then reports personal. The static dragging
 * flag is shared by every row.
 */
package com.callario.neto;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Fila deslizable: derecha = Trabajo, izquierda = Personal.
 */
final class SwipeLayout extends FrameLayout {
    /** True mientras una fila sigue bajo el dedo. */
    static boolean dragging;

    interface SwipeListener {
        void onSwipedWork();
        void onSwipedPersonal();
    }

    private final View content;
    private final TextView workLabel, personalLabel;
    private final SwipeListener listener;
    /**
     * The platform's scaled threshold in pixels for telling a drag apart from a tap.
     */
    private final int touchSlop;
    private float startX, startY;
    /**
     * Set once the gesture is judged horizontal, and reset on down, up and cancel.
     */
    private boolean horizontal = false;

    SwipeLayout(Context context, ThemeStyle theme, View swipeContent,
                int radiusDp, SwipeListener swipeListener) {
        super(context);
        content = swipeContent;
        listener = swipeListener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        FrameLayout backdrop = new FrameLayout(context);
        backdrop.setBackground(theme.roundedBackground(theme.surfaceColor, radiusDp));
        workLabel = theme.createText("Trabajo  →", 15, theme.positiveColor, true);
        workLabel.setPadding(theme.dpToPx(22), 0, theme.dpToPx(22), 0);
        backdrop.addView(workLabel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.START | Gravity.CENTER_VERTICAL));

        personalLabel = theme.createText("←  Personal", 15, theme.textSecondaryColor, true);
        personalLabel.setPadding(theme.dpToPx(22), 0, theme.dpToPx(22), 0);
        backdrop.addView(personalLabel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.END | Gravity.CENTER_VERTICAL));
        workLabel.setAlpha(0);
        personalLabel.setAlpha(0);

        addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        addView(content, new FrameLayout.LayoutParams(-1, -2));
        // El fondo queda invisible hasta que se desliza.
        backdrop.setVisibility(View.INVISIBLE);
        setContentDescription(
            "Desliza a la derecha si fue de trabajo, "
                + "a la izquierda si fue personal");
    }

    private void moveContent(float tx) {
        // Child 0 is the backdrop because it was added before the content.
        getChildAt(0).setVisibility(View.VISIBLE);
        content.setTranslationX(tx);
        // The fade completes at a third of the width. With a width of 300, tx 50 gives alpha ≈0.5,
        // and tx 150 is capped at 1.
        float stage = Math.min(1f, Math.abs(tx) / (getWidth() * 0.33f));
        workLabel.setAlpha(tx > 0 ? stage : 0f);
        personalLabel.setAlpha(tx < 0 ? stage : 0f);
    }

    private void finishSwipe(float dx) {
        // The same one-third threshold applies: with a width of 300, a dx of 90 snaps back and
        // nothing is reported.
        if (Math.abs(dx) < getWidth() * 0.33f) {
            resetSwipe();
            return;
        }

        if (dx > 0) {
            // The work callback runs right away, while the snap-back animation is still running.
            resetSwipe();
            listener.onSwipedWork();
        } else {
            // The content slides one full width to the left, and onSwipedPersonal runs only when
            // the 160 ms animation ends.
            content.animate().translationX(-getWidth()).setDuration(160)
                .withEndAction(listener::onSwipedPersonal).start();
        }
    }

    private void resetSwipe() {
        SwipeLayout self = this;
        content.animate().translationX(0).setDuration(200)
            .withEndAction(() -> {
                self.workLabel.setAlpha(0f);
                self.personalLabel.setAlpha(0f);
                // Fondo oculto hasta el siguiente deslizamiento.
                self.getChildAt(0).setVisibility(View.INVISIBLE);
            }).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the content's own translation would
                // shift view-local coordinates.
                startX = ev.getRawX();
                startY = ev.getRawY();
                horizontal = false;
                dragging = true;
                // Not intercepting on down lets child views still receive taps.
                return false;

            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getRawX() - startX;
                float dy = ev.getRawY() - startY;
                // A drag counts as horizontal only if it is past the slop and dx exceeds 1.5× dy.
                // For example, dx 20 and dy 10 qualifies, since 20 > 15.
                if (!horizontal && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    horizontal = true;
                    // Que el contenedor con scroll no robe el gesto.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning true routes the rest of the gesture to onTouchEvent, and the
                    // children get a cancel.
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return false;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Computed before the switch; on DOWN it uses the old start point, but it is not used in
        // that case.
        float dx = ev.getRawX() - startX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getRawX();
                startY = ev.getRawY();
                dragging = true;
                // Claiming the down event keeps the rest of the gesture coming here when no child
                // consumed it.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!horizontal) {
                    float dy = ev.getRawY() - startY;
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                        horizontal = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        // While the direction is still undecided, the event is consumed without
                        // moving the content.
                        return true;
                    }
                }
                moveContent(dx);
                return true;

            case MotionEvent.ACTION_UP:
                dragging = false;
                if (horizontal) finishSwipe(dx);
                horizontal = false;
                return true;

            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                horizontal = false;
                // A cancelled gesture always snaps back and never fires the listener.
                resetSwipe();
                return true;
        }

        return true;
    }
}
