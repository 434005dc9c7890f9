/*
 * Draws a candlestick chart. Each item is a JSON array whose indexes 1–4 hold open, high, low and
 * close. All candles share one vertical scale, from the lowest low to the highest high, and each
 * gets an equal-width slot across the view. An empty list shows a placeholder message.
 */
package top.fiss.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.gson.JsonArray;

public class KlineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JsonArray items = new JsonArray();
    public KlineView(Context context, AttributeSet attrs) { super(context, attrs); }
    /**
     * A null list becomes empty, and invalidate() schedules a redraw with the new data.
     */
    public void setItems(JsonArray data) { items = data == null ? new JsonArray() : data; invalidate(); }
    /**
     * A missing or non-numeric entry reads as 0.
     */
    private double n(JsonArray k, int i) { try { return k.get(i).getAsDouble(); } catch (Exception e) { return 0; } }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.size() == 0) { paint.setColor(Color.GRAY); paint.setTextSize(32); canvas.drawText("暂无 K 线数据", 30, getHeight()/2f, paint); return; }
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i=0; i<items.size(); i++) {
            JsonArray k = items.get(i).getAsJsonArray();
            min = Math.min(min, n(k,3)); max = Math.max(max, n(k,2));
        }
        // When all prices are equal the range is widened by 1 to avoid dividing by zero in y().
        if (max <= min) max = min + 1;
        float pad = 20, w = (getWidth()-pad*2)/Math.max(1,items.size()), h = getHeight()-pad*2;
        for (int i=0; i<items.size(); i++) {
            JsonArray k = items.get(i).getAsJsonArray();
            double open=n(k,1), high=n(k,2), low=n(k,3), close=n(k,4);
            // Green when close ≥ open, red otherwise.
            paint.setColor(close >= open ? Color.rgb(16,185,129) : Color.rgb(239,68,68));
            paint.setStrokeWidth(Math.max(1,w*0.12f));
            float cx=pad+i*w+w/2f;
            float yH=y(high,min,max,h,pad), yL=y(low,min,max,h,pad), yO=y(open,min,max,h,pad), yC=y(close,min,max,h,pad);
            canvas.drawLine(cx,yH,cx,yL,paint);
            // The body is at least 2 px tall, so a candle with open equal to close still shows a
            // line.
            float bw=w*0.32f; canvas.drawRect(cx-bw,Math.min(yO,yC),cx+bw,Math.max(Math.min(yO,yC)+2,Math.max(yO,yC)),paint);
        }
    }
    /**
     * Maps max to the top padding and min to pad + h. With min 10, max 20, h 100 and pad 20, a
     * value of 15 lands at 20 + 0.5 × 100 = 70.
     */
    private float y(double v,double min,double max,float h,float pad){ return pad + (float)((max-v)/(max-min))*h; }
}
