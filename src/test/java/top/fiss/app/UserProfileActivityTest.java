/*
 * Checks the user page reached from a post's author, the per-user post list, and how the profile
 * and own-list screens react to a missing login or an unknown user. It reuses the view helpers of
 * PostDetailActivityTest.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.fiss.app.PostDetailActivityTest.click;
import static top.fiss.app.PostDetailActivityTest.open;
import static top.fiss.app.PostDetailActivityTest.root;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ApiServer;

public class UserProfileActivityTest extends AppTest {
    @Test
    public void postAuthorOpensTheirPageWithTheirPosts() {
        ApiServer.User official = server.userByName("fiss_official");
        // The bio is set on the server before any screen loads, so the profile page must show it.
        official.profile.addProperty("bio", "官方账号");
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra("post_id", String.valueOf(server.community.posts.get(0).id))).setup().get();
        waitFor(() -> findText(root(detail), "FISS 官方") != null);
        // Tapping the view found by the text F opens the author's page.
        click(findText(root(detail), "F"));
        UserProfileActivity profile = open(detail, UserProfileActivity.class);
        waitFor(() -> findText(root(profile), "官方账号") != null);
        // The expected count is the size of the whole seeded post list.
        assertNotNull(findText(root(profile), "动态 " + server.community.posts.size()));
        click(findText(root(profile), server.community.posts.get(3).content));
        // Tapping a post on the profile starts its detail screen with that post's id.
        assertEquals(String.valueOf(server.community.posts.get(3).id), shadowOf(profile).getNextStartedActivity().getStringExtra("post_id"));

        // Mode user with a user_id lists that user's posts and takes the display name as the
        // title.
        CommunityListActivity list = Robolectric.buildActivity(CommunityListActivity.class,
                new Intent().putExtra("mode", "user").putExtra("user_id", String.valueOf(official.id))).setup().get();
        waitFor(() -> text(root(list), R.id.community_list_title).equals("FISS 官方"));
        assertNotNull(findText(root(list), server.community.posts.get(4).content));
    }

    @Test
    public void ownListsNeedALoginAndAMissingUserShowsTheError() {
        CommunityListActivity mine = Robolectric.buildActivity(CommunityListActivity.class, new Intent().putExtra("mode", "mine")).setup().get();
        // Without a login, the mine list closes at once and sends the user to the login screen.
        assertTrue(mine.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        // A profile started with no user_id closes itself.
        assertTrue(Robolectric.buildActivity(UserProfileActivity.class).setup().get().isFinishing());
        // For an id the server has no user for, the page stays open and shows the server's error.
        UserProfileActivity nobody = Robolectric.buildActivity(UserProfileActivity.class, new Intent().putExtra("user_id", "99999")).setup().get();
        waitFor(() -> findText(root(nobody), "用户不存在") != null);
    }
}
