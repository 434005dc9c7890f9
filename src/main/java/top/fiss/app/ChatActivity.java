/*
 * Shows one chat, either one-to-one or group, and lets the user read, search, send, edit, recall
 * and delete messages there, and send or grab red packets in groups. The view tree is built in
 * code in buildUi. The last 30 messages come from SharedPreferences first. A history page is
 * fetched unless that cache was saved within the last second. While the screen is resumed, a
 * main-thread Handler polls every second for messages after lastId. messageList (oldest first),
 * messageIds, lastId and oldestId are changed only through addMessageData, removeMessage and the
 * reset blocks in loadHistory and loadCachedMessages. renderMessages redraws the whole list from
 * messageList. Sends go out through ApiClient and then call poll or loadHistory so the server's
 * copy of the message appears. Group metadata from im_boot, cached for a minute, decides whether
 * the red packet button is shown and whether profiles may be opened, and it carries the group
 * announcement.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps all chat state in instance fields that its views and ApiCallback handlers read and write;
 * the in-flight flags below stop overlapping requests of the same kind.
 */
public class ChatActivity extends BaseActivity {
    /**
     * saveCachedMessages stores only this many of the newest messages, so a reopened chat shows at
     * most 30 cached messages until history or polling adds more.
     */
    private static final int MESSAGE_CACHE_LIMIT = 30;
    /**
     * Bound to the main looper, so pollTask and everything it calls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ids as strings of every message in messageList that has a positive id; addMessageData
     * rejects a second message with the same id. A message whose id is missing or 0 is never
     * recorded here, so it is never treated as a duplicate.
     */
    private final Set<String> messageIds = new HashSet<>();
    /**
     * Messages ordered oldest first; renderMessages draws them in this order and
     * saveCachedMessages keeps the tail.
     */
    private final List<JsonObject> messageList = new ArrayList<>();
    /**
     * Ids of matching text messages in messageList order, filled by doSearch and walked by
     * prevMatch and nextMatch.
     */
    private final List<Long> searchMatches = new ArrayList<>();
    /**
     * Position in searchMatches of the match last jumped to; -1 before the first jump.
     */
    private int searchIndex = -1;
    /**
     * 35 entries fill exactly five rows of the seven-column grid built in buildEmojiPanel.
     */
    private final String[] emojis = {"😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😜", "🤪", "😎", "🤔", "😴", "😭", "😤", "😷", "🤒", "🤑", "😇", "🤖", "👍", "👎", "👊", "🤝", "👏", "🙌", "🙏", "💪", "👀", "❤️", "💕", "💯", "🔥", "✨", "🎉", "🎁"};

    /**
     * Assigned in buildUi and its builder methods; most methods assume buildUi has already run.
     */
    private LinearLayout page, topbar, messages, replyBar, searchBar, inputBar, emojiPanel;
    private ScrollView scroll;
    private TextView status, replyText, muteBtn, searchCount, redPacketBtn, newMessageBtn;
    private EditText input, searchInput;
    /**
     * Registered while the field is initialised, because AndroidX requires registration before the
     * activity is started; the picked Uri, or null when the user cancels, goes to sendImage.
     */
    private final ActivityResultLauncher<String> imagePicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::sendImage);

    /**
     * Defaults only; onCreate replaces all three from the launching Intent.
     */
    private String type = "user", chatId = "0", title = "聊天";
    /**
     * Highest message id added so far; poll asks for messages after it and markRead reports it as
     * read.
     */
    private long lastId;
    /**
     * Lowest id added so far, sent as before_id when paging back; while it is 0, loadOlder does
     * nothing.
     */
    private long oldestId;
    /**
     * Last id reported to im_mark_read, so a repeat call with no newer message sends nothing.
     */
    private long markedReadId;
    /**
     * Set false once a page of older messages has fewer than 30 items; loadHistory and
     * loadCachedMessages set it back to true.
     */
    private boolean hasOlder = true;
    /**
     * True while a full history reload is running; poll checks it so a poll cannot add messages
     * into a list that is about to be cleared.
     */
    private boolean historyLoading;
    private boolean hasCachedMessages;
    /**
     * Shared by text and image sending so only one send runs at a time; finishSending clears it.
     */
    private boolean sending;
    private boolean redPacketSending;
    private boolean polling;
    private boolean loadingOlder;
    /**
     * replyTo and editingMessage are kept mutually exclusive: choosing quote clears the edit,
     * choosing edit clears the quote, and cancelReply clears both.
     */
    private JsonObject replyTo;
    private JsonObject editingMessage;
    /**
     * This and the next two fields come from group metadata in applyGroupMeta; until that runs,
     * profiles may be opened and no red packet button is shown.
     */
    private boolean allowViewProfile = true;
    private String groupRole = "member";
    private boolean isOfficial;
    private boolean showSearch;
    private boolean showEmoji;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // ADJUST_RESIZE shrinks the layout when the keyboard opens, so the input bar stays above
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        configureSystemBars();
        // Any value other than "user", including a missing extra, opens the chat as a group.
        type = "user".equals(getIntent().getStringExtra("type")) ? "user" : "group";
        chatId = value(getIntent().getStringExtra("id"), "0");
        title = value(getIntent().getStringExtra("name"), "聊天");
        // Must run before loadCachedMessages, which renders into messages and writes to status.
        buildUi();
        // Cached messages appear at once; if the cache is empty or was saved one second ago or
        // earlier, a fresh page is fetched and replaces the cached list when it arrives.
        loadCachedMessages();
        if (!hasCachedMessages || !isCacheFresh()) {
            loadHistory();
        }
        // Returns at once for one-to-one chats.
        loadAnnouncement();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing the callback first keeps a second onResume from starting a second polling
        // chain.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 1000L);
    }

    @Override
    protected void onPause() {
        // Reports read only when the user is looking at the newest messages, then saves the cache
        // and stops polling until the next onResume.
        if (isNearBottom()) markRead();
        saveCachedMessages();
        handler.removeCallbacks(pollTask);
        super.onPause();
    }

    // Polls for new messages once per second while the screen is resumed.
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself whether or not poll sends a request; poll returns early while a
            // poll or history load is in flight, so at most one poll request is outstanding.
            poll();
            handler.postDelayed(this, 1000L);
        }
    };

    private void buildUi() {
        // A FrameLayout root lets the new-message pill float above the page column instead of
        // taking space in it.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.fiss_bg));

        page = linearV();
        root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        topbar = linearV();
        topbar.setPadding(dp(14), dp(18), dp(14), dp(14));
        topbar.setBackgroundColor(getColor(R.color.fiss_bg));
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = txt("‹", 34, getColor(R.color.fiss_blue));
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        row.addView(back, lp(dp(44), dp(46)));
        TextView top = txt(title, 16, getColor(R.color.fiss_text));
        top.setGravity(Gravity.CENTER);
        top.setTypeface(null, android.graphics.Typeface.BOLD);
        // Only one-to-one titles open a profile; in groups the more button opens settings instead.
        if ("user".equals(type)) top.setOnClickListener(v -> openChatUserProfile());
        row.addView(top, lp(0, WRAP_CONTENT, 1));
        TextView search = topButton("🔍");
        search.setOnClickListener(v -> toggleSearch());
        // The icon starts from the saved mute flag for this chat.
        muteBtn = topButton(isMuted() ? "🔕" : "🔔");
        muteBtn.setOnClickListener(v -> toggleMute());
        row.addView(search, lp(dp(38), dp(46)));
        row.addView(muteBtn, lp(dp(38), dp(46)));
        if ("group".equals(type)) {
            TextView more = topButton("···");
            more.setOnClickListener(v -> openSettings());
            row.addView(more, lp(dp(38), dp(46)));
        }
        topbar.addView(row);
        // The search bar lives inside the top bar and stays hidden until toggleSearch shows it.
        searchBar = buildSearchBar();
        searchBar.setVisibility(View.GONE);
        topbar.addView(searchBar, lp(MATCH_PARENT, dp(48)));
        page.addView(topbar, lp(MATCH_PARENT, WRAP_CONTENT));

        // A single line that shows loading, sending, copy and error messages; many callbacks write
        // to it and later writes replace earlier ones.
        status = txt("", 12, getColor(R.color.fiss_blue));
        status.setGravity(Gravity.CENTER);
        page.addView(status, lp(MATCH_PARENT, dp(26)));

        scroll = new ScrollView(this);
        // Fill viewport lets the empty-chat placeholder fill the visible area.
        scroll.setFillViewport(true);
        messages = linearV();
        messages.setPadding(dp(14), dp(8), dp(14), dp(20));
        scroll.addView(messages, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Coming within 24dp of the top asks loadOlder for an earlier page, and its own guards
        // drop repeat calls; reaching the bottom hides the pill and marks messages read.
        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (y <= dp(24)) loadOlder();
            if (isNearBottom()) {
                if (newMessageBtn != null) newMessageBtn.setVisibility(View.GONE);
                markRead();
            }
        });
        // A height of 0 with weight 1 makes the message list take whatever height the other rows
        // leave.
        page.addView(scroll, lp(MATCH_PARENT, 0, 1));

        // Shows either the quoted message or the editing label; updateReplyBar decides which, and
        // the close button cancels both.
        replyBar = linearH();
        replyBar.setGravity(Gravity.CENTER_VERTICAL);
        replyBar.setPadding(dp(14), dp(8), dp(14), dp(8));
        replyBar.setBackgroundColor(Color.rgb(248, 250, 252));
        replyText = txt("", 12, getColor(R.color.fiss_muted));
        replyBar.addView(replyText, lp(0, WRAP_CONTENT, 1));
        TextView close = txt("×", 24, getColor(R.color.fiss_subtle));
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> cancelReply());
        replyBar.addView(close, lp(dp(36), dp(34)));
        replyBar.setVisibility(View.GONE);
        page.addView(replyBar, lp(MATCH_PARENT, WRAP_CONTENT));

        // Fixed at 216dp and hidden until the emoji button is tapped.
        emojiPanel = buildEmojiPanel();
        emojiPanel.setVisibility(View.GONE);
        page.addView(emojiPanel, lp(MATCH_PARENT, dp(216)));

        inputBar = buildInputBar();
        page.addView(inputBar, lp(MATCH_PARENT, WRAP_CONTENT));

        // Shown by poll when new messages arrive but the view was not moved to the bottom.
        newMessageBtn = txt("新消息", 13, Color.WHITE);
        newMessageBtn.setGravity(Gravity.CENTER);
        newMessageBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        newMessageBtn.setPadding(dp(16), 0, dp(16), 0);
        newMessageBtn.setBackground(roundRect(getColor(R.color.fiss_blue), 18, 0, 0));
        newMessageBtn.setVisibility(View.GONE);
        newMessageBtn.setOnClickListener(v -> {
            newMessageBtn.setVisibility(View.GONE);
            scrollToBottom();
            markRead();
        });
        // The 82dp bottom margin keeps the pill above the input bar, and
        // applyBottomInsets later adds the navigation bar height to it.
        FrameLayout.LayoutParams newButtonParams = new FrameLayout.LayoutParams(WRAP_CONTENT, dp(38), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        newButtonParams.bottomMargin = dp(82);
        root.addView(newMessageBtn, newButtonParams);

        // Insets are wired after setContentView so requestApplyInsets reaches the attached root.
        setContentView(root);
        applyBottomInsets(root);
    }

    private void configureSystemBars() {
        // With light status and navigation bar flags, the bar icons are drawn dark so they stay
        // visible on the white and light backgrounds.
        getWindow().setNavigationBarColor(Color.WHITE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // On Android 11 and later this keeps content laid out inside the system bars instead
            // of behind them.
            getWindow().setDecorFitsSystemWindows(true);
        }
    }

    private void applyBottomInsets(View root) {
        // Runs on every inset dispatch. It adds the bottom inset to the input bar's padding and to
        // the pill's margin; with an inset of 48px, the input bar's bottom padding becomes dp(10)
        // + 48. The insets are returned unchanged so children still see them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            navBottomInset = navigationBottomInset(insets);
            if (inputBar != null) inputBar.setPadding(dp(10), dp(8), dp(10), dp(10) + navBottomInset);
            if (newMessageBtn != null) {
                android.view.ViewGroup.LayoutParams params = newMessageBtn.getLayoutParams();
                if (params instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) params).bottomMargin = dp(82) + navBottomInset;
                    newMessageBtn.setLayoutParams(params);
                }
            }
            return insets;
        });
        root.requestApplyInsets();
    }

    private int navigationBottomInset(WindowInsets insets) {
        // Uses the reported bottom inset when it is positive; otherwise it reads the platform
        // dimen navigation_bar_height, and it returns 0 when that resource id is not found.
        int inset = insets == null ? 0 : insets.getSystemWindowInsetBottom();
        if (inset > 0) return inset;
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    private LinearLayout buildSearchBar() {
        LinearLayout bar = linearH();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(0, dp(10), 0, 0);
        searchInput = new EditText(this);
        searchInput.setHint("搜索聊天内容");
        searchInput.setSingleLine(true);
        searchInput.setTextSize(13);
        searchInput.setPadding(dp(12), 0, dp(12), 0);
        searchInput.setBackground(roundRect(Color.WHITE, 18, 1, Color.rgb(227, 232, 239)));
        // The keyboard action runs a new search, then nextMatch moves from index -1 to 0 and jumps
        // to the first match; with no matches, nextMatch only searches again.
        searchInput.setOnEditorActionListener((v, id, event) -> {
            doSearch();
            nextMatch();
            return true;
        });
        bar.addView(searchInput, lp(0, dp(38), 1));
        searchCount = txt("", 11, getColor(R.color.fiss_muted));
        searchCount.setGravity(Gravity.CENTER);
        bar.addView(searchCount, lp(dp(58), dp(38)));
        TextView prev = circleBtn("↑");
        prev.setOnClickListener(v -> prevMatch());
        TextView next = circleBtn("↓");
        next.setOnClickListener(v -> nextMatch());
        TextView close = txt("×", 24, getColor(R.color.fiss_subtle));
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> closeSearch());
        // Up and down wrap around the match list; see prevMatch and nextMatch.
        bar.addView(prev, lp(dp(34), dp(34)));
        bar.addView(next, lp(dp(34), dp(34)));
        bar.addView(close, lp(dp(34), dp(34)));
        return bar;
    }

    private LinearLayout buildInputBar() {
        LinearLayout bar = linearH();
        bar.setGravity(Gravity.BOTTOM);
        bar.setPadding(dp(10), dp(8), dp(10), dp(10));
        bar.setBackgroundColor(Color.WHITE);
        TextView face = inputButton("☺");
        // Toggles the emoji panel. The flag and the visibility change together, so they cannot
        // drift apart.
        face.setOnClickListener(v -> {
            showEmoji = !showEmoji;
            emojiPanel.setVisibility(showEmoji ? View.VISIBLE : View.GONE);
        });
        bar.addView(face, lp(dp(38), dp(44)));

        input = new EditText(this);
        input.setHint("输入消息");
        input.setTextSize(14);
        input.setMinLines(1);
        input.setMaxLines(4);
        input.setPadding(dp(12), 0, dp(12), 0);
        input.setBackground(roundRect(getColor(R.color.fiss_bg), 16, 0, 0));
        // Focusing the text field closes the emoji panel so the keyboard and panel are not both
        // open.
        input.setOnFocusChangeListener((v, focused) -> {
            if (focused && showEmoji) {
                showEmoji = false;
                emojiPanel.setVisibility(View.GONE);
            }
        });
        bar.addView(input, lp(0, dp(44), 1));
        // Mentions only make sense in groups, so the @ button is added only there.
        if ("group".equals(type)) {
            TextView at = inputButton("@");
            at.setOnClickListener(v -> openAtList());
            bar.addView(at, lp(dp(34), dp(44)));
        }
        // Stays hidden until applyGroupMeta finds the user can send red packets in this group.
        redPacketBtn = inputButton("🧧");
        redPacketBtn.setVisibility(View.GONE);
        redPacketBtn.setOnClickListener(v -> openRedPacketSend());
        bar.addView(redPacketBtn, lp(dp(38), dp(44)));
        TextView image = inputButton("🖼");
        // Restricts the system picker to image MIME types; the result goes to sendImage.
        image.setOnClickListener(v -> imagePicker.launch("image/*"));
        bar.addView(image, lp(dp(38), dp(44)));

        // sendButton is a field declared further down; sendText, sendImage and finishSending
        // switch its label and enabled state.
        sendButton = txt("发送", 13, Color.WHITE);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setTypeface(null, android.graphics.Typeface.BOLD);
        sendButton.setBackground(roundRect(getColor(R.color.fiss_blue), 18, 0, 0));
        sendButton.setOnClickListener(v -> sendText());
        LinearLayout.LayoutParams params = lp(dp(62), dp(40));
        params.setMargins(dp(6), 0, 0, dp(2));
        bar.addView(sendButton, params);
        return bar;
    }

    private LinearLayout buildEmojiPanel() {
        LinearLayout panel = linearV();
        panel.setPadding(dp(10), dp(10), dp(10), dp(10));
        panel.setBackgroundColor(Color.WHITE);
        ScrollView scroll = new ScrollView(this);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(7);
        // Each cell is one seventh of the screen width minus the panel's 20dp padding, but never
        // under 42dp; on a 1080px screen at density 3 that is (1080 - 60) / 7 = 145px against a
        // 126px minimum.
        int width = Math.max(dp(42), (getResources().getDisplayMetrics().widthPixels - dp(20)) / 7);
        for (String emoji : emojis) {
            TextView item = txt(emoji, 24, getColor(R.color.fiss_text));
            item.setGravity(Gravity.CENTER);
            // append adds the emoji after the existing text, not at the cursor.
            item.setOnClickListener(v -> input.append(emoji));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = width;
            lp.height = dp(48);
            grid.addView(item, lp);
        }
        scroll.addView(grid);
        panel.addView(scroll, lp(MATCH_PARENT, MATCH_PARENT));
        return panel;
    }

    private void loadHistory() {
        // Drops repeat calls while a reload runs; the flag is cleared in both callbacks.
        if (historyLoading) return;
        historyLoading = true;
        status.setText(R.string.status_loading_messages);
        // before_id 0 with limit 30 asks for the newest page of the chat.
        ApiClient.get("im_messages", ApiClient.params("to_type", type, "to_id", chatId, "before_id", "0", "limit", "30")).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result, String message) {
                // A successful reload discards everything, including cached messages, and rebuilds
                // lastId, oldestId and the id set from this page alone.
                historyLoading = false;
                messageList.clear();
                messageIds.clear();
                lastId = 0;
                oldestId = 0;
                hasOlder = true;
                JsonArray list = array(result, "list");
                for (JsonElement item : list) if (item.isJsonObject()) addMessageData(item.getAsJsonObject(), false);
                // While the user is typing, the list keeps its place and nothing is marked read,
                // so a draft is not interrupted by a jump.
                boolean moveToBottom = !isComposingMessage();
                renderMessages(moveToBottom);
                saveCachedMessages();
                status.setText("");
                if (moveToBottom) markRead();
            }

            @Override
            public void onError(String message) {
                historyLoading = false;
                if (!isGone()) status.setText(message);
            }
        });
    }

    private void loadCachedMessages() {
        // The key includes the user and the chat, so accounts on one device do not see each
        // other's cache.
        SharedPreferences pref = getSharedPreferences("fiss_im_cache", MODE_PRIVATE);
        String cached = pref.getString(cacheKey(), "");
        // No cache leaves hasCachedMessages false, which makes onCreate load history.
        if (cached.isEmpty()) return;
        try {
            JsonElement element = JsonParser.parseString(cached);
            // A non-array value, or malformed JSON caught below, leaves the list empty and counts
            // as no cache.
            if (!element.isJsonArray()) return;
            messageList.clear();
            messageIds.clear();
            lastId = 0;
            oldestId = 0;
            hasOlder = true;
            for (JsonElement item : element.getAsJsonArray()) {
                if (item.isJsonObject()) addMessageData(item.getAsJsonObject(), false);
            }
            // Only a cache that yielded at least one message counts as present.
            hasCachedMessages = !messageList.isEmpty();
            renderMessages(true);
        } catch (Exception ignored) {}
    }

    private void saveCachedMessages() {
        JsonArray cache = new JsonArray();
        // Keeps only the newest MESSAGE_CACHE_LIMIT entries; with 45 messages, start is 15 and
        // items 15 to 44 are stored.
        int start = Math.max(0, messageList.size() - MESSAGE_CACHE_LIMIT);
        for (int i = start; i < messageList.size(); i++) cache.add(messageList.get(i));
        // The save time goes under the same key plus "_time" and is read by isCacheFresh; apply
        // writes in the background.
        getSharedPreferences("fiss_im_cache", MODE_PRIVATE)
                .edit()
                .putString(cacheKey(), cache.toString())
                .putLong(cacheKey() + "_time", System.currentTimeMillis())
                .apply();
    }

    private boolean isCacheFresh() {
        SharedPreferences pref = getSharedPreferences("fiss_im_cache", MODE_PRIVATE);
        long savedAt = pref.getLong(cacheKey() + "_time", 0L);
        // True only when the cache was saved less than 1000 ms ago; a missing time reads as 0 and
        // gives false.
        return System.currentTimeMillis() - savedAt < 1000L;
    }

    private String cacheKey() {
        // For user 7 in group 12 this yields "u_7_messages_group_12".
        return userCachePrefix() + "messages_" + type + "_" + chatId;
    }

    private String userCachePrefix() {
        String userId = FissApplication.get().session().userId();
        // Without a signed-in user id, cache entries share the "guest" prefix.
        if (userId == null || userId.isEmpty()) userId = "guest";
        return "u_" + userId + "_";
    }

    private void loadOlder() {
        // Needs a known oldestId, so paging back cannot start before the first messages are
        // present.
        if (loadingOlder || !hasOlder || oldestId <= 0) return;
        loadingOlder = true;
        // Height and scroll offset are read before the request so the view can hold its place once
        // older rows are inserted above.
        int oldHeight = messages.getHeight();
        int oldScrollY = scroll.getScrollY();
        status.setText(R.string.status_loading_earlier);
        ApiClient.get("im_messages", ApiClient.params("to_type", type, "to_id", chatId, "before_id", String.valueOf(oldestId), "limit", "30")).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result, String message) {
                // When the screen is closing, the result is dropped without touching views.
                if (isGone()) return;
                // Each item is put at index 0 by addMessageData, so walking this page from its
                // last item to its first keeps messageList oldest first.
                JsonArray list = array(result, "list");
                // Each item is inserted at index 0, so the page (oldest first, as the history) is
                // walked from its last item to keep messageList oldest first.
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).isJsonObject()) addMessageData(list.get(i).getAsJsonObject(), true);
                }
                // A full page of 30 suggests more may exist; a shorter page ends paging back.
                hasOlder = list.size() >= 30;
                loadingOlder = false;
                status.setText("");
                renderMessages(false);
                saveCachedMessages();
                // New scroll = added height + old offset. For an old height of 2000, a new height
                // of 3500 and an old offset of 10, it scrolls to 1510, keeping the same message at
                // the top. The height is read in a posted task rather than right after
                // renderMessages, when the new rows have not been measured yet.
                scroll.post(() -> scroll.scrollTo(0, Math.max(0, messages.getHeight() - oldHeight + oldScrollY)));
            }

            @Override
            public void onError(String message) {
                if (isGone()) return;
                loadingOlder = false;
                status.setText(message);
            }
        });
    }

    private boolean addMessageData(JsonObject data, boolean prepend) {
        long id = number(data, "id");
        // A positive id already in messageIds makes this return false without changes; a missing
        // or 0 id is always accepted.
        if (id > 0 && !messageIds.add(String.valueOf(id))) return false;
        // Adding ids 5 and then 3 leaves lastId at 5 and oldestId at 3; oldestId takes the first
        // id it sees while it is still 0 or below.
        lastId = Math.max(lastId, id);
        oldestId = oldestId <= 0 ? id : Math.min(oldestId, id);
        // prepend is used only by loadOlder; every other path appends.
        if (prepend) messageList.add(0, data); else messageList.add(data);
        return true;
    }

    /**
     * Redraws without moving the scroll position.
     */
    private void renderMessages() {
        renderMessages(false);
    }

    /**
     * Clears and rebuilds every row from messageList, so each change costs work in proportion to
     * the whole list. Does nothing once the activity is finishing or before the views exist.
     */
    private void renderMessages(boolean scrollToBottom) {
        if (isGone() || messages == null) return;
        messages.removeAllViews();
        // An empty list shows a placeholder in place of rows.
        if (messageList.isEmpty()) {
            TextView empty = txt("暂无消息", 13, getColor(R.color.fiss_subtle));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(40), 0, dp(40));
            messages.addView(empty, lp(MATCH_PARENT, WRAP_CONTENT));
            return;
        }
        long lastTime = 0L;
        for (JsonObject message : messageList) {
            long time = number(message, "created_at_ts");
            // created_at_ts is in seconds, as formatTime multiplies it by 1000. A divider goes
            // before the first message and before any message more than 300 seconds after the
            // previous one, so 1200 followed by 1600 gets a divider while 1000 followed by 1200
            // does not.
            if (lastTime == 0L || time - lastTime > 300L) {
                messages.addView(timeDivider(time), lp(MATCH_PARENT, WRAP_CONTENT));
            }
            addMessageView(message);
            lastTime = time;
        }
        if (scrollToBottom) scrollToBottom();
    }

    private void scrollToBottom() {
        // Posted so the scroll runs after the current work on the UI thread instead of during the
        // rebuild.
        scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    private boolean isNearBottom() {
        // Before the views exist it reports true, so callers act as if the user is at the bottom.
        if (scroll == null || messages == null) return true;
        // Pixels of content below the visible area; with content 3000, viewport 1500 and offset
        // 1450 the distance is 50, which counts as near when dp(72) is at least 50.
        int distance = messages.getHeight() - scroll.getHeight() - scroll.getScrollY();
        return distance <= dp(72);
    }

    private boolean isComposingMessage() {
        // Composing means the field has focus and holds at least one character; an empty focused
        // field does not count.
        return input != null && input.hasFocus() && input.getText() != null && input.getText().length() > 0;
    }

    private void addMessageView(JsonObject item) {
        // Own messages align right with no avatar, and others show an avatar at left; in groups
        // others also get a name row above the content.
        boolean mine = bool(item, "mine");
        LinearLayout row = linearH();
        row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
        row.setPadding(0, dp(6), 0, dp(6));
        if (!mine) row.addView(avatar(item), lp(dp(38), dp(38)));
        LinearLayout body = linearV();
        body.setPadding(mine ? 0 : dp(8), 0, 0, 0);
        if (!mine && "group".equals(type)) body.addView(nameRow(item));
        // A positive reply_to adds the quoted text above the content.
        if (number(item, "reply_to") > 0) body.addView(replyQuote(item));
        // Only "image" and "redpacket" get special views; any other content type, including none,
        // is shown as text.
        String contentType = text(item, "content_type");
        if ("image".equals(contentType)) body.addView(imageMessage(item));
        else if ("redpacket".equals(contentType)) body.addView(redPacketMessage(item, mine));
        else body.addView(textBubble(item, mine));
        row.addView(body, lp(WRAP_CONTENT, WRAP_CONTENT));
        // Long-pressing anywhere on the row opens the same action menu as the bubble.
        row.setOnLongClickListener(v -> {
            messageAction(item, mine);
            return true;
        });
        messages.addView(row, lp(MATCH_PARENT, WRAP_CONTENT));
    }

    private View timeDivider(long timestamp) {
        TextView time = txt(formatTime(timestamp), 11, getColor(R.color.fiss_subtle));
        time.setGravity(Gravity.CENTER);
        time.setPadding(0, dp(12), 0, dp(8));
        return time;
    }

    private View nameRow(JsonObject item) {
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, 0, 0, dp(3));
        // An empty nickname is replaced with a generic user label.
        row.addView(txt(text(item, "nickname").isEmpty() ? "FISS 用户" : text(item, "nickname"), 11, getColor(R.color.fiss_subtle)));
        String role = text(item, "sender_role");
        // Only owner and admin roles get a tag; any other role shows the name alone.
        if ("owner".equals(role) || "admin".equals(role)) {
            row.addView(roleTag("owner".equals(role) ? "群主" : "管理员", "owner".equals(role)));
        }
        return row;
    }

    private TextView replyQuote(JsonObject item) {
        // Quote text is the replied-to nickname, or a default label, then the replied-to content.
        TextView quote = txt(value(text(item, "reply_nickname"), "回复") + "：" + value(text(item, "reply_content"), ""), 11, getColor(R.color.fiss_muted));
        quote.setPadding(dp(9), dp(7), dp(9), dp(7));
        quote.setBackground(roundRect(Color.rgb(241, 245, 249), 6, 0, 0));
        return quote;
    }

    private TextView textBubble(JsonObject item, boolean mine) {
        // Edited messages get a suffix marker; own bubbles are blue with white text.
        TextView bubble = txt(text(item, "content") + (bool(item, "edited") ? "  已编辑" : ""), 15, mine ? Color.WHITE : getColor(R.color.fiss_text));
        bubble.setPadding(dp(12), dp(9), dp(12), dp(9));
        bubble.setMaxWidth(dp(280));
        bubble.setBackground(roundRect(mine ? getColor(R.color.fiss_blue) : Color.WHITE, 12, 1, mine ? getColor(R.color.fiss_blue) : Color.rgb(227, 232, 239)));
        bubble.setOnLongClickListener(v -> {
            messageAction(item, mine);
            return true;
        });
        return bubble;
    }

    private ImageView imageMessage(JsonObject item) {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Glide is given the application context, so the load follows the application's lifecycle
        // rather than this activity's.
        Glide.with(getApplicationContext()).load(text(item, "content")).into(image);
        // Tapping opens a full preview, and the image URL stored as the message content is passed
        // as "url".
        image.setOnClickListener(v -> {
            Intent intent = new Intent(this, ImagePreviewActivity.class);
            intent.putExtra("url", text(item, "content"));
            startActivity(intent);
        });
        image.setOnLongClickListener(v -> {
            messageAction(item, bool(item, "mine"));
            return true;
        });
        image.setBackground(roundRect(Color.WHITE, 8, 0, 0));
        // Clipping to the outline makes the image follow the rounded background shape.
        image.setClipToOutline(true);
        image.setLayoutParams(lp(dp(180), dp(180)));
        return image;
    }

    private View redPacketMessage(JsonObject item, boolean mine) {
        LinearLayout card = linearH();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Own packets start from a different colour than others' but share the same end colour.
        card.setBackground(gradient(mine ? Color.rgb(239, 68, 68) : Color.rgb(249, 115, 22), Color.rgb(220, 38, 38), 12));
        TextView icon = txt("🧧", 28, Color.WHITE);
        card.addView(icon, lp(dp(42), dp(52)));
        LinearLayout info = linearV();
        TextView bless = txt(value(text(item, "red_packet_bless"), "恭喜发财，大吉大利"), 14, Color.WHITE);
        bless.setTypeface(null, android.graphics.Typeface.BOLD);
        info.addView(bless);
        info.addView(txt("FISS FC币红包", 11, Color.argb(220, 255, 255, 255)));
        card.addView(info, lp(dp(180), WRAP_CONTENT));
        card.addView(txt("›", 24, Color.WHITE));
        // Tap tries to grab the packet; long-press only shows who has grabbed it.
        card.setOnClickListener(v -> grabRedPacket(text(item, "red_packet_id")));
        card.setOnLongClickListener(v -> {
            redPacketDetail(text(item, "red_packet_id"));
            return true;
        });
        return card;
    }

    private FrameLayout avatar(JsonObject item) {
        FrameLayout frame = new FrameLayout(this);
        // Bots show a robot symbol; others show the first letter of their nickname.
        TextView text = txt(bool(item, "is_bot") ? "🤖" : initial(text(item, "nickname")), 14, getColor(R.color.fiss_blue));
        text.setGravity(Gravity.CENTER);
        text.setTypeface(null, android.graphics.Typeface.BOLD);
        text.setBackground(circle(bool(item, "is_bot") ? Color.rgb(224, 242, 254) : Color.rgb(232, 240, 255)));
        frame.addView(text, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        String avatar = text(item, "avatar_url");
        // The loaded picture is stacked over the letter, so the letter shows until the image loads
        // and stays visible if the URL is empty.
        if (!avatar.isEmpty()) {
            ImageView image = new ImageView(this);
            Glide.with(getApplicationContext()).load(avatar).circleCrop().into(image);
            frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // Tap opens user actions; long-press inserts a mention of this sender.
        frame.setOnClickListener(v -> openUserAction(item));
        frame.setOnLongClickListener(v -> {
            atUser(item);
            return true;
        });
        return frame;
    }

    private void messageAction(JsonObject item, boolean mine) {
        String contentType = text(item, "content_type");
        List<String> actions = new ArrayList<>();
        // Copy is offered for text-like messages and copy-link for images; red packets offer
        // neither.
        if (!"image".equals(contentType) && !"redpacket".equals(contentType)) actions.add("复制");
        if ("image".equals(contentType)) actions.add("复制图片链接");
        actions.add("引用");
        // Editing is limited to one's own text messages, while recall covers all one's own
        // messages.
        if (mine && !"image".equals(contentType) && !"redpacket".equals(contentType)) actions.add("编辑");
        if (mine) actions.add("撤回");
        // Delete is offered only in groups, on other users' non-bot messages.
        if ("group".equals(type) && !mine && !bool(item, "is_bot")) actions.add("删除");
        String[] values = actions.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setItems(values, (dialog, which) -> {
                    // Actions are matched by label text, so the labels here must match those added
                    // above.
                    String action = values[which];
                    if ("复制".equals(action) || "复制图片链接".equals(action)) copyText(text(item, "content"));
                    else if ("引用".equals(action)) {
                        replyTo = item;
                        editingMessage = null;
                        updateReplyBar();
                    } else if ("编辑".equals(action)) {
                        editingMessage = item;
                        replyTo = null;
                        input.setText(text(item, "content"));
                        input.setSelection(input.length());
                        updateReplyBar();
                    } else {
                        String api = "撤回".equals(action) ? "im_message_recall" : "im_message_delete";
                        ApiClient.post(api, ApiClient.params("message_id", text(item, "id")))
                                .enqueue(new ApiCallback() {
                                    @Override
                                    public void onSuccess(JsonObject result, String message) {
                                        // On success the message is dropped locally and the cache
                                        // rewritten, so it does not come back from the cache when
                                        // the chat is reopened.
                                        removeMessage(number(item, "id"));
                                        renderMessages();
                                        saveCachedMessages();
                                    }

                                    @Override
                                    public void onError(String message) {
                                        status.setText(message);
                                    }
                                });
                    }
                }).show();
    }

    private void sendText() {
        // One send at a time; the flag is shared with image sending.
        if (sending) return;
        String content = input.getText().toString().trim();
        // Whitespace-only input is ignored without any feedback.
        if (content.isEmpty()) return;
        sending = true;
        if (sendButton != null) {
            sendButton.setEnabled(false);
            sendButton.setText(R.string.status_sending);
        }
        status.setText(R.string.status_sending);
        // Edits reload the whole history on success because poll only fetches ids after lastId and
        // would never bring back the changed message.
        if (editingMessage != null) {
            ApiClient.post("im_message_edit", ApiClient.params("message_id", text(editingMessage, "id"), "content", content))
                    .enqueue(new ApiCallback() {
                        @Override
                        public void onSuccess(JsonObject result, String message) {
                            finishSending();
                            editingMessage = null;
                            input.setText("");
                            updateReplyBar();
                            loadHistory();
                        }

                        @Override
                        public void onError(String message) {
                            finishSending();
                            status.setText(message);
                        }
                    });
            return;
        }
        // Built as a flat list of alternating keys and values so reply_to can be added only when a
        // quote is set.
        List<String> pairs = new ArrayList<>();
        pairs.add("to_type"); pairs.add(type);
        pairs.add("to_id"); pairs.add(chatId);
        pairs.add("content_type"); pairs.add("text");
        pairs.add("content"); pairs.add(content);
        if (replyTo != null) {
            pairs.add("reply_to");
            pairs.add(text(replyTo, "id"));
        }
        ApiClient.post("im_send", ApiClient.params(pairs.toArray())).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result, String message) {
                finishSending();
                input.setText("");
                replyTo = null;
                updateReplyBar();
                status.setText("");
                // Polling right after the send brings the new message back from the server instead
                // of inserting a local copy.
                poll();
            }

            @Override
            public void onError(String message) {
                // On failure the input, quote and flags other than sending stay as they were, so
                // the user can retry.
                finishSending();
                status.setText(message);
            }
        });
    }

    private void sendImage(Uri uri) {
        // A null Uri means the picker was cancelled.
        if (uri == null || sending) return;
        sending = true;
        if (sendButton != null) {
            sendButton.setEnabled(false);
            sendButton.setText(R.string.status_sending);
        }
        status.setText(R.string.status_uploading_image);
        try {
            // The picked content is copied to a cache file before upload; copy failures land in
            // the catch below.
            File file = MediaFiles.copyToCache(this, uri, "chat.jpg");
            ApiClient.upload("im_upload", "image", file, MediaFiles.mimeType(this, uri, "image/jpeg"), null).enqueue(new ApiCallback() {
                @Override
                public void onSuccess(JsonObject result, String message) {
                    String imageUrl = text(result, "url");
                    // The temporary file is deleted on success and on error.
                    file.delete();
                    // An upload that returns no URL is treated as a failure and sends nothing.
                    if (imageUrl.isEmpty()) {
                        finishSending();
                        status.setText(R.string.error_image_upload);
                    } else {
                        // sending stays true until sendImageMessage finishes, covering both the
                        // upload and the send.
                        sendImageMessage(imageUrl);
                    }
                }

                @Override
                public void onError(String message) {
                    file.delete();
                    finishSending();
                    status.setText(message);
                }
            });
        } catch (Exception e) {
            finishSending();
            status.setText("图片读取失败：" + e.getMessage());
        }
    }

    private void sendImageMessage(String imageUrl) {
        // The uploaded URL is sent as the message content with type "image".
        ApiClient.post("im_send", ApiClient.params(
                "to_type", type,
                "to_id", chatId,
                "content_type", "image",
                "content", imageUrl)).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result, String message) {
                finishSending();
                status.setText("");
                poll();
            }

            @Override
            public void onError(String message) {
                finishSending();
                status.setText(message);
            }
        });
    }

    private void poll() {
        // Skipped while a poll is in flight or a history reload is replacing the list.
        if (polling || historyLoading) return;
        // Position and typing state are sampled before the request, so the decision reflects what
        // the user was doing when the poll started.
        boolean keepBottom = isNearBottom();
        boolean composing = isComposingMessage();
        polling = true;
        // after_id asks only for messages newer than lastId, up to 200 per poll.
        ApiClient.get("im_messages", ApiClient.params("to_type", type, "to_id", chatId, "after_id", String.valueOf(lastId), "limit", "200")).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result, String message) {
                // Cleared before the isGone check so the flag cannot stay stuck.
                polling = false;
                if (isGone()) return;
                JsonArray list = array(result, "list");
                long newest = lastId;
                boolean changed = false;
                boolean hasIncoming = false;
                boolean hasMine = false;
                for (JsonElement element : list) {
                    if (!element.isJsonObject()) continue;
                    JsonObject item = element.getAsJsonObject();
                    long id = number(item, "id");
                    // Compared with lastId from before this batch; addMessageData raises lastId as
                    // items are added, so this must be read first.
                    boolean isNew = id > lastId;
                    newest = Math.max(newest, id);
                    // Messages for other chats are skipped; for the rest, duplicates return false
                    // and do not count as a change.
                    if (belongsToCurrentChat(item) && addMessageData(item, false)) {
                        changed = true;
                        if (isNew && bool(item, "mine")) hasMine = true;
                        if (isNew && !bool(item, "mine")) hasIncoming = true;
                    }
                }
                // Advances past every id in the response, including skipped ones, so they are not
                // requested again.
                lastId = newest;
                if (changed) {
                    // Own messages always scroll to the bottom; others do so only if the user was
                    // near the bottom and not typing, and otherwise the pill appears.
                    boolean shouldScroll = hasMine || (keepBottom && !composing);
                    renderMessages(shouldScroll);
                    saveCachedMessages();
                    if (!shouldScroll && newMessageBtn != null) newMessageBtn.setVisibility(View.VISIBLE);
                }
                // Sound plays only for new messages from others and only when this chat is not
                // muted.
                if (hasIncoming && !isMuted()) playMessageSound();
                // Marks read under the same conditions that scroll the list to the bottom.
                if (hasMine || (keepBottom && !composing)) markRead();
            }

            @Override
            public void onError(String message) {
                polling = false;
            }
        });
    }

    private void finishSending() {
        // Resets the shared sending state and restores the button label.
        sending = false;
        if (sendButton != null) {
            sendButton.setEnabled(true);
            sendButton.setText(R.string.send);
        }
    }

    private TextView sendButton;
    /**
     * Bottom navigation inset last seen by applyBottomInsets.
     */
    private int navBottomInset;

    private void loadAnnouncement() {
        // Group metadata exists only for groups.
        if (!"group".equals(type)) return;
        SharedPreferences pref = getSharedPreferences("fiss_im_cache", MODE_PRIVATE);
        // Scoped by user and group so accounts do not share metadata.
        String cacheKey = userCachePrefix() + "group_meta_" + chatId;
        String cached = pref.getString(cacheKey, "");
        long cachedAt = pref.getLong(cacheKey + "_at", 0L);
        // Cached metadata is applied at once; unreadable JSON is ignored.
        if (!cached.isEmpty()) {
            try {
                JsonElement element = JsonParser.parseString(cached);
                if (element.isJsonObject()) applyGroupMeta(element.getAsJsonObject());
            } catch (Exception ignored) {}
        }
        // A fetch within the last 60 seconds skips the network; for example, a save 30 seconds ago
        // means no request.
        if (cachedAt > 0 && System.currentTimeMillis() - cachedAt < 60_000L) return;
        // im_boot returns all groups; findGroup picks this one, and an error leaves whatever the
        // cache applied.
        ApiClient.get("im_boot", null).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result, String message) {
                if (isGone()) return;
                JsonObject item = findGroup(result);
                if (item == null) return;
                getSharedPreferences("fiss_im_cache", MODE_PRIVATE)
                        .edit()
                        .putString(cacheKey, item.toString())
                        .putLong(cacheKey + "_at", System.currentTimeMillis())
                        .apply();
                applyGroupMeta(item);
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    private void applyGroupMeta(JsonObject item) {
        if (isGone()) return;
        // A missing or 0 allow_view_profile disables viewing profiles from this group.
        allowViewProfile = number(item, "allow_view_profile") != 0;
        groupRole = value(text(item, "role"), "member");
        isOfficial = "official".equals(text(item, "type"));
        // Only here can the red packet button become visible.
        redPacketBtn.setVisibility(canSendRedPacket() ? View.VISIBLE : View.GONE);
        String announcement = text(item, "announcement");
        // An empty announcement shows no dialog.
        if (!announcement.isEmpty()) showAnnouncementIfNeeded(announcement);
    }

    private JsonObject findGroup(JsonObject result) {
        List<JsonObject> groups = new ArrayList<>();
        // The official group is checked first, then the groups list; ids are matched as text.
        if (result.has("official") && result.get("official").isJsonObject()) groups.add(result.getAsJsonObject("official"));
        for (JsonElement element : array(result, "groups")) if (element.isJsonObject()) groups.add(element.getAsJsonObject());
        for (JsonObject item : groups) if (chatId.equals(text(item, "id"))) return item;
        return null;
    }

    private void showAnnouncementIfNeeded(String announcement) {
        if (isGone()) return;
        // This key is scoped by chat only, not by user.
        SharedPreferences pref = getSharedPreferences("fiss_im", MODE_PRIVATE);
        String key = "announce_" + chatId;
        String shown = pref.getString(key, "");
        // An announcement is shown until its text is acknowledged; a changed text shows it again.
        if (announcement.equals(shown)) return;
        new AlertDialog.Builder(this)
                .setTitle("群公告")
                .setMessage(announcement)
                .setPositiveButton("知道了", (dialog, which) -> pref.edit().putString(key, announcement).apply())
                .show();
    }

    private void openAtList() {
        ApiClient.get("im_group_members", ApiClient.params("group_id", chatId)).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result, String message) {
                if (isGone()) return;
                // Members are read from "list" when it is not empty, else from "data".
                showAtDialog(array(result, "list").size() > 0 ? array(result, "list") : array(result, "data"));
            }

            @Override
            public void onError(String message) {
                if (!isGone()) status.setText(message);
            }
        });
    }

    private void showAtDialog(JsonArray list) {
        if (isGone()) return;
        Dialog dialog = bottomDialog();
        LinearLayout root = linearV();
        root.setPadding(dp(16), dp(16), dp(16), dp(22));
        root.setBackgroundColor(Color.WHITE);
        TextView title = txt("选择 @ 成员", 16, getColor(R.color.fiss_text));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);
        ScrollView sv = new ScrollView(this);
        LinearLayout box = linearV();
        sv.addView(box);
        for (JsonElement element : list) {
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            LinearLayout row = linearH();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(10), 0, dp(10));
            row.addView(simpleAvatar(value(text(item, "nickname"), "FISS 用户"), text(item, "avatar_url")), lp(dp(42), dp(42)));
            TextView name = txt(value(text(item, "nickname"), "FISS 用户"), 14, getColor(R.color.fiss_text));
            name.setPadding(dp(12), 0, 0, 0);
            row.addView(name, lp(0, WRAP_CONTENT, 1));
            row.setOnClickListener(v -> {
                // Appends the mention with a trailing space and closes the sheet.
                input.append("@" + value(text(item, "nickname"), "FISS 用户") + " ");
                dialog.dismiss();
            });
            box.addView(row);
        }
        root.addView(sv, lp(MATCH_PARENT, dp(360)));
        dialog.setContentView(root);
        showBottom(dialog);
    }

    private void openUserAction(JsonObject item) {
        // No menu for one's own messages, messages without a positive sender id, or bots.
        if (bool(item, "mine") || number(item, "from_user") <= 0 || bool(item, "is_bot")) return;
        List<String> actions = new ArrayList<>();
        // Direct chats always allow viewing the profile; groups only when their metadata allows
        // it.
        if (!"group".equals(type) || allowViewProfile) actions.add("查看主页");
        actions.add("加好友");
        actions.add("私信");
        String[] values = actions.toArray(new String[0]);
        new AlertDialog.Builder(this).setItems(values, (dialog, which) -> {
            String action = values[which];
            String userId = text(item, "from_user");
            if ("查看主页".equals(action)) {
                Intent intent = new Intent(this, UserProfileActivity.class);
                intent.putExtra("user_id", userId);
                startActivity(intent);
            } else if ("加好友".equals(action)) {
                ApiClient.post("im_friend_add", ApiClient.params("user_id", userId)).enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(JsonObject result, String message) {
                        status.setText(R.string.status_friend_request_sent);
                    }

                    @Override
                    public void onError(String message) {
                        status.setText(message);
                    }
                });
            } else {
                // Starting a private chat opens another instance of this screen with the sender as
                // the peer.
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("type", "user");
                intent.putExtra("id", userId);
                intent.putExtra("name", value(text(item, "nickname"), "聊天"));
                startActivity(intent);
            }
        }).show();
    }

    private void openRedPacketSend() {
        // Guards direct calls as well as the button, which is hidden when this is false.
        if (!canSendRedPacket()) return;
        Dialog dialog = bottomDialog();
        LinearLayout sheet = linearV();
        sheet.setPadding(dp(18), dp(18), dp(18), dp(22));
        sheet.setBackgroundColor(Color.WHITE);
        TextView title = txt("发 FISS FC币红包", 17, getColor(R.color.fiss_text));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        sheet.addView(title);
        // Only the amount field allows decimals.
        EditText amount = field("FC币总额，例如 100", true);
        EditText count = field("红包个数，例如 10", false);
        EditText bless = field("祝福语", false);
        sheet.addView(amount, marginLp(MATCH_PARENT, dp(48), 0, dp(16), 0, 0));
        sheet.addView(count, marginLp(MATCH_PARENT, dp(48), 0, dp(12), 0, 0));
        sheet.addView(bless, marginLp(MATCH_PARENT, dp(48), 0, dp(12), 0, 0));
        TextView hint = txt("拼手气红包：FC币随机分配，每人限领 1 个，24 小时未领完自动退回", 11, getColor(R.color.fiss_subtle));
        hint.setPadding(0, dp(10), 0, dp(12));
        sheet.addView(hint);
        TextView submit = txt("塞进红包", 15, Color.WHITE);
        submit.setGravity(Gravity.CENTER);
        submit.setTypeface(null, android.graphics.Typeface.BOLD);
        submit.setBackground(roundRect(Color.rgb(249, 115, 22), 12, 0, 0));
        // The flag and the disabled button block double submits; sendRedPacket resets both on any
        // failure.
        submit.setOnClickListener(v -> {
            if (redPacketSending) return;
            redPacketSending = true;
            submit.setEnabled(false);
            submit.setText(R.string.status_sending);
            sendRedPacket(amount.getText().toString(), count.getText().toString(), bless.getText().toString(), dialog, submit);
        });
        sheet.addView(submit, lp(MATCH_PARENT, dp(50)));
        dialog.setContentView(sheet);
        showBottom(dialog);
    }

    private void sendRedPacket(String amountText, String countText, String blessText, Dialog dialog, TextView submit) {
        double amount;
        int count;
        // Any unparsable amount or count, including empty fields, restores the button and reports
        // the error.
        try {
            amount = Double.parseDouble(amountText);
            count = Integer.parseInt(countText);
        } catch (Exception e) {
            redPacketSending = false;
            submit.setEnabled(true);
            submit.setText(R.string.action_put_into_redpacket);
            status.setText(R.string.error_redpacket_amount);
            return;
        }
        // Rules: amount at least 1, count from 1 to 200, and at least 0.01 per packet, with a
        // 0.0001 tolerance for floating-point error. Amount 1 with count 100 passes (1.0001 is not
        // below 1.0); amount 1 with count 200 fails (1.0001 is below 2.0).
        if (amount < 1 || count < 1 || count > 200 || amount + 0.0001 < count * 0.01) {
            redPacketSending = false;
            submit.setEnabled(true);
            submit.setText(R.string.action_put_into_redpacket);
            status.setText(R.string.error_redpacket_rule);
            return;
        }
        // The amount is sent via String.valueOf on a double, so 100 becomes "100.0".
        ApiClient.post("im_red_packet_send", ApiClient.params("group_id", chatId, "total_points", String.valueOf(amount), "total_count", String.valueOf(count), "bless", blessText.trim()))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(JsonObject result, String message) {
                        // The submit button is not reset on success because the dialog is
                        // dismissed.
                        redPacketSending = false;
                        dialog.dismiss();
                        poll();
                    }

                    @Override
                    public void onError(String message) {
                        redPacketSending = false;
                        submit.setEnabled(true);
                        submit.setText(R.string.action_put_into_redpacket);
                        status.setText(message);
                    }
                });
    }

    private void grabRedPacket(String packetId) {
        // Packets without an id do nothing.
        if (packetId.isEmpty()) return;
        ApiClient.post("im_red_packet_grab", ApiClient.params("packet_id", packetId)).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result, String message) {
                // The grabbed amount is shown only when the response carries one.
                if (result.has("amount")) status.setText("抢到 " + text(result, "amount") + " FC币");
                // Detail included in the response is shown directly; otherwise a second request
                // fetches it.
                JsonObject detail = result.has("detail") && result.get("detail").isJsonObject() ? result.getAsJsonObject("detail") : null;
                if (detail != null) showRedPacketDetail(detail);
                else redPacketDetail(packetId);
            }

            @Override
            public void onError(String message) {
                // A failed grab still shows the packet detail, so the user can see who has grabbed
                // it.
                status.setText(message);
                redPacketDetail(packetId);
            }
        });
    }

    private void redPacketDetail(String packetId) {
        if (packetId.isEmpty()) return;
        ApiClient.get("im_red_packet_detail", ApiClient.params("packet_id", packetId)).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result, String message) {
                // Results that arrive after the screen closes are dropped.
                if (!isGone()) showRedPacketDetail(result);
            }

            @Override
            public void onError(String message) {
                if (!isGone()) status.setText(message);
            }
        });
    }

    private void showRedPacketDetail(JsonObject detail) {
        if (isGone()) return;
        Dialog dialog = new Dialog(this);
        LinearLayout root = linearV();
        root.setPadding(dp(18), dp(18), dp(18), dp(18));
        root.setBackground(gradient(Color.rgb(251, 146, 60), Color.rgb(249, 115, 22), 18));
        TextView sender = txt(value(text(detail, "sender_name"), "FISS 用户") + " 的红包", 13, Color.WHITE);
        sender.setGravity(Gravity.CENTER);
        root.addView(sender);
        TextView bless = txt(value(text(detail, "bless"), "恭喜发财，大吉大利"), 18, Color.WHITE);
        bless.setGravity(Gravity.CENTER);
        bless.setTypeface(null, android.graphics.Typeface.BOLD);
        bless.setPadding(0, dp(6), 0, dp(10));
        root.addView(bless);
        // The user's own amount is shown only when the detail says this user has grabbed one.
        if (bool(detail, "grabbed")) {
            TextView mine = txt(String.format(Locale.US, "%.2f FC币", doubleNum(detail, "my_amount")), 24, Color.WHITE);
            mine.setGravity(Gravity.CENTER);
            mine.setTypeface(null, android.graphics.Typeface.BOLD);
            root.addView(mine);
        }
        // Grabbed count is the number of records; totals fall back to "0" when missing.
        TextView info = txt("已领取 " + array(detail, "records").size() + "/" + value(text(detail, "total_count"), "0") + " 个 · 共 " + value(text(detail, "total_points"), "0") + " FC币", 12, Color.WHITE);
        info.setGravity(Gravity.CENTER);
        info.setPadding(0, dp(8), 0, dp(10));
        root.addView(info);
        ScrollView sv = new ScrollView(this);
        LinearLayout list = linearV();
        list.setBackground(roundRect(Color.WHITE, 12, 0, 0));
        for (JsonElement element : array(detail, "records")) {
            if (!element.isJsonObject()) continue;
            list.addView(redPacketRecord(element.getAsJsonObject()));
        }
        sv.addView(list);
        root.addView(sv, lp(MATCH_PARENT, dp(250)));
        TextView close = txt("关闭", 14, Color.rgb(180, 83, 9));
        close.setGravity(Gravity.CENTER);
        close.setTypeface(null, android.graphics.Typeface.BOLD);
        close.setPadding(0, dp(12), 0, 0);
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(close, lp(MATCH_PARENT, dp(48)));
        dialog.setContentView(root);
        dialog.getWindow();
        // The window is adjusted after show; the transparent background lets the gradient's
        // rounded corners show, and the width is fixed at 310dp.
        dialog.show();
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(dp(310), WRAP_CONTENT);
        }
    }

    private View redPacketRecord(JsonObject item) {
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(9), dp(10), dp(9));
        row.addView(simpleAvatar(value(text(item, "nickname"), "F"), text(item, "avatar_url")), lp(dp(34), dp(34)));
        TextView name = txt(value(text(item, "nickname"), "FISS 用户"), 13, getColor(R.color.fiss_text));
        name.setPadding(dp(8), 0, 0, 0);
        row.addView(name, lp(0, WRAP_CONTENT, 1));
        // Only an is_best value of exactly 1 adds the best-luck tag.
        if (number(item, "is_best") == 1) row.addView(roleTag("手气最佳", true));
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        TextView amount = txt(String.format(Locale.US, "%.2f", doubleNum(item, "amount")), 13, Color.rgb(239, 68, 68));
        amount.setTypeface(null, android.graphics.Typeface.BOLD);
        row.addView(amount);
        return row;
    }

    private void toggleSearch() {
        showSearch = !showSearch;
        searchBar.setVisibility(showSearch ? View.VISIBLE : View.GONE);
        // Hiding the bar through the toggle also clears the keyword and matches.
        if (!showSearch) closeSearch();
    }

    private void closeSearch() {
        showSearch = false;
        searchBar.setVisibility(View.GONE);
        searchInput.setText("");
        // searchIndex is not reset here; the next doSearch sets it to -1.
        searchMatches.clear();
        searchCount.setText("");
    }

    private void doSearch() {
        searchMatches.clear();
        searchIndex = -1;
        // Matching ignores case using Locale.ROOT, so results do not depend on the device
        // language.
        String keyword = searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (keyword.isEmpty()) {
            searchCount.setText("");
            return;
        }
        for (JsonObject item : messageList) {
            // Messages with no content_type count as text; images and red packets are never
            // matched.
            if (!"text".equals(value(text(item, "content_type"), "text"))) continue;
            if (text(item, "content").toLowerCase(Locale.ROOT).contains(keyword)) searchMatches.add(number(item, "id"));
        }
        // Shows "1/n" before any jump has been made.
        searchCount.setText(searchMatches.isEmpty() ? "无" : "1/" + searchMatches.size());
    }

    private void prevMatch() {
        if (searchMatches.isEmpty()) {
            doSearch();
            return;
        }
        // Moves back with wrap-around: with 3 matches, index 0 or the initial -1 goes to 2.
        searchIndex = (searchIndex <= 0 ? searchMatches.size() : searchIndex) - 1;
        goMatch(searchMatches.get(searchIndex));
    }

    private void nextMatch() {
        // With no matches yet, the first tap only runs the search and does not jump.
        if (searchMatches.isEmpty()) {
            doSearch();
            return;
        }
        // Moves forward with wrap-around: -1 goes to 0, and 2 goes to 0 when there are 3 matches.
        searchIndex = (searchIndex + 1) % searchMatches.size();
        goMatch(searchMatches.get(searchIndex));
    }

    private void goMatch(long id) {
        searchCount.setText((searchIndex + 1) + "/" + searchMatches.size());
        for (int i = 0; i < messageList.size(); i++) {
            if (number(messageList.get(i), "id") == id) {
                final int index = i;
                // Scrolls to the message's list index times 72dp, so index 10 targets dp(720); the
                // offset is not measured from actual rows.
                scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, index * dp(72))));
                return;
            }
        }
    }

    private void toggleMute() {
        SharedPreferences pref = getSharedPreferences("fiss_im", MODE_PRIVATE);
        String key = muteKey();
        // Flips the saved flag and shows the new state in both the icon and the status line.
        boolean muted = !pref.getBoolean(key, false);
        pref.edit().putBoolean(key, muted).apply();
        muteBtn.setText(muted ? "🔕" : "🔔");
        status.setText(muted ? "已开启免打扰" : "已关闭免打扰");
    }

    private void playMessageSound() {
        ImSound.play(this);
    }

    private boolean isMuted() {
        return getSharedPreferences("fiss_im", MODE_PRIVATE).getBoolean(muteKey(), false);
    }

    private String muteKey() {
        // Scoped by chat type and id but not by user.
        return "mute_" + type + "_" + chatId;
    }

    private boolean canSendRedPacket() {
        // Requires all three: a group chat, an official group, and an owner or admin role.
        return "group".equals(type) && isOfficial && ("owner".equals(groupRole) || "admin".equals(groupRole));
    }

    private boolean isGone() {
        // Asynchronous callbacks check this before touching views, since responses may arrive
        // after the screen has closed.
        return isFinishing() || isDestroyed();
    }

    private void atUser(JsonObject item) {
        String name = text(item, "nickname");
        // Senders without a nickname cannot be mentioned this way.
        if (!name.isEmpty()) input.append("@" + name + " ");
    }

    private void cancelReply() {
        replyTo = null;
        editingMessage = null;
        // Also clears the input, which drops any edit draft along with the reply.
        input.setText("");
        updateReplyBar();
    }

    private void updateReplyBar() {
        // Editing takes precedence over quoting in the bar text.
        if (editingMessage != null) {
            replyText.setText(R.string.title_edit_message);
            replyBar.setVisibility(View.VISIBLE);
        } else if (replyTo == null) {
            replyBar.setVisibility(View.GONE);
        } else {
            replyText.setText("回复 " + value(text(replyTo, "nickname"), "FISS 用户") + "：" + text(replyTo, "content"));
            replyBar.setVisibility(View.VISIBLE);
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, GroupSettingsActivity.class);
        intent.putExtra("group_id", chatId);
        startActivity(intent);
    }

    private void openChatUserProfile() {
        // "0" is the default chat id when no id extra was given, and it opens nothing.
        if (!"user".equals(type) || "0".equals(chatId)) return;
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user_id", chatId);
        startActivity(intent);
    }

    private void markRead() {
        // lastId is copied first so the value checked, stored and sent is the same.
        long currentLastId = lastId;
        if (currentLastId <= markedReadId) return;
        // Stored before the request, so a failed request is not retried until lastId grows.
        markedReadId = currentLastId;
        ApiClient.post("im_mark_read", ApiClient.params("to_type", type, "to_id", chatId, "last_id", String.valueOf(currentLastId)))
                .enqueue(silent());
    }

    private ApiCallback silent() {
        // For requests whose outcome the screen does not show.
        return new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result, String message) {}

            @Override
            public void onError(String message) {}
        };
    }

    private boolean belongsToCurrentChat(JsonObject item) {
        // to_type must match the chat type before ids are compared.
        if (!type.equals(text(item, "to_type"))) return false;
        if ("group".equals(type)) return chatId.equals(text(item, "to_id"));
        long from = number(item, "from_user");
        long to = number(item, "to_id");
        // For direct chats, a message belongs here when the peer is either the sender or the
        // recipient.
        long id = Long.parseLong(chatId);
        return from == id || to == id;
    }

    private void removeMessage(long id) {
        // Iterates backwards so removing an entry does not skip the next one.
        for (int i = messageList.size() - 1; i >= 0; i--) {
            if (number(messageList.get(i), "id") == id) messageList.remove(i);
        }
        // Freeing the id lets the same message be added again if a later fetch returns it.
        messageIds.remove(String.valueOf(id));
    }

    private void copyText(String content) {
        // Empty content copies nothing and shows no status.
        if (content == null || content.isEmpty()) return;
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("FISS", content));
        status.setText(R.string.status_copied);
    }

    private TextView topButton(String value) {
        TextView button = txt(value, 18, getColor(R.color.fiss_muted));
        button.setGravity(Gravity.CENTER);
        return button;
    }

    private TextView inputButton(String value) {
        TextView button = txt(value, 20, getColor(R.color.fiss_muted));
        button.setGravity(Gravity.CENTER);
        return button;
    }

    private TextView circleBtn(String value) {
        TextView button = txt(value, 14, getColor(R.color.fiss_blue));
        button.setGravity(Gravity.CENTER);
        button.setBackground(circle(Color.rgb(234, 242, 255)));
        return button;
    }

    private TextView roleTag(String text, boolean owner) {
        TextView tag = txt(text, 10, owner ? Color.rgb(180, 83, 9) : getColor(R.color.fiss_blue));
        tag.setPadding(dp(5), dp(1), dp(5), dp(1));
        tag.setBackground(roundRect(owner ? Color.rgb(254, 243, 199) : Color.rgb(234, 242, 255), 5, 0, 0));
        return tag;
    }

    private EditText field(String hint, boolean number) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTextSize(14);
        field.setSingleLine(true);
        field.setPadding(dp(12), 0, dp(12), 0);
        // The numeric type shows a number keypad that also allows a decimal point.
        field.setInputType(number ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
        field.setBackground(roundRect(getColor(R.color.fiss_bg), 10, 1, Color.rgb(227, 232, 239)));
        return field;
    }

    private FrameLayout simpleAvatar(String name, String url) {
        FrameLayout frame = new FrameLayout(this);
        TextView text = txt(initial(name), 13, getColor(R.color.fiss_blue));
        text.setGravity(Gravity.CENTER);
        text.setTypeface(null, android.graphics.Typeface.BOLD);
        text.setBackground(circle(Color.rgb(232, 240, 255)));
        frame.addView(text, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // With no URL, only the letter circle is shown.
        if (url != null && !url.isEmpty()) {
            ImageView image = new ImageView(this);
            Glide.with(getApplicationContext()).load(url).circleCrop().into(image);
            frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        return frame;
    }

    private Dialog bottomDialog() {
        Dialog dialog = new Dialog(this);
        // The no-title feature must be requested before content is set, so this runs first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void showBottom(Dialog dialog) {
        // Window size and gravity are applied after show, so the sheet spans the width and sits at
        // the bottom.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(MATCH_PARENT, WRAP_CONTENT);
        }
    }

    private JsonArray array(JsonObject data, String name) {
        // Missing or non-array fields give an empty array, so callers can loop without checks.
        return data.has(name) && data.get(name).isJsonArray() ? data.getAsJsonArray(name) : new JsonArray();
    }

    private String text(JsonObject data, String name) {
        return ApiCallback.text(data, name);
    }

    private long number(JsonObject data, String name) {
        // A missing, null or non-numeric field yields 0, which callers treat as absent.
        try { return data.get(name).getAsLong(); } catch (Exception ignored) { return 0; }
    }

    private double doubleNum(JsonObject data, String name) {
        try { return data.get(name).getAsDouble(); } catch (Exception ignored) { return 0; }
    }

    private boolean bool(JsonObject data, String name) {
        // When reading a boolean throws, for example because the key is absent, the field counts
        // as true only if its text is "1".
        try { return data.get(name).getAsBoolean(); } catch (Exception e) { return "1".equals(text(data, name)); }
    }

    private String value(String text, String defaultValue) {
        return text == null || text.isEmpty() ? defaultValue : text;
    }

    private String initial(String text) {
        // Empty names give "F"; otherwise the first character, upper-cased.
        return text == null || text.isEmpty() ? "F" : text.substring(0, 1).toUpperCase();
    }

    private String formatTime(long timestamp) {
        if (timestamp <= 0) return "";
        // Timestamps are in seconds and are multiplied to milliseconds; 0 or less gives an empty
        // label.
        return new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(new Date(timestamp * 1000L));
    }

    private LinearLayout.LayoutParams marginLp(int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = lp(width, height);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    private GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private GradientDrawable gradient(int start, int end, int radiusDp) {
        // The gradient runs from the top-left to the bottom-right corner, with the radius given in
        // dp.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }
}
