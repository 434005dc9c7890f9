/*
 * Tests FriendsActivity. alice searches for bob by a prefix and sends a friend request. bob then
 * logs in on a fresh screen, accepts it from the requests tab, and uses the resulting row to start
 * a one-to-one ChatActivity with alice. A blank keyword shows the keyword error and never reaches
 * the search endpoint.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ApiServer;

public class FriendsActivityTest extends ImTest {
    private View open() {
        return Robolectric.buildActivity(FriendsActivity.class, new Intent()).setup().get().getWindow().getDecorView();
    }

    @Test
    public void foundUserAcceptsTheRequestThenBothAreFriendsAndARowOpensTheChat() {
        ApiServer.User alice = loginAs("alice");
        ApiServer.User bob = user("bob");
        View root = open();
        type(root, R.id.friend_keyword, "bo");
        root.findViewById(R.id.friend_search).performClick();
        waitFor(() -> findText(root, "加好友") != null);
        findText(root, "加好友").performClick();
        waitFor(() -> im.requests.size() == 1);
        // The request is stored on the chat state with bob's id as its target before anyone
        // accepts it.
        assertEquals(bob.id, im.requests.get(0).to);

        // The session switches to bob and a new activity is built, so the requests tab loads bob's
        // incoming requests and not alice's.
        loginAs(bob);
        FriendsActivity page = Robolectric.buildActivity(FriendsActivity.class, new Intent()).setup().get();
        View mine = page.getWindow().getDecorView();
        mine.findViewById(R.id.friend_tab_requests).performClick();
        waitFor(() -> findText(mine, "alice\n请求添加你为好友") != null);
        findText(mine, "同意").performClick();
        waitFor(() -> findText(mine, "私信") != null);
        // Acceptance makes the friendship two-way: each user's friend list holds the other.
        assertTrue(im.friendsOf(alice.id).contains(bob.id) && im.friendsOf(bob.id).contains(alice.id));
        findText(mine, "私信").performClick();
        // The chat row passes alice's id as a string extra and the type user.
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(alice.id), chat.getStringExtra("id"));
        assertEquals("user", chat.getStringExtra("type"));
    }

    @Test
    public void emptyKeywordSearchesNothing() {
        loginAs("carol");
        View root = open();
        // Whitespace alone counts as no keyword: the state line shows the error, and the server
        // never records an im_user_search call.
        type(root, R.id.friend_keyword, "  ");
        root.findViewById(R.id.friend_search).performClick();
        assertEquals(root.getContext().getString(R.string.error_search_keyword), text(root, R.id.friend_state));
        assertFalse(server.seen.contains("im_user_search"));
    }
}
