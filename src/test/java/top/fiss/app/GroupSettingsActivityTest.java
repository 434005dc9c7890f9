/*
 * Tests GroupSettingsActivity on a two-member group that alice owns with bob. It covers saving the
 * name, announcement and profile setting, muting everyone, role actions from a member's manage
 * menu, blocking and inviting, and leaving or dissolving. open creates the group and stores alice,
 * bob, the group and the page in fields, and loginAs switches which member is acting. Results are
 * checked on the group object held by the chat state.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;
import standin.Im;

public class GroupSettingsActivityTest extends ImTest {
    private ApiServer.User alice, bob;
    private Im.Group group;
    private GroupSettingsActivity page;

    /** alice's group with bob, its settings opened as a group chat's "···" opens them. */
    private View open(boolean asBob) {
        alice = loginAs("alice");
        bob = user("bob");
        group = im.group(alice, "读书会", bob);
        // Logging in as bob after the group exists opens the page from a member's side rather than
        // the owner's.
        if (asBob) loginAs(bob);
        page = Robolectric.buildActivity(GroupSettingsActivity.class, new Intent().putExtra("group_id", group.id)).setup().get();
        View root = page.getWindow().getDecorView();
        // The page loads on its own time, so open returns only once the name and a member count of
        // 2 are shown.
        waitFor(() -> findText(root, "读书会") != null && findText(root, "群成员（2）") != null);
        return root;
    }

    /**
     * Presses the positive button of the newest dialog, which is the confirmation that blocking,
     * leaving and dissolving ask for.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ownerSavesNameAndAnnouncementAndMutesAll() {
        View root = open(false);
        // a switch whose save is refused (no name) leaves the setting as it was for the next save
        hinted(root, "群名称").setText("");
        click(findText(root, "隐藏成员资料"));
        waitFor(() -> dialogView() != null && findText(dialogView(), "请输入群名称") != null);
        hinted(root, "群名称").setText("周三读书会");
        hinted(root, "群公告").setText("本周读《活着》");
        findText(root, "保存群设置").performClick();
        waitFor(() -> dialogView() != null && findText(dialogView(), "群设置已保存") != null);
        // allowViewProfile is set only because the refused toggle was kept and sent along with the
        // later save.
        assertTrue(group.allowViewProfile);
        assertEquals("周三读书会", group.name);
        assertEquals("本周读《活着》", group.announcement);
        click(findText(root, "全员禁言"));
        // The row shows its state in its second child, so the test reads that child for 开 once
        // muteAll is set on the group.
        waitFor(() -> group.muteAll && "开".equals(((TextView) ((ViewGroup) findText(root, "全员禁言").getParent()).getChildAt(1)).getText().toString()));
    }

    @Test
    public void ownerMakesAMemberAdminMutesThemAndKicksThem() {
        View root = open(false);
        click(PostDetailActivityTest.exact(root, "管理"));
        choose("设为管理员");
        waitFor(() -> PostDetailActivityTest.exact(root, "管理员") != null);
        click(PostDetailActivityTest.exact(root, "管理"));
        choose("禁言");
        // After both actions bob's row shows admin and muted together.
        waitFor(() -> PostDetailActivityTest.exact(root, "管理员  已禁言") != null);

        loginAs(bob);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("type", "group").putExtra("id", group.id).putExtra("name", group.name)).setup().get();
        View talk = chat.getWindow().getDecorView();
        // the history's reply clears the status line, so the send waits for it
        waitFor(() -> findText(talk, "暂无消息") != null);
        hinted(talk, "输入消息").setText("我有话说");
        findText(talk, "发送").performClick();
        // bob, now muted, is refused: the chat shows the muted notice.
        waitFor(() -> findText(talk, "当前群聊已禁言") != null);
        // The refused send stores no message.
        assertTrue(im.messages.isEmpty());

        loginAs(alice);
        click(PostDetailActivityTest.exact(root, "管理"));
        choose("移出群聊");
        waitFor(() -> findText(root, "群成员（1）") != null);
        // Kicking removes bob's role entry, and the member count drops to 1.
        assertFalse(group.roles.containsKey(bob.id));
    }

    @Test
    public void blockedMemberLeavesTheGroupAndCannotBeInvitedBack() {
        View root = open(false);
        click(findText(root, "管理"));
        choose("拉黑并移出");
        // Blocking and removing asks for confirmation before it takes effect.
        confirm();
        waitFor(() -> findText(root, "群成员（1）") != null);
        assertTrue(group.blocked.contains(bob.id));

        ApiServer.User carol = user("carol");
        im.befriend(alice, bob);
        // Both are alice's friends, so both appear on the invite list, including the blocked bob.
        im.befriend(alice, carol);
        click(findText(root, "＋ 邀请成员"));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(group.id, next.getStringExtra("group_id"));
        InviteMembersActivity invite = Robolectric.buildActivity(InviteMembersActivity.class, next).setup().get();
        View list = invite.getWindow().getDecorView();
        waitFor(() -> findText(list, "carol") != null);
        ((CheckBox) findText(list, "carol")).setChecked(true);
        ((CheckBox) findText(list, "bob")).setChecked(true);
        invite.findViewById(R.id.invite_members_submit).performClick();
        waitFor(invite::isFinishing);
        assertEquals("member", group.role(carol.id));
        // carol joins as a member, while bob gets no role even though he was selected, because the
        // group has blocked him.
        assertFalse(group.roles.containsKey(bob.id));
    }

    @Test
    public void memberLeavesAndOwnerDissolves() {
        View root = open(true);
        click(findText(root, "退出群聊"));
        confirm();
        // Leaving the group closes the settings page.
        waitFor(page::isFinishing);
        assertFalse(group.roles.containsKey(bob.id));

        loginAs(alice);
        GroupSettingsActivity owner = Robolectric.buildActivity(GroupSettingsActivity.class, new Intent().putExtra("group_id", group.id)).setup().get();
        View mine = owner.getWindow().getDecorView();
        waitFor(() -> findText(mine, "解散群聊") != null);
        click(findText(mine, "解散群聊"));
        confirm();
        waitFor(owner::isFinishing);
        // Dissolving removes the group from the chat state entirely.
        assertFalse(im.groups.containsKey(group.id));
    }
}
