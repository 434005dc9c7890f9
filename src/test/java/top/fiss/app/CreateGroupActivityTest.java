/*
 * Checks group creation from the messages screen: MainActivity's messages entry opens
 * ImListActivity, whose create button opens CreateGroupActivity; the new group then shows in the
 * list when it comes back to the front and its chat sends to the group's id. A second test refuses
 * a blank name before any request.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import standin.ApiServer;
import standin.Im;

public class CreateGroupActivityTest extends ImTest {
    @Test
    public void groupCreatedFromTheMessagesScreenIsListedThereAndOpensItsChat() {
        ApiServer.User alice = loginAs("alice");
        ApiServer.User bob = user("bob");
        im.befriend(alice, bob);
        im.befriend(alice, user("carol"));
        // Starts on tab 3, where the messages entry is found.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("initial_tab", 3)).setup().get();
        click(PostDetailActivityTest.exact(main.getWindow().getDecorView(), main.getString(R.string.messages)));
        ActivityController<ImListActivity> list = Robolectric.buildActivity(ImListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        View groups = list.get().getWindow().getDecorView();
        waitFor(() -> findText(groups, "FISS 官方交流群") != null);
        groups.findViewById(R.id.im_create_group).performClick();
        // Pauses and stops the list as covering it with another screen would, so the later restart
        // and resume make it reload.
        list.pause().stop();
        CreateGroupActivity page = PostDetailActivityTest.open(list.get(), CreateGroupActivity.class);
        View root = page.getWindow().getDecorView();
        waitFor(() -> findText(root, "carol") != null);
        ((CheckBox) findText(root, "bob")).setChecked(true);
        type(root, R.id.group_create_name, "周末爬山");
        root.findViewById(R.id.group_create_submit).performClick();
        // The page finishes once the server has created the group.
        waitFor(page::isFinishing);
        Im.Group group = im.groups.values().stream().filter(g -> g.name.equals("周末爬山")).findFirst().get();
        // The creator becomes owner, the picked friend a member, and the unpicked one is absent.
        assertEquals(Map.of(alice.id, "owner", bob.id, "member"), group.roles);

        list.restart().resume();
        waitFor(() -> findText(groups, "周末爬山") != null);
        click(findText(groups, "周末爬山"));
        ChatActivity chat = PostDetailActivityTest.open(list.get(), ChatActivity.class);
        hinted(chat.getWindow().getDecorView(), "输入消息").setText("周六见");
        findText(chat.getWindow().getDecorView(), "发送").performClick();
        waitFor(() -> !im.messages.isEmpty());
        // The chat opened from the list sends to the new group's id.
        assertEquals(group.id, im.messages.get(0).toId);
    }

    @Test
    public void emptyNameCreatesNothing() {
        loginAs("alice");
        CreateGroupActivity page = Robolectric.buildActivity(CreateGroupActivity.class, new Intent()).setup().get();
        View root = page.getWindow().getDecorView();
        // A name of only spaces is refused on the device with the length error, and no create
        // request is sent.
        type(root, R.id.group_create_name, "   ");
        root.findViewById(R.id.group_create_submit).performClick();
        assertEquals(page.getString(R.string.error_group_name_length), text(root, R.id.group_create_status));
        assertFalse(server.seen.contains("im_group_create"));
    }
}
