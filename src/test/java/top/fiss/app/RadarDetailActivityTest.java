/*
 * Follows MainActivity tab 3 into RadarActivity's token list, its hot ordering and a
 * RadarDetailActivity with its stats and timeframes. It also checks that KlineView paints candle
 * bodies where open and close place them. Native graphics mode makes draw() write real pixels into
 * a Bitmap, so candles are counted and located by colour.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarDetailActivityTest extends AppTest {
    /**
     * A pixel counts as part of a candle only if it equals one of these two colours exactly.
     */
    private static final int RISE = Color.rgb(16, 185, 129), FALL = Color.rgb(239, 68, 68);

    @Test
    public void tokenChosenOnTheRadarListShowsItsKlineAndTimeframesReloadIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("initial_tab", 3)).setup().get();
        PostDetailActivityTest.click(PostDetailActivityTest.exact(main.getWindow().getDecorView(), "链上雷达"));
        RadarActivity radar = PostDetailActivityTest.open(main, RadarActivity.class);
        View list = radar.getWindow().getDecorView();
        waitFor(() -> symbols(list).equals("CAKEX FISS MOON FROG"));
        list.findViewById(R.id.radar_hot).performClick();
        // radar_hot reorders the same four rows.
        waitFor(() -> symbols(list).equals("FROG FISS CAKEX MOON"));
        PostDetailActivityTest.click(findText(list, "FISS · FISS Token"));
        RadarDetailActivity page = PostDetailActivityTest.open(radar, RadarDetailActivity.class);
        View root = page.getWindow().getDecorView();
        // The head starts with the name, then the price and change; an empty state line means the
        // K-line load has finished.
        waitFor(() -> text(root, R.id.radar_detail_head).startsWith("FISS · FISS Token\n$0.0125   +12.50%") && text(root, R.id.radar_detail_state).isEmpty());
        assertEquals("流动性  $1.2M\n24h 交易量  $456.8K\n市值  $9.9M", text(root, R.id.radar_detail_stats));
        // 40 separate colour runs across the chart's width, one per candle.
        assertEquals(40, candles(root.findViewById(R.id.radar_kline)));
        root.findViewById(R.id.radar_tf_1d).performClick();
        // Right after the 1d tap the state line shows the loading text, before the new data
        // arrives.
        assertEquals("正在加载 1d K 线...", text(root, R.id.radar_detail_state));
        waitFor(() -> text(root, R.id.radar_detail_state).isEmpty());
        assertEquals(40, candles(root.findViewById(R.id.radar_kline)));
    }

    @Test
    public void candleBodiesSpanOpenToClose() {
        KlineView chart = new KlineView(RuntimeEnvironment.getApplication(), null);
        // min 0, max 20 over 200 px from y 20: a price p sits at y 20 + (20 - p) * 10.
        chart.setItems(JsonParser.parseString("[[0,10,20,0,18],[0,18,20,0,2]]").getAsJsonArray());
        // Laid out to 240 x 240 by hand, since the view is in no window.
        chart.layout(0, 0, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // Rising candle at x 70 from y 40 (close 18) to 120 (open 10); falling one at x 170.
        assertEquals(RISE, bitmap.getPixel(90, 80));
        assertEquals(RISE, bitmap.getPixel(90, 115));
        assertEquals(FALL, bitmap.getPixel(190, 120));
        // Just under the rising body's bottom at y 120 the pixel is still transparent (0), so the
        // body stops at the open price.
        assertEquals(0, bitmap.getPixel(90, 130));
    }

    /** The symbols of the radar's rows, in order. */
    private static String symbols(View root) {
        ViewGroup items = root.findViewById(R.id.radar_items);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Each row's first child holds its text, and the word before the first space is the
            // symbol, e.g. a text starting "FISS " gives FISS.
            out.append(i == 0 ? "" : " ").append(((TextView) ((ViewGroup) items.getChildAt(i)).getChildAt(0)).getText().toString().split(" ")[0]);
        }
        return out.toString();
    }

    /** Counts the candles drawn: runs of columns that hold a candle's colour. */
    private static int candles(KlineView chart) {
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int runs = 0;
        boolean before = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            boolean colored = false;
            // A column counts if any of its pixels has a candle colour; the inner loop stops at
            // the first hit.
            for (int y = 0; y < bitmap.getHeight() && !colored; y++) colored = bitmap.getPixel(x, y) == RISE || bitmap.getPixel(x, y) == FALL;
            // A run is counted on each change from an uncoloured column to a coloured one, so a
            // candle several columns wide counts once.
            if (colored && !before) runs++;
            before = colored;
        }
        return runs;
    }
}
