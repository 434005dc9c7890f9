/*
 * Drives ChatActivity for one-to-one chats, user groups and the official group, with ImTest's
 * message store im behind the server. Tests seed messages straight into im, open the chat, wait
 * for history loads, polling or sends to appear, then check both the screen and what the server
 * recorded. Texts are matched through shown, which skips the input box, so a typed draft never
 * passes for a sent message. Opening a chat again replaces chat and root, so later lookups read
 * the newest screen.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import standin.ApiServer;
import standin.Im;

public class ChatActivityTest extends ImTest {
    /**
     * Set by open and openGroup; each reopen replaces both, so assertions after a reopen see only
     * the new screen.
     */
    private ChatActivity chat;
    private View root;

    /** Opens the chat as FriendsActivity does for a friend, or with no extras (the official group). */
    private View open(ApiServer.User with) {
        Intent intent = new Intent();
        // With no extras the chat falls to the official group, which im addresses as group "0".
        if (with != null) intent.putExtra("type", "user").putExtra("id", String.valueOf(with.id)).putExtra("name", with.username);
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        return root = chat.getWindow().getDecorView();
    }

    private View openGroup(Im.Group group) {
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("type", "group").putExtra("id", group.id).putExtra("name", group.name)).setup().get();
        return root = chat.getWindow().getDecorView();
    }

    /** A shown text (not the input's) that reads exactly so. */
    private TextView shown(String text) {
        // Exact equality keeps "消息 1" from matching "消息 10"; skipping EditText keeps the draft in
        // the input from counting.
        return SpxStakingActivityTest.texts(root).stream().filter(t -> !(t instanceof EditText) && t.getText().toString().equals(text)).findFirst().orElse(null);
    }

    private void send(String text) {
        // The input is found by its hint, as it has no id used here.
        hinted(root, "输入消息").setText(text);
        findText(root, "发送").performClick();
    }

    @Test
    public void historyShowsTheNewestPageAndScrollingUpPrependsOlderOnesInOrder() throws Exception {
        ApiServer.User alice = loginAs("alice");
        ApiServer.User bob = user("bob");
        // Even i goes alice to bob, odd i bob to alice, so all 35 messages land in the one
        // conversation, in order 1 to 35.
        for (int i = 1; i <= 35; i++) im.send(i % 2 == 0 ? alice : bob, "user", String.valueOf(i % 2 == 0 ? bob.id : alice.id), "text", "消息 " + i, 0);
        open(bob);
        waitFor(() -> findText(root, "消息 35") != null);
        // The first page holds only the newest messages, so message 5 is absent until older ones
        // are loaded.
        assertNull(shown("消息 5"));
        ScrollView scroll = find(root, ScrollView.class);
        // The view first scrolls to the bottom; waiting for that makes the scroll to the top a
        // real change that asks for the older page.
        waitFor(() -> scroll.getScrollY() > 0);
        scroll.scrollTo(0, 0);
        waitFor(() -> shown("消息 1") != null);
        List<String> shown = SpxStakingActivityTest.texts(root).stream().map(t -> t.getText().toString())
                .filter(t -> t.startsWith("消息 ")).collect(Collectors.toList());
        // All 35 appear once each and in order 1 to 35, so prepending neither duplicates nor
        // reorders.
        assertEquals(35, shown.size());
        for (int i = 0; i < 35; i++) assertEquals("消息 " + (i + 1), shown.get(i));
    }

    @Test
    public void sentTextAndAPolledReplyShowAndAreMarkedRead() throws Exception {
        ApiServer.User alice = loginAs("alice");
        ApiServer.User bob = user("bob");
        open(bob);
        waitFor(() -> findText(root, "暂无消息") != null);
        send("你好");
        waitFor(() -> shown("你好") != null);
        assertEquals("你好", im.messages.get(0).content);
        assertEquals(String.valueOf(bob.id), im.messages.get(0).toId);
        Im.Message reply = im.send(bob, "user", String.valueOf(alice.id), "text", "在吗", 0);
        // The read marker must reach the polled reply's id, proving the screen marks what it
        // receives as read.
        waitFor(() -> findText(root, "在吗") != null && im.readUpTo(alice, "user", String.valueOf(bob.id)) == reply.id);
    }

    @Test
    public void pickedImageIsUploadedAndSent() throws Exception {
        loginAs("alice");
        ApiServer.User bob = user("bob");
        open(bob);
        File png = new File(chat.getCacheDir(), "photo.png");
        // Only the first four bytes of the PNG signature; enough for the upload, which does not
        // decode the image.
        Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        findText(root, "🖼").performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Hands back the file URI as a picker would, through the result of the intent the button
        // started.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> find(root, ImageView.class) != null);
        assertEquals("image", im.messages.get(0).contentType);
        // The message's content is the uploaded file's URL on the server.
        assertTrue(im.messages.get(0).content.startsWith(server.base() + "/files/"));
    }

    @Test
    public void editedMessageShowsItsNewText() throws Exception {
        ApiServer.User alice = loginAs("alice");
        ApiServer.User bob = user("bob");
        im.send(alice, "user", String.valueOf(bob.id), "text", "明天见", 0);
        open(bob);
        waitFor(() -> findText(root, "明天见") != null);
        // A long press opens the message's action list, and choose picks an entry from it.
        findText(root, "明天见").performLongClick();
        choose("编辑");
        // Editing loads the old text into the input; sending then changes the same message instead
        // of adding one.
        assertEquals("明天见", hinted(root, "输入消息").getText().toString());
        send("后天见");
        // An edited message shows its text, two spaces and the edited mark.
        waitFor(() -> shown("后天见  已编辑") != null);
        assertEquals("后天见", im.messages.get(0).content);
    }

    @Test
    public void ownMessageIsRecalledAMembersIsDeletedAndAReopenedChatLacksBoth() throws Exception {
        ApiServer.User alice = loginAs("alice");
        ApiServer.User bob = user("bob");
        Im.Group group = im.group(alice, "读书会", bob);
        im.send(alice, "group", group.id, "text", "发错了", 0);
        im.send(bob, "group", group.id, "text", "广告消息", 0);
        openGroup(group);
        waitFor(() -> shown("广告消息") != null);
        shown("发错了").performLongClick();
        choose("撤回");
        waitFor(() -> shown("发错了") == null);
        shown("广告消息").performLongClick();
        choose("删除");
        waitFor(() -> shown("广告消息") == null);

        // A new message plus a fresh open proves the recall and delete were stored on the server,
        // not only hidden on screen.
        im.send(bob, "group", group.id, "text", "大家好", 0);
        openGroup(group);
        waitFor(() -> shown("大家好") != null);
        assertNull(shown("发错了"));
        assertNull(shown("广告消息"));
    }

    @Test
    public void officialGroupShowsItsAnnouncementAndTheAtListOfItsMembers() {
        loginAs("alice");
        user("bob");
        open(null);
        // Opening the official group shows its announcement in a dialog.
        waitFor(() -> dialogView() != null && findText(dialogView(), "欢迎加入 FISS 官方交流群") != null);
        findText(root, "@").performClick();
        waitFor(() -> findText(dialogView(), "选择 @ 成员") != null && findText(dialogView(), "bob") != null);
        click(findText(dialogView(), "bob"));
        // Picking a member inserts "@name " with a trailing space, ready for the message text.
        assertEquals("@bob ", hinted(root, "输入消息").getText().toString());
    }

    @Test
    public void aMembersMessageArrivesByPollingAndTheirAvatarOffersAFriendRequest() throws Exception {
        ApiServer.User alice = loginAs("alice");
        ApiServer.User bob = user("bob");
        open(null);
        waitFor(() -> findText(root, "暂无消息") != null && dialogView() != null);
        // The announcement is dismissed so later dialogs are the ones found.
        findText(dialogView(), "知道了").performClick();
        im.send(bob, "group", "0", "text", "大家好", 0);
        waitFor(() -> findText(root, "大家好") != null);
        // The text's grandparent is the message row, whose first child is the sender's avatar.
        View row = (View) findText(root, "大家好").getParent().getParent();
        ((ViewGroup) row).getChildAt(0).performClick();
        choose("加好友");
        waitFor(() -> !im.requests.isEmpty());
        assertEquals(bob.id, im.requests.get(0).to);
        assertEquals(alice.id, im.requests.get(0).from);
        waitFor(() -> findText(root, chat.getString(R.string.status_friend_request_sent)) != null);
    }

    @Test
    public void redPacketSentByAnAdminIsGrabbedByAMember() {
        ApiServer.User alice = loginAs("alice");
        ApiServer.User bob = user("bob");
        // An admin role and an FC balance are set so the red packet button becomes visible; the
        // test waits for that before going on.
        im.official.roles.put(alice.id, "admin");
        alice.wallet.put("fc", 100d);
        open(null);
        waitFor(() -> findText(root, "🧧").getVisibility() == View.VISIBLE);
        // the group's announcement, shown with the 🧧 button; once read it is not shown again
        findText(dialogView(), "知道了").performClick();
        findText(root, "🧧").performClick();
        View sheet = dialogView();
        hinted(sheet, "FC币总额，例如 100").setText("10");
        hinted(sheet, "红包个数，例如 10").setText("2");
        hinted(sheet, "祝福语").setText("新年快乐");
        findText(sheet, "塞进红包").performClick();
        waitFor(() -> findText(root, "新年快乐") != null);
        // 100 FC less the 10 FC put into the packet leaves 90.
        assertEquals(90, alice.balance("fc"), 1e-9);

        // Switches the session to bob on the same server, which keeps the packet and balances.
        loginAs(bob);
        open(null);
        waitFor(() -> findText(root, "新年快乐") != null);
        click(findText(root, "新年快乐"));
        waitFor(() -> findText(root, "抢到 ") != null);
        double got = bob.balance("fc");
        // The toast shows the share with Java's default double text, while the detail dialog below
        // shows it to two decimals with Locale.US, so the decimal point never varies.
        assertEquals("抢到 " + got + " FC币", findText(root, "抢到 ").getText().toString());
        // Only one packet exists, so its remaining amount is 10 less bob's share.
        assertEquals(10 - got, im.packets.values().iterator().next().left, 1e-9);
        waitFor(() -> dialogView() != null && findText(dialogView(), "已领取 1/2 个 · 共 10.0 FC币") != null);
        assertNotNull(findText(dialogView(), String.format(Locale.US, "%.2f FC币", got)));
        ShadowDialog.getLatestDialog().dismiss();
        View card = (View) findText(root, "新年快乐").getParent().getParent();
        // A long press lists who has grabbed; a second tap is refused and bob's balance stays the
        // same.
        card.performLongClick();
        waitFor(() -> dialogView() != null && findText(dialogView(), "bob") != null);
        card.performClick();
        waitFor(() -> findText(root, "你已经领过这个红包了") != null);
        assertEquals(got, bob.balance("fc"), 1e-9);
    }

    @Test
    public void searchArrowsStepThroughTheMatches() throws Exception {
        ApiServer.User alice = loginAs("alice");
        ApiServer.User bob = user("bob");
        // Three of the four texts contain the keyword: the first, third and fourth.
        for (String text : new String[] {"苹果好吃", "香蕉", "买苹果", "苹果派"}) im.send(bob, "user", String.valueOf(alice.id), "text", text, 0);
        open(bob);
        waitFor(() -> findText(root, "苹果派") != null);
        findText(root, "🔍").performClick();
        EditText keyword = hinted(root, "搜索聊天内容");
        keyword.setText("苹果");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search bar holds the keyword at 0, the match count at 1, the up arrow at 2 and the
        // down arrow at 3.
        TextView count = (TextView) ((ViewGroup) keyword.getParent()).getChildAt(1);
        assertEquals("1/3", count.getText().toString());
        View up = ((ViewGroup) keyword.getParent()).getChildAt(2), down = ((ViewGroup) keyword.getParent()).getChildAt(3);
        down.performClick();
        assertEquals("2/3", count.getText().toString());
        down.performClick();
        // Down goes 2/3 to 3/3 and then wraps to 1/3; up from 1/3 wraps to 3/3.
        down.performClick();
        assertEquals("1/3", count.getText().toString());
        up.performClick();
        assertEquals("3/3", count.getText().toString());
    }

    @Test
    public void emptyMessageBadRedPacketAndEmptySearchSendNothing() {
        ApiServer.User alice = loginAs("alice");
        im.official.roles.put(alice.id, "admin");
        alice.wallet.put("fc", 100d);
        open(null);
        waitFor(() -> findText(root, "🧧").getVisibility() == View.VISIBLE);
        send("   ");
        // A whitespace-only message is not sent and the send button keeps its text.
        assertNotNull(shown("发送"));
        findText(root, "🔍").performClick();
        ((ViewGroup) hinted(root, "搜索聊天内容").getParent()).getChildAt(3).performClick();
        // Stepping with no keyword leaves the count empty.
        assertEquals("", ((TextView) ((ViewGroup) hinted(root, "搜索聊天内容").getParent()).getChildAt(1)).getText().toString());
        findText(root, "🧧").performClick();
        View sheet = dialogView();
        TextView submit = findText(sheet, "塞进红包");
        // Each case is amount, count and expected error: no amount, 0.5 FC for one packet, and 201
        // packets for 1 FC.
        for (Object[] c : new Object[][] {{"", "2", R.string.error_redpacket_amount}, {"0.5", "1", R.string.error_redpacket_rule}, {"1", "201", R.string.error_redpacket_rule}}) {
            hinted(sheet, "FC币总额，例如 100").setText((String) c[0]);
            hinted(sheet, "红包个数，例如 10").setText((String) c[1]);
            submit.performClick();
            assertNotNull(findText(root, chat.getString((Integer) c[2])));
        }
        // server.seen holds the names of actions received; neither send action appears, and the
        // balance stays at 100.
        assertFalse(server.seen.contains("im_send") || server.seen.contains("im_red_packet_send"));
        assertEquals(100, alice.balance("fc"), 1e-9);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
