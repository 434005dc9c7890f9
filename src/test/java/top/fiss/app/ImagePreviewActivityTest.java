/*
 * Tests ImagePreviewActivity when reached from a post image, from the feed banner, and with no
 * url. previewLoads taps an image, builds the preview it started, checks that its url points under
 * the server's files path, and waits until the first ImageView has a drawable.
 */
package top.fiss.app;

import static org.junit.Assert.assertTrue;
import static top.fiss.app.PostDetailActivityTest.first;
import static top.fiss.app.PostDetailActivityTest.open;
import static top.fiss.app.PostDetailActivityTest.root;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * A 2400dp tall screen lets more of the feed be laid out at once for the views these tests look
 * up.
 */
@Config(qualifiers = "h2400dp")
public class ImagePreviewActivityTest extends AppTest {
    /** Opens the preview that the tapped image starts and waits for Glide to show the served file. */
    private void previewLoads(MainActivity main, View image) {
        image.performClick();
        ImagePreviewActivity preview = open(main, ImagePreviewActivity.class);
        assertTrue(preview.getIntent().getStringExtra("url").startsWith(server.base() + "/files/"));
        waitFor(() -> ((ImageView) first(root(preview), ImageView.class)).getDrawable() != null);
    }

    @Test
    public void postImageOpensThePreviewWhichLoadsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> findText(root(main), "社区活动海报") != null);
        ViewGroup card = (ViewGroup) findText(root(main), "社区活动海报").getParent();
        // The card's third child holds its images, and the first of them is tapped.
        previewLoads(main, ((ViewGroup) card.getChildAt(2)).getChildAt(0));
    }

    @Test
    public void feedBannerShowsTheServersImagesAndPreviewsOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager2 banners = (ViewPager2) first(root(main), ViewPager2.class);
        waitFor(() -> banners.getVisibility() == View.VISIBLE && first(banners, ImageView.class) != null);
        // The server supplies two banner images.
        assertTrue(banners.getAdapter().getItemCount() == 2);
        previewLoads(main, first(banners, ImageView.class));
    }

    @Test
    public void noUrlClosesThePreview() {
        // Started without a url extra, the preview finishes during setup.
        assertTrue(Robolectric.buildActivity(ImagePreviewActivity.class).setup().get().isFinishing());
    }
}
