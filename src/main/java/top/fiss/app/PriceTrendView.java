/*
 * Draws a line chart of a float series scaled to the view's size. setValues replaces the series
 * and requests a redraw. onDraw always paints three grid lines, then, when at least two values
 * exist, builds a stroked line path and a closed fill path from the same points, shades the area
 * under the line with a vertical gradient, and marks the last point with a ringed dot.
 */
package top.fiss.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PriceTrendView extends View {
    /**
     * Series drawn left to right; setValues copies elements in, so later changes to the caller's
     * list only show after it is called again.
     */
    private final List<Float> values = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Paint colors and stroke widths are set once here; dp() scales widths by screen density, so
     * dp(2) is 6 px at density 3.
     */
    public PriceTrendView(Context context) {
        super(context);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2));
        linePaint.setColor(Color.rgb(37, 99, 235));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.rgb(37, 99, 235));
        dotRingPaint.setStyle(Paint.Style.STROKE);
        dotRingPaint.setStrokeWidth(dp(2));
        dotRingPaint.setColor(Color.WHITE);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp(1));
        gridPaint.setColor(Color.rgb(226, 232, 240));
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Null leaves the chart empty; invalidate schedules onDraw so the new series appears.
     */
    public void setValues(List<Float> next) {
        values.clear();
        if (next != null) {
            values.addAll(next);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Horizontal grid lines for readability.
        canvas.drawLine(0, h * 0.25f, w, h * 0.25f, gridPaint);
        canvas.drawLine(0, h * 0.5f, w, h * 0.5f, gridPaint);
        canvas.drawLine(0, h * 0.75f, w, h * 0.75f, gridPaint);
        // With fewer than two points there is no segment, and the x step below would divide by
        // zero, so only the grid is shown.
        if (values.size() < 2) return;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : values) {
            if (v < min) min = v;
            if (v > max) max = v;
        }
        // A flat series would make max - min zero; widening the range by 1 keeps the division
        // finite and puts every point on the bottom edge.
        if (max - min < 0.0000001f) max = min + 1f;
        float pad = dp(6);
        float chartW = w - pad * 2;
        float chartH = h - pad * 2;
        Path path = new Path();
        Path fillPath = new Path();
        float lastX = pad, lastY = h - pad;
        for (int i = 0; i < values.size(); i++) {
            // Points spread evenly inside the padding, min maps to the bottom and max to the top:
            // at density 1 with w=206, h=106 and values 10, 20, 15, pad is 6 and the middle point
            // lands at x=6+194*1/2=103, y=106-6-(10*94/10)=6.
            float x = pad + (chartW * i / (values.size() - 1));
            float y = h - pad - ((values.get(i) - min) * chartH / (max - min));
            if (i == 0) {
                path.moveTo(x, y);
                // The fill path starts on the baseline under the first point so that closing it
                // encloses the area under the curve.
                fillPath.moveTo(x, h - pad);
                fillPath.lineTo(x, y);
            } else {
                path.lineTo(x, y);
                fillPath.lineTo(x, y);
            }
            lastX = x;
            lastY = y;
        }
        // Drop to the baseline under the last point; close() then joins back to the starting
        // baseline point.
        fillPath.lineTo(lastX, h - pad);
        fillPath.close();
        // Gradient fill under the curve.
        fillPaint.setShader(new LinearGradient(0, 0, 0, h,
                Color.argb(70, 37, 99, 235), Color.argb(0, 37, 99, 235), Shader.TileMode.CLAMP));
        // The shader spans the full height, alpha 70 at the top fading to 0 at the bottom; the
        // fill is drawn before the line so the stroke stays on top.
        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(path, linePaint);
        // Highlight the most recent price point.
        canvas.drawCircle(lastX, lastY, dp(5), dotRingPaint);
        // The white ring is drawn first and the smaller blue dot over it, leaving a white outline
        // around the last point.
        canvas.drawCircle(lastX, lastY, dp(3.5f), dotPaint);
    }

    /**
     * Converts density-independent units to pixels using the current display density.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
