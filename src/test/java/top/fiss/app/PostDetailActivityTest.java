/*
 * Tests PostDetailActivity and the routes into it: a feed card, the favorites and mine lists, and
 * a bare post_id intent. Comments, likes, favorites, the share and report menus, deletion and a
 * paid boost are each driven through the visible UI. Each result is then checked on screen and in
 * the server's community or wallet data. The static helpers below are package-visible and reused
 * by RadarDetailActivityTest.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.ApiServer;
import standin.Community;

public class PostDetailActivityTest extends AppTest {
    @Test
    public void feedCardOpensThePostWhereACommentIsWrittenAndDeleted() {
        loginAs("bob");
        Community.Post post = server.community.posts.get(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // For a logged-in user MainActivity shows an announcement; it is closed first and kept, so
        // that a later check can show that no other dialog replaced it.
        Dialog announcement = closeAnnouncement();
        waitFor(() -> findText(root(main), post.content) != null);
        // Feed text may not take the click itself, so click climbs to the card that does.
        click(findText(root(main), post.content));
        PostDetailActivity detail = open(main, PostDetailActivity.class);
        waitFor(() -> findText(root(detail), "暂无评论") != null);
        assertNotNull(findText(root(detail), post.content));
        TextView send = findText(root(detail), "发送");
        // The comment input is the first child of the send button's parent row.
        EditText input = (EditText) ((ViewGroup) send.getParent()).getChildAt(0);
        // A blank comment is sent first; the later comment count of 1 shows it was not posted.
        input.setText("   ");
        send.performClick();
        input.setText("说得好");
        send.performClick();
        waitFor(() -> findText(root(detail), "评论 1") != null);
        assertNotNull(findText(root(detail), "说得好"));
        assertEquals(1, post.comments.size());
        // Posting a comment must open no new dialog: the latest dialog is still the closed
        // announcement.
        assertSame(announcement, ShadowDialog.getLatestDialog());

        findText(root(detail), "删除").performClick();
        // Deleting asks for confirmation, and the positive button confirms it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> findText(root(detail), "暂无评论") != null);
        assertTrue(post.comments.isEmpty());
    }

    @Test
    public void likeAndFavoriteFollowTheReplyAndTheFavoriteIsListed() {
        ApiServer.User carol = loginAs("carol");
        Community.Post post = server.community.posts.get(0);
        PostDetailActivity detail = open(post.id);
        // The like button shows a heart with the count; this post starts with zero likes.
        waitFor(() -> findText(root(detail), "♡ 0") != null);
        findText(root(detail), "♡ 0").performClick();
        waitFor(() -> findText(root(detail), "♡ 1") != null);
        findText(root(detail), "收藏").performClick();
        waitFor(() -> findText(root(detail), "已收藏") != null);
        // Both toggles reached the server, since the user's id is in likedBy and in favoredBy.
        assertTrue(post.likedBy.contains(carol.id) && post.favoredBy.contains(carol.id));

        CommunityListActivity list = Robolectric.buildActivity(CommunityListActivity.class, new Intent().putExtra("mode", "favorites")).setup().get();
        waitFor(() -> findText(root(list), post.content) != null);
        assertEquals("我的收藏", text(root(list), R.id.community_list_title));
    }

    @Test
    public void sharedLinkAndTextAreCopiedAndAReportNeedsAReason() {
        loginAs("dave");
        Community.Post post = server.community.posts.get(2);
        PostDetailActivity detail = open(post.id);
        waitFor(() -> findText(root(detail), post.content) != null);
        ClipboardManager clipboard = detail.getSystemService(ClipboardManager.class);
        findText(root(detail), "分享").performClick();
        // Entry 0 of the share dialog copies the post text.
        item(0);
        assertEquals(post.content, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        findText(root(detail), "···").performClick();
        // Entry 1 of the ··· menu copies a link built from the server base and the post id, e.g.
        // base + /post.php?id=3 for post 3.
        item(1);
        assertEquals(server.base() + "/post.php?id=" + post.id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());

        // A blank reason comes first, then a real one; only the second may create a report, so
        // exactly one is stored.
        for (String reason : new String[] {" ", "广告刷屏"}) {
            findText(root(detail), "···").performClick();
            // On another user's post, entry 2 of the ··· menu is the report dialog; on one's own
            // post, as in ownPostIsListedOpenedAndDeleted, it leads to deletion.
            item(2);
            AlertDialog report = dialog();
            ((EditText) first(report.getWindow().getDecorView(), EditText.class)).setText(reason);
            report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor(() -> shown("举报已提交") != null);
        assertEquals(1, server.community.reports.size());
        assertEquals("广告刷屏", server.community.reports.get(0).get("reason").getAsString());
    }

    @Test
    public void ownPostIsListedOpenedAndDeleted() {
        loginAs("erin");
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
        type(root(publish), R.id.publish_content, "我的第一条");
        root(publish).findViewById(R.id.publish_button).performClick();
        waitFor(publish::isFinishing);
        CommunityListActivity mine = Robolectric.buildActivity(CommunityListActivity.class, new Intent().putExtra("mode", "mine")).setup().get();
        waitFor(() -> findText(root(mine), "我的第一条") != null);
        click(findText(root(mine), "我的第一条"));
        PostDetailActivity detail = open(mine, PostDetailActivity.class);
        waitFor(() -> findText(root(detail), "我的第一条") != null);
        findText(root(detail), "···").performClick();
        // This post belongs to the user, so entry 2 asks to delete, and the page closes after
        // confirming.
        item(2);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        assertFalse(server.community.posts.stream().anyMatch(p -> p.content.equals("我的第一条")));
    }

    @Test
    public void hotBoostIsPaidFromUsdtAndRefusedWhenShort() {
        ApiServer.User frank = loginAs("frank");
        // With 1.5 credited, the first 6-hour boost is paid and the second is refused for a short
        // balance; the final balance of 0.5 means one boost cost 1.0.
        frank.credit("usdt", 1.5);
        Community.Post post = server.community.posts.get(0);
        PostDetailActivity detail = open(post.id);
        for (String reply : new String[] {"已从 USDT 余额扣款并生效", "USDT 余额不足"}) {
            waitFor(() -> findText(root(detail), "上热门") != null);
            findText(root(detail), "上热门").performClick();
            // The duration is picked in its own dialog, found by its 6 小时 entry.
            waitFor(() -> shown("6 小时") != null);
            click(findText(shown("6 小时").getWindow().getDecorView(), "6 小时"));
            waitFor(() -> shown(reply) != null);
            // Each reply dialog is dismissed so that shown(), which skips dialogs no longer
            // showing, finds the next reply and not a stale match.
            shown(reply).dismiss();
        }
        waitFor(() -> findText(root(detail), "热门中") != null);
        assertEquals(0.5, frank.balance("usdt"), 1e-9);
    }

    @Test
    public void noPostIdClosesAndALoggedOutLikeAsksForLogin() {
        // Without a post_id extra the page finishes at once.
        assertTrue(Robolectric.buildActivity(PostDetailActivity.class).setup().get().isFinishing());
        PostDetailActivity detail = open(server.community.posts.get(0).id);
        waitFor(() -> findText(root(detail), "♡ 0") != null);
        // No user is logged in in this test, so liking starts LoginActivity.
        findText(root(detail), "♡ 0").performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    private static PostDetailActivity open(int postId) {
        // post_id is passed as a String extra, not an int.
        return Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("post_id", String.valueOf(postId))).setup().get();
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Builds the activity that the given one started last, checking its class. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // The started intent is consumed, so each start can be opened once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The latest dialog on screen that shows the text, or null. */
    static Dialog shown(String text) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Searches newest first and skips dismissed dialogs, so a text shown by several dialogs
        // yields the most recent open one.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).isShowing() && findText(all.get(i).getWindow().getDecorView(), text) != null) return all.get(i);
        }
        return null;
    }

    /**
     * Waits for the announcement that MainActivity pops up for a logged-in user and closes it with
     * its button, as the user does before going on.
     */
    static Dialog closeAnnouncement() {
        waitFor(() -> shown("请文明发言") != null);
        Dialog announcement = shown("请文明发言");
        // The dialog is returned so that callers can compare it with later dialogs.
        findText(announcement.getWindow().getDecorView(), "我知道了").performClick();
        return announcement;
    }

    /** The first TextView under root whose whole text is the given one, or null. */
    static TextView exact(View root, String text) {
        // Depth-first with children in order; an EditText also matches, being a TextView.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = exact(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks an entry of the latest list dialog. */
    static void item(int index) {
        // No view is passed, and the index doubles as the item id.
        dialog().getListView().performItemClick(null, index, index);
    }

    /** Clicks the view, or the card around it that takes the click. */
    static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Starting at v, the first view up the parent chain with a click listener gets the click,
        // e.g. a feed card around its text.
        v.performClick();
    }

    static View first(View root, Class<?> type) {
        // Preorder, so root itself wins if it matches; used to find the reason field in the report
        // dialog.
        if (type.isInstance(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
