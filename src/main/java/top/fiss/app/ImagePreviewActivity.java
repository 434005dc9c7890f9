/*
 * Shows the image from the "url" extra full screen on a black background, with a close button in
 * the top-left corner. The whole layout is built in code, with no layout resource.
 */
package top.fiss.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class ImagePreviewActivity extends BaseActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // A missing or empty URL closes the activity at once, and the return stops any views from
        // being built.
        if (url == null || url.isEmpty()) { finish(); return; }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Glide ties this load to this activity's lifecycle, so closing the preview cancels it.
        Glide.with(this).load(url).into(image);
        // The image fills the frame, and FIT_CENTER scales it to fit while keeping its aspect
        // ratio.
        root.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView close = new TextView(this);
        close.setText("×");
        close.setTextColor(Color.WHITE);
        close.setTextSize(34);
        close.setGravity(Gravity.CENTER);
        // Tapping the "×" only finishes this activity and returns to the previous screen.
        close.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(58), dp(58), Gravity.TOP | Gravity.LEFT);
        closeLp.setMargins(dp(10), dp(18), 0, 0);
        root.addView(close, closeLp);
        setContentView(root);
    }
}
