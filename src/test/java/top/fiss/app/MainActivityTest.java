package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import standin.Community;


public class MainActivityTest extends AppTest {
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startsOnTheFeedWithTheServersPosts() {
        MainActivity main = start(new Intent());
        View root = main.getWindow().getDecorView();
        waitFor(() -> findText(root, "欢迎来到 FISS 社区") != null);
        assertNotNull(findText(root, "FISS 官方"));
    }

    @Test
    public void ecosystemTabOpensACardsScreen() {
        MainActivity main = start(new Intent().putExtra("initial_tab", 3));
        View root = main.getWindow().getDecorView();
        ((View) findText(root, main.getString(R.string.daily_checkin)).getParent()).performClick();
        assertEquals(SigninActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void publishedPostTopsTheFeedAndAnEmptyOneIsRefused() {
        loginAs("carol");
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
        View root = publish.getWindow().getDecorView();
        root.findViewById(R.id.publish_button).performClick();
        assertEquals(publish.getString(R.string.error_empty_post), text(root, R.id.publish_status));
        assertEquals(5, server.community.posts.size());

        type(root, R.id.publish_content, "第一条动态");
        root.findViewById(R.id.publish_button).performClick();
        waitFor(publish::isFinishing);
        MainActivity main = start(new Intent());
        View feed = main.getWindow().getDecorView();
        waitFor(() -> findText(feed, "第一条动态") != null);
        assertEquals("第一条动态", server.community.posts.get(0).content);
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void feedAdCardPaysItsRewardAndIsMarkedDone() {
        loginAs("dave");
        MainActivity main = start(new Intent());
        View root = main.getWindow().getDecorView();
        waitFor(() -> findText(root, "看广告领") != null);
        TextView button = findText(root, "看广告领");
        button.performClick();
        waitFor(() -> findText(root, main.getString(R.string.feed_ad_done)) != null);
        assertEquals(Community.AD_POINTS, server.userByName("dave").balance("points"), 0.001);
        assertNull(findText(root, "看广告领"));
    }
}
