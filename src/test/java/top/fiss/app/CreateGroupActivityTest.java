package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import standin.ApiServer;
import standin.Im;

public class CreateGroupActivityTest extends ImTest {
    @Test
    public void groupOfCheckedFriendsIsCreatedAndOpensInItsSettings() {
        ApiServer.User alice = loginAs("alice");
        ApiServer.User bob = user("bob");
        im.befriend(alice, bob);
        im.befriend(alice, user("carol"));
        CreateGroupActivity page = Robolectric.buildActivity(CreateGroupActivity.class, new Intent()).setup().get();
        View root = page.getWindow().getDecorView();
        waitFor(() -> findText(root, "carol") != null);
        ((CheckBox) findText(root, "bob")).setChecked(true);
        type(root, R.id.group_create_name, "周末爬山");
        root.findViewById(R.id.group_create_submit).performClick();
        waitFor(page::isFinishing);
        Im.Group group = im.groups.values().stream().filter(g -> g.name.equals("周末爬山")).findFirst().get();
        assertEquals(Map.of(alice.id, "owner", bob.id, "member"), group.roles);

        GroupSettingsActivity settings = Robolectric.buildActivity(GroupSettingsActivity.class,
                new Intent().putExtra("group_id", group.id)).setup().get();
        View shown = settings.getWindow().getDecorView();
        waitFor(() -> findText(shown, "周末爬山") != null && findText(shown, "群成员（2）") != null);
        assertNotNull(findText(shown, "解散群聊"));
    }

    @Test
    public void emptyNameCreatesNothing() {
        loginAs("alice");
        CreateGroupActivity page = Robolectric.buildActivity(CreateGroupActivity.class, new Intent()).setup().get();
        View root = page.getWindow().getDecorView();
        type(root, R.id.group_create_name, "   ");
        root.findViewById(R.id.group_create_submit).performClick();
        assertEquals(page.getString(R.string.error_group_name_length), text(root, R.id.group_create_status));
        assertFalse(server.seen.contains("im_group_create"));
    }
}
