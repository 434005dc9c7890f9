/*
 * Tests what MainActivity starts on, its feed, the announcement dialog, tab navigation, publishing
 * a post and the feed ad reward. Tests that need to come back to the main screen keep its
 * ActivityController. They pause and stop it while another screen is open, then restart and resume
 * it to check what changed on return.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static top.fiss.app.PostDetailActivityTest.exact;
import static top.fiss.app.PostDetailActivityTest.shown;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.Community;


public class MainActivityTest extends AppTest {
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startsOnTheFeedWithTheServersPosts() {
        // With an empty intent the feed is the starting tab and shows the server's posts.
        MainActivity main = start(new Intent());
        View root = main.getWindow().getDecorView();
        waitFor(() -> findText(root, "欢迎来到 FISS 社区") != null);
        assertNotNull(findText(root, "FISS 官方"));
    }

    @Test
    public void anAnnouncementOpenOnARotationShowsAgainAfterIt() {
        loginAs("una");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shown("请文明发言") != null);
        Dialog first = shown("请文明发言");
        // Recreating the activity, as a rotation does, closes the first dialog and shows a new one
        // instead of keeping the old one.
        controller.recreate();
        waitFor(() -> shown("请文明发言") != null && shown("请文明发言") != first);
        assertFalse(first.isShowing());
    }

    @Test
    public void ecosystemTabOpensACardsScreen() {
        // initial_tab 3 opens the ecosystem tab directly, and the daily check-in label's parent is
        // the card that takes the click.
        MainActivity main = start(new Intent().putExtra("initial_tab", 3));
        View root = main.getWindow().getDecorView();
        ((View) findText(root, main.getString(R.string.daily_checkin)).getParent()).performClick();
        assertEquals(SigninActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void publishedPostTopsTheFeedOnReturnAndAnEmptyOneIsRefused() {
        loginAs("carol");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View feed = main.getWindow().getDecorView();
        waitFor(() -> findText(feed, "欢迎来到 FISS 社区") != null);
        exact(feed, main.getString(R.string.nav_publish)).performClick();
        controller.pause().stop();
        PublishActivity publish = PostDetailActivityTest.open(main, PublishActivity.class);
        View root = publish.getWindow().getDecorView();
        // The post count is taken before the empty submit so the test can show the refusal added
        // nothing.
        int posts = server.community.posts.size();
        root.findViewById(R.id.publish_button).performClick();
        assertEquals(publish.getString(R.string.error_empty_post), text(root, R.id.publish_status));
        assertEquals(posts, server.community.posts.size());

        type(root, R.id.publish_content, "今天去爬山了");
        root.findViewById(R.id.publish_button).performClick();
        waitFor(publish::isFinishing);
        // Resuming the main screen is what brings the new post to the top of the feed.
        controller.restart().resume();
        waitFor(() -> findText(feed, "今天去爬山了") != null);
        assertEquals("今天去爬山了", server.community.posts.get(0).content);
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void feedAdCardPaysItsRewardAndIsMarkedDone() {
        loginAs("dave");
        MainActivity main = start(new Intent());
        View root = main.getWindow().getDecorView();
        waitFor(() -> findText(root, "看广告领") != null);
        findText(root, "看广告领").performClick();
        waitFor(() -> findText(root, main.getString(R.string.feed_ad_done)) != null);
        // Watching the ad credits Community.AD_POINTS to dave's points.
        assertEquals(Community.AD_POINTS, server.userByName("dave").balance("points"), 0.001);
        // The card switches to its done label, so the watch prompt is gone.
        assertNull(findText(root, "看广告领"));
    }
}
