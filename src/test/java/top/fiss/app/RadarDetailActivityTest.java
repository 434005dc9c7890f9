package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarDetailActivityTest extends AppTest {
    private static final int RISE = Color.rgb(16, 185, 129), FALL = Color.rgb(239, 68, 68);

    @Test
    public void tokenAndKlineLoadAndTimeframesReloadTheChart() {
        RadarDetailActivity page = Robolectric.buildActivity(RadarDetailActivity.class,
                new Intent().putExtra("pool", "0xa11ce0000000000000000000000000000000f155")).setup().get();
        View root = page.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.radar_detail_head).startsWith("FISS · FISS Token\n$0.0125   +12.50%") && text(root, R.id.radar_detail_state).isEmpty());
        assertEquals("流动性  $1.2M\n24h 交易量  $456.8K\n市值  $9.9M", text(root, R.id.radar_detail_stats));
        assertTrue(candles(root.findViewById(R.id.radar_kline)));
        root.findViewById(R.id.radar_tf_1d).performClick();
        assertEquals("正在加载 1d K 线...", text(root, R.id.radar_detail_state));
        waitFor(() -> text(root, R.id.radar_detail_state).isEmpty());
        assertTrue(candles(root.findViewById(R.id.radar_kline)));
    }

    @Test
    public void candleBodiesSpanOpenToClose() {
        KlineView chart = new KlineView(RuntimeEnvironment.getApplication(), null);
        // min 0, max 20 over 200 px from y 20: a price p sits at y 20 + (20 - p) * 10.
        chart.setItems(JsonParser.parseString("[[0,10,20,0,18],[0,18,20,0,2]]").getAsJsonArray());
        chart.layout(0, 0, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // Rising candle at x 70 from y 40 (close 18) to 120 (open 10); falling one at x 170.
        assertEquals(RISE, bitmap.getPixel(90, 80));
        assertEquals(RISE, bitmap.getPixel(90, 115));
        assertEquals(FALL, bitmap.getPixel(190, 120));
        assertEquals(0, bitmap.getPixel(90, 130));
    }

    private static boolean candles(KlineView chart) {
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) if (bitmap.getPixel(x, y) == RISE || bitmap.getPixel(x, y) == FALL) return true;
        }
        return false;
    }
}
