/*
 * Builds a group settings screen in code, loads the group's state and member list from two API
 * calls, and lets the viewer edit, moderate, leave or dissolve the group. buildUi creates the
 * fixed header and a scrolling root once. renderBase then fills that root, and it runs again when
 * the viewer's role arrives, because which sections exist depends on that role. The two requests
 * in load() run at once and may finish in either order, so each callback renders what it has and
 * clears the status line. Saves, member actions and the mute switch call load() on success, so the
 * screen shows what the server now holds.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupSettingsActivity extends BaseActivity {
    private static final int MEMBER_PREVIEW_LIMIT = 50;
    /**
     * Static, so it outlives this screen and is shared by every instance. Keyed by group id, it
     * lets a reopened screen show the last member list at once while a fresh one loads. It holds
     * copies, so clearing memberItems leaves the cached list intact.
     */
    private static final Map<String, List<JsonObject>> MEMBER_CACHE = new HashMap<>();
    private String groupId;
    /**
     * Defaults to plain member until im_boot answers, so the first render never shows admin
     * controls.
     */
    private String role = "member";
    private boolean muteAll;
    /**
     * Starts true, but load() sets it from allow_view_profile. There a missing key reads as 0,
     * which turns it false.
     */
    private boolean allowProfile = true;
    private boolean disablePrivateMessage;
    private LinearLayout root;
    private TextView muteSwitch;
    private TextView profileSwitch;
    private TextView state;
    private TextView dangerBtn;
    private EditText searchInput;
    private EditText nameInput;
    private EditText announcementInput;
    private TextView memberTitle;
    private LinearLayout membersBox;
    /**
     * The full member list, either as last fetched or as taken from the cache. renderMembers
     * filters and trims it for display, while the title counts its full size.
     */
    private final List<JsonObject> memberItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen expects a group_id extra. It keys the cache and every request, and load()
        // compares it against each group's id.
        groupId = getIntent().getStringExtra("group_id");
        buildUi();
        // renderBase must come after buildUi, which creates root, and before the next line,
        // because renderBase is what creates the state view.
        renderBase();
        state.setText(R.string.status_loading);
        List<JsonObject> cached = MEMBER_CACHE.get(groupId);
        // A cached list is drawn at once and the status text switches to an updating message. With
        // no cache, the member box stays empty until the members request returns.
        if (cached != null && !cached.isEmpty()) {
            memberItems.clear();
            memberItems.addAll(cached);
            renderMembers();
            state.setText(R.string.status_updating_members);
        }
        load();
    }

    private void buildUi() {
        LinearLayout page = linearV();
        page.setPadding(dp(14), dp(18), dp(14), dp(18));
        page.setBackgroundColor(getColor(R.color.fiss_bg));
        LinearLayout header = linearH();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = txt("‹", 34, getColor(R.color.fiss_blue));
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        header.addView(back, lp(dp(44), dp(54)));
        TextView title = txt("群聊设置", 17, getColor(R.color.fiss_text));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(title, lp(0, WRAP_CONTENT, 1));
        // An empty spacer the same width as the back button, so the weighted title sits in the
        // true center of the header.
        space(header, dp(44));
        page.addView(header, lp(MATCH_PARENT, dp(64)));

        ScrollView scroll = new ScrollView(this);
        root = linearV();
        scroll.addView(root);
        // Height 0 with weight 1 lets the scroll view take whatever height the 64dp header leaves.
        page.addView(scroll, lp(MATCH_PARENT, 0, 1));
        setContentView(page);
    }

    private void renderBase() {
        // Clears and rebuilds every section, which replaces nameInput, announcementInput,
        // memberTitle, membersBox and state with new empty views. Callers must refill them
        // afterwards, as load() does with the inputs and renderMembers.
        root.removeAllViews();
        root.addView(settingsSection(), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(12)));
        // The switches exist only for owners and admins, since isAdmin() covers both.
        if (isAdmin()) root.addView(switchSection(), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(12)));
        root.addView(membersSection(), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(16)));
        // Owners get a filled red dissolve button and everyone else an outlined leave button.
        // leaveOrDissolve checks the role again when the button is clicked.
        dangerBtn = txt(isOwner() ? "解散群聊" : "退出群聊", 15, isOwner() ? Color.WHITE : Color.rgb(239, 68, 68));
        dangerBtn.setGravity(Gravity.CENTER);
        dangerBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        dangerBtn.setPadding(0, dp(16), 0, dp(16));
        dangerBtn.setBackground(roundRect(isOwner() ? Color.rgb(239, 68, 68) : Color.WHITE, 12, 1, isOwner() ? Color.rgb(239,68,68) : Color.rgb(254,202,202)));
        dangerBtn.setOnClickListener(v -> leaveOrDissolve());
        root.addView(dangerBtn, lp(MATCH_PARENT, WRAP_CONTENT));
        state = txt("", 12, getColor(R.color.fiss_muted));
        state.setGravity(Gravity.CENTER);
        state.setPadding(0, dp(12), 0, 0);
        root.addView(state, lp(MATCH_PARENT, WRAP_CONTENT));
    }

    private View settingsSection() {
        LinearLayout box = section();
        box.addView(label("群名称"));
        nameInput = field("群名称", false);
        // Non-admins see the name and announcement read-only, and no save button is added for
        // them.
        nameInput.setEnabled(isAdmin());
        box.addView(nameInput, marginLp(MATCH_PARENT, dp(46), 0, dp(8), 0, dp(12)));
        box.addView(label("群公告"));
        announcementInput = field("群公告", true);
        announcementInput.setEnabled(isAdmin());
        box.addView(announcementInput, marginLp(MATCH_PARENT, dp(92), 0, dp(8), 0, 0));
        if (isAdmin()) {
            TextView save = blueBtn("保存群设置");
            save.setOnClickListener(v -> save());
            box.addView(save, marginLp(MATCH_PARENT, dp(46), 0, dp(14), 0, 0));
        }
        return box;
    }

    private View switchSection() {
        LinearLayout box = section();
        box.addView(switchRow("全员禁言", true));
        box.addView(switchRow("隐藏成员资料", false));
        box.addView(switchRow("禁止普通成员私信其他成员", false, true));
        return box;
    }

    private View membersSection() {
        LinearLayout box = section();
        LinearLayout head = linearH();
        head.setGravity(Gravity.CENTER_VERTICAL);
        memberTitle = txt("群成员（0）", 15, getColor(R.color.fiss_text));
        memberTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        head.addView(memberTitle, lp(0, WRAP_CONTENT, 1));
        TextView invite = txt("＋ 邀请成员", 12, getColor(R.color.fiss_blue));
        invite.setOnClickListener(v -> {
            Intent intent = new Intent(this, InviteMembersActivity.class);
            intent.putExtra("group_id", groupId);
            startActivity(intent);
        });
        head.addView(invite);
        box.addView(head);
        // Only admins get a search box, and every keystroke re-renders the list. When searchInput
        // is null, renderMembers treats the keyword as empty.
        if (isAdmin()) {
            searchInput = field("搜索成员", false);
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { renderMembers(); }
                @Override public void afterTextChanged(Editable s) {}
            });
            box.addView(searchInput, marginLp(MATCH_PARENT, dp(42), 0, dp(12), 0, dp(4)));
        }
        membersBox = linearV();
        box.addView(membersBox);
        return box;
    }

    private View switchRow(String label, boolean mute) {
        return switchRow(label, mute, false);
    }

    /**
     * Builds one labelled on/off pill. With mute set it reflects the mute-all flag, with
     * privateMessage set the private-message flag, and otherwise the profile flag inverted,
     * because that row is on when profiles are hidden. Example: allowProfile true shows the
     * hide-profile row as off. The pill shows the flags at render time only; a click sends a
     * request, and the pill changes after load() re-renders.
     */
    private View switchRow(String label, boolean mute, boolean privateMessage) {
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        row.addView(txt(label, 14, getColor(R.color.fiss_text)), lp(0, WRAP_CONTENT, 1));
        boolean on = privateMessage ? disablePrivateMessage : (mute ? muteAll : !allowProfile);
        TextView sw = txt(on ? "开" : "关", 12, Color.WHITE);
        sw.setGravity(Gravity.CENTER);
        sw.setBackground(roundRect(on ? getColor(R.color.fiss_blue) : Color.rgb(203, 213, 225), 18, 0, 0));
        row.addView(sw, lp(dp(58), dp(34)));
        // Only the mute and profile pills are kept in fields; the private-message pill is not
        // stored.
        if (mute) muteSwitch = sw;
        else if (!privateMessage) profileSwitch = sw;
        row.setOnClickListener(v -> {
            if (mute) toggleMuteAll();
            else if (privateMessage) togglePrivateMessage();
            else toggleViewProfile();
        });
        return row;
    }

    private void load() {
        // Fetches the viewer's groups. The official group, if present, is appended so it can be
        // matched like any other.
        ApiClient.get("im_boot", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                JsonArray groups = data.has("groups") && data.get("groups").isJsonArray() ? data.getAsJsonArray("groups") : new JsonArray();
                if (data.has("official") && data.get("official").isJsonObject()) groups.add(data.getAsJsonObject("official"));
                for (JsonElement item : groups) {
                    if (!item.isJsonObject()) continue;
                    JsonObject g = item.getAsJsonObject();
                    // Groups with another id are skipped, and the break means only the first match
                    // is applied.
                    if (!groupId.equals(text(g, "id"))) continue;
                    role = value(g, "role", "member");
                    // Only exactly 1 turns mute-all and private-message blocking on, while any
                    // nonzero allow_view_profile allows profiles. Example: allow_view_profile 2
                    // gives true, and mute_all 2 gives false.
                    muteAll = num(g, "mute_all") == 1;
                    allowProfile = num(g, "allow_view_profile") != 0;
                    disablePrivateMessage = num(g, "disable_private_message") == 1;
                    // Re-rendering with the new role adds or removes the admin sections. It wipes
                    // the inputs and the member box, so their text is set right after and
                    // renderMembers runs below.
                    renderBase();
                    nameInput.setText(text(g, "name"));
                    announcementInput.setText(text(g, "announcement"));
                    break;
                }
                // If no group matched, the flags and role keep their previous values and only the
                // status is cleared.
                if (GroupSettingsActivity.this.state != null) GroupSettingsActivity.this.state.setText("");
                // If the members request finished first, its rows went into the old box that
                // renderBase discarded, so they are drawn again here.
                renderMembers();
            }
            @Override public void onError(String message) { if (GroupSettingsActivity.this.state != null) GroupSettingsActivity.this.state.setText(message); }
        });
        ApiClient.get("im_group_members", ApiClient.params("group_id", groupId)).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                memberItems.clear();
                // Takes the array under list, else the one under data, and otherwise treats the
                // group as having no members.
                JsonArray list = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : (data.has("data") && data.get("data").isJsonArray() ? data.getAsJsonArray("data") : new JsonArray());
                for (JsonElement item : list) if (item.isJsonObject()) memberItems.add(item.getAsJsonObject());
                // Stores a copy, so the cache does not follow later changes to memberItems.
                MEMBER_CACHE.put(groupId, new ArrayList<>(memberItems));
                renderMembers();
                if (GroupSettingsActivity.this.state != null) GroupSettingsActivity.this.state.setText("");
            }
            @Override public void onError(String message) { if (GroupSettingsActivity.this.state != null) GroupSettingsActivity.this.state.setText(message); }
        });
    }

    private void renderMembers() {
        // Returns early when called before renderBase has built the member box.
        if (membersBox == null) return;
        membersBox.removeAllViews();
        if (memberTitle != null) memberTitle.setText("群成员（" + memberItems.size() + "）");
        // The keyword is trimmed and lowercased with the root locale, so matching does not depend
        // on the device language.
        String keyword = searchInput == null ? "" : searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        for (JsonObject member : memberItems) {
            String name = value(member, "nickname", value(member, "username", "FISS 用户"));
            // With a keyword, a member matches if either the shown name or the username contains
            // it, ignoring case. When the username is absent, that check sees an empty string.
            if (!keyword.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(keyword) && !value(member, "username", "").toLowerCase(Locale.ROOT).contains(keyword)) continue;
            // Without a keyword only the first MEMBER_PREVIEW_LIMIT rows are drawn; with one,
            // every match is drawn. Example: 120 members and an empty box give 50 rows plus the
            // hint, while typing "an" draws every member whose nickname or username contains "an".
            if (keyword.isEmpty() && shown >= MEMBER_PREVIEW_LIMIT) continue;
            membersBox.addView(memberRow(member));
            shown++;
        }
        // The hint depends on the total, not on the rows drawn, so it appears whenever there are
        // more than 50 members and no keyword is typed.
        if (keyword.isEmpty() && memberItems.size() > MEMBER_PREVIEW_LIMIT) {
            TextView hint = txt("已展示前 " + MEMBER_PREVIEW_LIMIT + " 位成员，可搜索成员昵称或用户名", 12, getColor(R.color.fiss_muted));
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, dp(12), 0, 0);
            membersBox.addView(hint);
        }
    }

    private View memberRow(JsonObject m) {
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(10), 0, dp(10));
        row.addView(avatar(m), lp(dp(42), dp(42)));
        LinearLayout col = linearV();
        col.setPadding(dp(10), 0, 0, 0);
        TextView name = txt(value(m, "nickname", "FISS 用户"), 14, getColor(R.color.fiss_text));
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        col.addView(name);
        // The second line shows the role name plus a muted marker, drawn in red when the member's
        // muted flag is 1.
        col.addView(txt(roleName(value(m, "role", "member")) + (num(m, "muted") == 1 ? "  已禁言" : ""), 11, num(m, "muted") == 1 ? Color.rgb(239,68,68) : getColor(R.color.fiss_subtle)));
        row.addView(col, lp(0, WRAP_CONTENT, 1));
        // A row the viewer may not manage gets no button and no click handlers. Otherwise a tap, a
        // long press and the button all open the same menu.
        if (canManage(m)) {
            TextView act = txt("管理", 12, getColor(R.color.fiss_blue));
            act.setGravity(Gravity.CENTER);
            act.setPadding(dp(12), dp(6), dp(12), dp(6));
            act.setBackground(roundRect(Color.rgb(234, 242, 255), 14, 0, 0));
            act.setOnClickListener(v -> manage(m));
            row.addView(act);
            row.setOnClickListener(v -> manage(m));
            row.setOnLongClickListener(v -> { manage(m); return true; });
        }
        return row;
    }

    /**
     * Builds the action menu: the admin toggle appears first and only for the owner, followed by
     * mute or unmute, kick, and block-and-kick.
     */
    private void manage(JsonObject m) {
        boolean owner = isOwner();
        String target = value(m, "role", "member");
        List<String> ops = new ArrayList<>();
        if (owner) ops.add("admin".equals(target) ? "取消管理员" : "设为管理员");
        ops.add(num(m, "muted") == 1 ? "解除禁言" : "禁言");
        ops.add("移出群聊");
        ops.add("拉黑并移出");
        String[] arr = ops.toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle(value(m, "nickname", "成员")).setItems(arr, (dialog, which) -> {
            // The chosen label picks the request by substring, testing the block word first, which
            // goes to a confirmation instead. A label with the admin word sets set to 1 when it
            // starts with 设, else 0. A label with the mute word sets mute to 1 when it starts with
            // 禁, so the unmute label, starting with 解, sends 0. The kick label matches none and
            // keeps the default kick action.
            String op = arr[which];
            // user_id falls back to an empty string when the member has none.
            Map<String, String> params = ApiClient.params("group_id", groupId, "user_id", value(m, "user_id", ""));
            String action = "im_group_kick";
            if (op.contains("拉黑")) {
                confirmBlock(m, params);
                return;
            } else if (op.contains("管理员")) {
                action = "im_group_set_admin";
                params.put("set", op.startsWith("设") ? "1" : "0");
            } else if (op.contains("禁言")) {
                action = "im_group_mute_member";
                params.put("mute", op.startsWith("禁") ? "1" : "0");
            }
            ApiClient.post(action, params).enqueue(reload());
        }).show();
    }

    /**
     * Blocking needs a second confirmation. The same group and user parameters are posted only
     * when it is accepted, and cancelling sends nothing.
     */
    private void confirmBlock(JsonObject member, Map<String, String> params) {
        new AlertDialog.Builder(this)
            .setTitle("拉黑成员")
            .setMessage("确定拉黑 " + value(member, "nickname", "该成员") + "？拉黑后会被移出群聊，不能再被邀请进群。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", (dialog, which) -> ApiClient.post("im_group_block_member", params).enqueue(reload()))
            .show();
    }

    /**
     * Every call sends the current text of both inputs, so flipping a privacy switch also saves
     * any unsaved edits to the name or announcement.
     */
    private void save() {
        // The two privacy flags are sent with every save. The toggles below use this same request
        // with the local flag flipped. The name is trimmed; the announcement is sent as typed.
        ApiClient.post("im_group_update", ApiClient.params("group_id", groupId, "name", nameInput.getText().toString().trim(), "announcement", announcementInput.getText().toString(), "allow_view_profile", allowProfile ? "1" : "0", "disable_private_message", disablePrivateMessage ? "1" : "0"))
            .enqueue(new ApiCallback() {
                // On failure the server message appears both in the status line and in a dialog.
                @Override public void onError(String message) {
                    if (state != null) state.setText(message);
                    new AlertDialog.Builder(GroupSettingsActivity.this)
                        .setTitle("保存失败")
                        .setMessage(message)
                        .setPositiveButton("知道了", null)
                        .show();
                }
                @Override public void onSuccess(JsonObject data, String message) {
                    // An empty server message falls back to a default saved text.
                    String msg = message.isEmpty() ? "群设置已保存" : message;
                    if (state != null) state.setText(msg);
                    new AlertDialog.Builder(GroupSettingsActivity.this)
                        .setTitle("保存成功")
                        .setMessage(msg)
                        .setPositiveButton("知道了", null)
                        .show();
                    // Reloads so the inputs and switches show what the server now stores.
                    load();
                }
            });
    }

    private void toggleMuteAll() {
        // Sends the opposite of the current flag: with muteAll true it posts mute 0.
        ApiClient.post("im_group_mute_all", ApiClient.params("group_id", groupId, "mute", muteAll ? "0" : "1"))
            .enqueue(new ApiCallback() {
                @Override public void onError(String message) { state.setText(message); }
                // The local flip is overwritten by load() once im_boot returns, so the server
                // value has the last word.
                @Override public void onSuccess(JsonObject data, String message) { muteAll = !muteAll; load(); }
            });
    }

    private void toggleViewProfile() {
        // The flag is flipped while save() builds the request, then back: only load() after a
        // successful save takes the new value, so a failed save leaves it as shown.
        allowProfile = !allowProfile;
        save();
        allowProfile = !allowProfile;
    }

    /**
     * Uses the same flip, save and restore sequence as toggleViewProfile, so the flag changes only
     * through load() after a successful save.
     */
    private void togglePrivateMessage() {
        disablePrivateMessage = !disablePrivateMessage;
        save();
        disablePrivateMessage = !disablePrivateMessage;
    }

    /**
     * The role is checked again when confirmed, so the owner sends the dissolve action and
     * everyone else the leave action. On success the screen closes.
     */
    private void leaveOrDissolve() {
        new AlertDialog.Builder(this)
            .setTitle(isOwner() ? "解散群聊" : "退出群聊")
            .setMessage(isOwner() ? "确定解散该群聊？" : "确定退出该群聊？")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", (dialog, which) -> ApiClient.post(isOwner() ? "im_group_dissolve" : "im_group_leave", ApiClient.params("group_id", groupId)).enqueue(new ApiCallback() {
                @Override public void onError(String message) { state.setText(message); }
                @Override public void onSuccess(JsonObject data, String message) { finish(); }
            }))
            .show();
    }

    /**
     * A shared callback for member actions. A failure shows the message; a success shows the
     * message or a default and then reloads both the group and the members.
     */
    private ApiCallback reload() {
        return new ApiCallback() {
            @Override public void onError(String message) { if (GroupSettingsActivity.this.state != null) GroupSettingsActivity.this.state.setText(message); }
            @Override public void onSuccess(JsonObject data, String message) {
                if (GroupSettingsActivity.this.state != null) GroupSettingsActivity.this.state.setText(message.isEmpty() ? "操作成功" : message);
                load();
            }
        };
    }

    /**
     * Bots and the owner can never be managed. The owner may manage anyone else, and an admin only
     * plain members. Example: an admin viewing another admin gets false, and a member with no role
     * reads as an empty string, so only the owner can manage them.
     */
    private boolean canManage(JsonObject member) {
        String target = value(member, "role", "");
        if (num(member, "is_bot") == 1) return false;
        if ("owner".equals(target)) return false;
        return isOwner() || ("admin".equals(role) && "member".equals(target));
    }

    /**
     * Owners count as admins wherever admin controls are checked.
     */
    private boolean isAdmin() { return "owner".equals(role) || "admin".equals(role); }
    private boolean isOwner() { return "owner".equals(role); }
    private String roleName(String value) { return "owner".equals(value) ? "群主" : "admin".equals(value) ? "管理员" : "成员"; }

    /**
     * The letter circle is added first and the image is layered over it, so the letter shows when
     * there is no URL and behind the image while it is empty. Bots get a robot emoji instead of a
     * letter.
     */
    private FrameLayout avatar(JsonObject member) {
        FrameLayout frame = new FrameLayout(this);
        TextView letter = txt(num(member, "is_bot") == 1 ? "🤖" : initial(value(member, "nickname", "F")), 14, getColor(R.color.fiss_blue));
        letter.setGravity(Gravity.CENTER);
        letter.setTypeface(null, android.graphics.Typeface.BOLD);
        letter.setBackground(oval(Color.rgb(232, 240, 255)));
        frame.addView(letter, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        String url = text(member, "avatar_url");
        if (!url.isEmpty()) {
            ImageView image = new ImageView(this);
            Glide.with(getApplicationContext()).load(url).circleCrop().into(image);
            frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        return frame;
    }

    /**
     * A white rounded card with a light border, used for every section.
     */
    private LinearLayout section() {
        LinearLayout box = linearV();
        box.setPadding(dp(14), dp(14), dp(14), dp(14));
        box.setBackground(roundRect(Color.WHITE, 9, 1, Color.rgb(227, 232, 239)));
        return box;
    }

    private TextView label(String value) { return txt(value, 12, getColor(R.color.fiss_muted)); }
    /**
     * With multi false the field is single-line and centered vertically; with true it wraps lines
     * starting from the top.
     */
    private EditText field(String hint, boolean multi) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setTextSize(13);
        input.setSingleLine(false == multi);
        input.setGravity(multi ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        input.setPadding(dp(12), 0, dp(12), 0);
        input.setBackground(roundRect(Color.rgb(248, 250, 252), 8, 1, Color.rgb(226, 232, 240)));
        return input;
    }
    private TextView blueBtn(String value) { TextView x = txt(value, 14, Color.WHITE); x.setGravity(Gravity.CENTER); x.setTypeface(null, android.graphics.Typeface.BOLD); x.setBackground(roundRect(getColor(R.color.fiss_blue), 8, 0, 0)); return x; }
    private void space(LinearLayout p, int w) { View v = new View(this); p.addView(v, lp(w, 1)); }
    /**
     * Uses the first character, uppercased; a null or empty value gives F.
     */
    private String initial(String value) { return value == null || value.isEmpty() ? "F" : value.substring(0, 1).toUpperCase(); }

    // Missing or non-numeric values count as 0.
    private int num(JsonObject obj, String key) {
        int result = 0;
        try {
            if (obj.has(key)) result = obj.get(key).getAsInt();
        } catch (Exception ignored) {}
        return result;
    }

    private String text(JsonObject obj, String key) { return ApiCallback.text(obj, key); }

    /**
     * Treats an empty value like a missing one and returns the fallback. renderMembers nests two
     * calls, so a missing nickname falls back to the username and then to a fixed label.
     */
    private String value(JsonObject obj, String key, String fallback) {
        String result = text(obj, key);
        return result.isEmpty() ? fallback : result;
    }

    /**
     * Builds params through lp and then sets all four margins, given in the order left, top,
     * right, bottom.
     */
    private LinearLayout.LayoutParams marginLp(int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = lp(width, height);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    /**
     * A solid filled oval with no stroke, used behind avatar letters.
     */
    private GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }
}
