/*
 * Draws a route as a plain polyline with a dot at each end, fitted to the view with padding and
 * one scale for both axes, or a centred message when there are fewer than two points. All work
 * happens in onDraw, which recomputes the bounds and projection from the point array on every
 * draw.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Dibujo del recorrido cuando no hay mapa: la ruta ajustada a la vista, conservando su forma, con
 * el inicio y la llegada como puntos. points: double[]{lat, lon}.
 */
public class RouteSketchView extends View {
    /**
     * Held as given; each entry is read as {lat, lon}.
     */
    private final double[][] points;
    private final int backgroundColor, lineColor, startColor, endColor, textColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RouteSketchView(Context context, double[][] points, int backgroundColor, int lineColor,
                           int startColor, int endColor, int textColor) {
        super(context);
        this.points = points;
        this.backgroundColor = backgroundColor;
        this.lineColor = lineColor;
        this.startColor = startColor;
        this.endColor = endColor;
        this.textColor = textColor;
        setContentDescription("Dibujo del recorrido del viaje");
    }

    /**
     * Converts dp to pixels with the screen density.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        if (points == null || points.length < 2) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
            paint.setTextSize(dp(14));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Sin recorrido para dibujar", getWidth() / 2f,
                    getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
            return;
        }
        // Longitude is scaled by the cosine of the mean latitude, so the shape keeps its proportions.
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (double[] p : points) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]);
            maxLon = Math.max(maxLon, p[1]);
        }
        double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        // The 1e-9 floors avoid division by zero when every point shares a latitude or a
        // longitude; the route then draws as a centred line or dot.
        double spanX = Math.max((maxLon - minLon) * cos, 1e-9);
        double spanY = Math.max(maxLat - minLat, 1e-9);
        float pad = dp(24);
        // The smaller of the two fits is used for both axes so the shape keeps its proportions. A
        // 300×200 px view with 24 px padding and spans of 0.01 and 0.005 gives min(252/0.01,
        // 152/0.005) = min(25200, 30400) = 25200.
        double scale = Math.min((getWidth() - 2 * pad) / spanX, (getHeight() - 2 * pad) / spanY);
        // Centres the fitted route in the view.
        double offsetX = (getWidth() - spanX * scale) / 2;
        double offsetY = (getHeight() - spanY * scale) / 2;
        Path path = new Path();
        float[][] xy = new float[points.length][];
        for (int i = 0; i < points.length; i++) {
            xy[i] = new float[]{(float) (offsetX + (points[i][1] - minLon) * cos * scale),
                    (float) (offsetY + (maxLat - points[i][0]) * scale)};
            if (i == 0) path.moveTo(xy[i][0], xy[i][1]);
            else path.lineTo(xy[i][0], xy[i][1]);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(4));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(lineColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(startColor);
        // The end dots are drawn after the line so they sit on top of it.
        canvas.drawCircle(xy[0][0], xy[0][1], dp(6), paint);
        paint.setColor(endColor);
        canvas.drawCircle(xy[points.length - 1][0], xy[points.length - 1][1], dp(6), paint);
    }
}
