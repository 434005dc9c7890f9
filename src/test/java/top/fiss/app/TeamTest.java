/*
 * Checks the team and invite screens against a small invite tree built on the server. team() logs
 * the leader in and builds the tree: direct members amy and bob, any extra valid members, and cat
 * invited by amy. Each test then starts a screen, waits for its loaded text, and compares what it
 * shows, copies to the clipboard or starts next.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;
import standin.ApiServer.User;

public class TeamTest extends AppTest {
    /**
     * Set by team() and read by the tests for the leader's invite code.
     */
    private User leader;

    /**
     * A logged-in leader with direct members amy (valid), bob and valid - 1 more valid ones, and
     * amy's member cat; returns amy.
     */
    private User team(int valid) {
        // The fourth argument of addUser is the inviter's id, which places each user in the tree.
        leader = loginAs("leader");
        User amy = server.addUser("amy", "amy@example.com", "x", leader.id);
        server.addUser("bob", "bob@example.com", "x", leader.id);
        server.addUser("cat", "cat@example.com", "x", amy.id);
        // 10 meets the ≥ 10 USDT line for a valid user exactly, while the extra members get 20.
        // team(3) therefore has amy, v1 and v2 valid, shown on the leader page as 3/10.
        amy.financeUsdt = 10;
        // The loop starts at 1 because amy is the first valid member: team(1) adds no extras, and
        // team(2) adds only v1.
        for (int i = 1; i < valid; i++) server.addUser("v" + i, "v" + i + "@example.com", "x", leader.id).financeUsdt = 20;
        return amy;
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent()).setup().get();
    }

    private static String clip(Activity a) {
        // Reads the first clip item; this throws if nothing has been copied.
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Joins all row texts, each ended by a newline, so assertions can match across rows.
     */
    private static String rows(Activity a) {
        StringBuilder all = new StringBuilder();
        LinearLayout list = a.findViewById(R.id.community_list_items);
        for (int i = 0; i < list.getChildCount(); i++) all.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        return all.toString();
    }

    @Test
    public void teamPageShowsCodeCountsAndCopiesTheCode() {
        team(1);
        TeamActivity page = start(TeamActivity.class);
        View root = page.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.team_code).equals("我的邀请码\n" + leader.inviteCode));
        assertEquals(server.base() + "/login.php?ref=" + leader.inviteCode, text(root, R.id.team_link));
        // team(1) gives two direct members, amy and bob, and one indirect member, cat.
        assertTrue(text(root, R.id.team_stats).endsWith("直接邀请  2 人\n间接邀请  1 人"));
        assertEquals("分成规则\n直推成员观看：10%\n间推成员观看：5%", text(root, R.id.team_rates));
        root.findViewById(R.id.team_copy_code).performClick();
        assertEquals(leader.inviteCode, clip(page));
        root.findViewById(R.id.team_members).performClick();
        // getNextStartedActivity consumes each intent, so the second check sees only the income
        // screen.
        assertEquals(TeamMembersActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.team_income).performClick();
        assertEquals(TeamIncomeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void teamPageFallsBackToTheOlderInviteInfo() {
        team(1);
        // Makes the team endpoint fail so the page falls back. The single spaces in the expected
        // text tell the fallback layout apart from the double-spaced one above.
        server.on("community_invite_team", r -> {
            throw new ApiServer.Fail("团队信息暂不可用");
        });
        TeamActivity page = start(TeamActivity.class);
        View root = page.getWindow().getDecorView();
        // The team total of 3 counts amy, bob and cat.
        waitFor(() -> text(root, R.id.team_stats).equals("直接邀请 2 人\n团队总人数 3 人\n团队总收益 0.0"));
        assertEquals("我的邀请码\n" + leader.inviteCode, text(root, R.id.team_code));
        assertEquals("团队信息暂不可用", text(root, R.id.team_state));
    }

    @Test
    public void membersListsBothLevels() {
        team(1);
        TeamMembersActivity page = start(TeamMembersActivity.class);
        waitFor(() -> text(page.getWindow().getDecorView(), R.id.community_list_state).equals("共 3 人"));
        String all = rows(page);
        // bob, added after amy, is listed first.
        assertTrue(all.startsWith("bob\n第 1 级成员"));
        assertTrue(all.contains("cat\n第 2 级成员"));
    }

    @Test
    public void incomeShowsLevelStatsAndTaskShares() {
        User amy = team(1);
        // cat earns 20 from a task. amy, the direct inviter, gets 10% = 2, and the leader, one
        // level further up, gets 5% = 1.
        server.team.earn(server.userByName("cat"), 20, "FISS", "task");
        assertEquals(1, leader.balance("points"), 1e-9);
        assertEquals(2, amy.balance("points"), 1e-9);
        TeamIncomeActivity page = start(TeamIncomeActivity.class);
        waitFor(() -> page.findViewById(R.id.community_list_state).getVisibility() == View.GONE);
        String all = rows(page);
        assertTrue(all.contains("第 1 级统计\n成员 2 人 · 累计 0.0 SPX001"));
        // Seen from the leader, cat is a level-2 member, and the 1.0 earned through cat shows
        // there; level 1 has earned nothing.
        assertTrue(all.contains("第 2 级统计\n成员 1 人 · 累计 1.0 SPX001"));
        assertTrue(all.contains("任务裂变收益\n来源：cat\n+1.0 FISS"));
    }

    @Test
    public void leaderAppliesForTheLevelReached() {
        team(3);
        TeamLeaderActivity page = start(TeamLeaderActivity.class);
        View root = page.getWindow().getDecorView();
        waitFor(() -> findText(root, "申请 银牌团队长") != null);
        // The three valid users are amy, v1 and v2 from team(3).
        assertNotNull(findText(root, "📋 要求：10 个有效用户（下级购买理财 ≥ 10 USDT）· 当前 3/10"));
        // Applying asks for confirmation first, and the dialog's positive button sends the
        // application.
        findText(root, "申请 银牌团队长").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> findText(root, "⏳ 申请已提交，正在等待后台审核。审核通过满 30 天后进入奖励周期。") != null);
        // Once the application is pending, the apply button is no longer shown.
        assertEquals(null, findText(root, "申请 银牌团队长"));
    }

    @Test
    public void invitePageShowsMembersAndCopiesCodeAndLink() {
        team(1);
        CommunityInviteActivity page = start(CommunityInviteActivity.class);
        View root = page.getWindow().getDecorView();
        waitFor(() -> findText(root, leader.inviteCode) != null);
        // Two direct members are listed, and cat, amy's member, appears on the page as well.
        assertNotNull(findText(root, "直推成员（2）"));
        assertNotNull(findText(root, "amy"));
        assertNotNull(findText(root, "cat"));
        findText(root, "复制").performClick();
        assertEquals(leader.inviteCode, clip(page));
        // The link is the server's base address plus the login page, with the leader's code as
        // ref. Copying it also shows a confirmation text.
        findText(root, "复制链接").performClick();
        assertEquals(server.base() + "/login.php?ref=" + leader.inviteCode, clip(page));
        assertNotNull(findText(root, "邀请链接已复制"));
    }

    @Test
    public void inviteRankListsTodaysValidInvites() {
        // team(2) gives the leader two valid invites, amy and v1. zed gets one through z1, who
        // holds exactly 10.
        team(2);
        User other = server.addUser("zed", "zed@example.com", "x", 0);
        server.addUser("z1", "z1@example.com", "x", other.id).financeUsdt = 10;
        // Opens the main screen directly on the tab at index 3, where the test expects the invite
        // ranking.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("initial_tab", 3)).setup().get();
        View root = main.getWindow().getDecorView();
        waitFor(() -> findText(root, "有效邀请 1 人") != null);
        assertTrue(findText(root, "leader") != null && findText(root, "zed") != null);
        // The expected text is built from the host clock's date in ISO form, so the app must show
        // today's date in the same form. The leader, with two valid invites, ranks first.
        assertNotNull(findText(root, java.time.LocalDate.now() + "  ·  我的排名：第 1 名"));
        assertNotNull(findText(root, "奖励：第 1 名 100  第 2 名 50  第 3 名 30"));
    }
}
