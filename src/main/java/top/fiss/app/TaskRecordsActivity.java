/*
 * Shows one of four server lists, chosen by the "mode" intent extra, and gives each row the
 * actions that mode allows. Published tasks open a menu to view details, pin or delete. Accepted
 * tasks that can still be submitted open TaskSubmitActivity. Pending submissions in review mode
 * open an approve/reject dialog. load() fetches the list named by action() and rebuilds all rows.
 * It runs on create, on every resume, and after each successful pin, delete or review. value()
 * bridges the differing field names of the various record types by trying keys in turn with
 * fallbacks.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class TaskRecordsActivity extends BaseActivity {
    private LinearLayout list;
    private TextView state;
    /**
     * Read once in onCreate and may be null. title(), action() and add() all branch on it.
     */
    private String mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_list);
        mode = getIntent().getStringExtra("mode");
        list = findViewById(R.id.community_list_items);
        state = findViewById(R.id.community_list_state);
        ((TextView) findViewById(R.id.community_list_title)).setText(title());
        findViewById(R.id.community_list_back).setOnClickListener(v -> finish());
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads whenever the screen comes back to the foreground, for example after a submission
        // screen closes. On first start this follows the load already made in onCreate.
        if (list != null)
            load();
    }

    /**
     * A null or unknown mode falls through to the last case, and action() does the same, so the
     * two mappings must be kept in step.
     */
    private String title() {
        if ("published".equals(mode))
            return "我发布的任务";
        if ("submitted".equals(mode))
            return "我的提交";
        if ("review".equals(mode))
            return "待审核";
        return "我领取的任务";
    }

    private String action() {
        if ("published".equals(mode))
            return "my_tasks";
        if ("submitted".equals(mode))
            return "my_submissions";
        if ("review".equals(mode))
            return "task_submissions";
        return "my_accepted_tasks";
    }

    private void load() {
        state.setVisibility(View.VISIBLE);
        state.setText(R.string.status_loading);
        ApiClient.get(action(), null).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject data, String message) {
                // A reply with no "list" key is handled like an empty list and shows the
                // empty-state text.
                JsonArray array = data.has("list") ? data.getAsJsonArray("list") : new JsonArray();
                // Old rows are removed first so that repeated loads replace the rows rather than
                // add to them.
                list.removeAllViews();
                state.setVisibility(array.size() == 0 ? View.VISIBLE : View.GONE);
                state.setText(array.size() == 0 ? "暂无记录" : "");
                for (JsonElement element : array)
                    add(element.getAsJsonObject());
            }

            @Override
            public void onError(String message) {
                state.setText(message);
            }
        });
    }

    private void add(JsonObject item) {
        TextView row = new TextView(this);
        row.setTextSize(16);
        row.setPadding(dp(16), dp(16), dp(16), dp(16));
        row.setBackgroundColor(getColor(android.R.color.white));
        // The status uses the first non-empty value of "status", "submission_status" and
        // "accept_status", else "-". For example, an item with only submission_status "pending"
        // gives "pending".
        String status = value(item, "status", value(item, "submission_status", value(item, "accept_status", "-")));
        // The title falls back from task_title to title to a label built from task_id; an item
        // with only task_id 7 shows "任务 #7". The reward falls back from reward_amount to reward to
        // "0".
        String text = value(item, "task_title", value(item, "title", "任务 #" + value(item, "task_id", "-"))) + "\n状态：" + status + " · 奖励 " + value(item, "reward_amount", value(item, "reward", "0")) + " "
                + value(item, "reward_type", "FISS") + "\n" + value(item, "created_at", value(item, "deadline", ""));
        String proof = value(item, "proof", "");
        if (!proof.isEmpty())
            text += "\n提交留言：" + proof;
        String comment = value(item, "review_comment", "");
        if (!comment.isEmpty())
            text += "\n审核备注：" + comment;
        if ("published".equals(mode)) {
            String pinned = value(item, "pinned", "0");
            // The pinned flag is accepted as "1" or as "true" in any letter case; anything else
            // shows no pin line.
            if ("1".equals(pinned) || "true".equalsIgnoreCase(pinned))
                text += "\n已置顶至 " + value(item, "pin_expiry", value(item, "pinned_until", "-"));
        }
        row.setText(text);
        // The listener branches are exclusive, since mode matches at most one literal. Published
        // rows are always clickable, while review rows react only when the status is "pending",
        // ignoring case.
        if ("published".equals(mode))
            row.setOnClickListener(v -> managePublished(item));
        // Only the literal mode "accepted" opens the submit screen. The default list shown for other
        // modes is read-only.
        if ("accepted".equals(mode) && canSubmit(item))
            row.setOnClickListener(v -> openSubmit(item));
        if ("review".equals(mode) && "pending".equalsIgnoreCase(status))
            row.setOnClickListener(v -> review(item));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        row.setLayoutParams(params);
        list.addView(row);
    }

    private void managePublished(JsonObject item) {
        String[] actions = {"查看详情", "置顶任务", "删除任务"};
        // The which index follows the order of the actions array: 0 shows details, 1 pins, and any
        // other index deletes. Reordering the array means updating these branches too.
        new AlertDialog.Builder(this).setTitle(value(item, "title", "任务管理")).setItems(actions, (dialog, which) -> {
            if (which == 0) {
                new AlertDialog.Builder(this).setTitle(value(item, "title", "任务详情"))
                        .setMessage(value(item, "description", value(item, "summary", ""))
                                + "\n\n完成要求：" + value(item, "rules", "-") + "\n截止：" + value(item, "deadline", "-"))
                        .setPositiveButton("关闭", null).show();
            } else if (which == 1) {
                pin(item);
            } else {
                confirmDelete(item);
            }
        }).show();
    }

    private void pin(JsonObject item) {
        // The prices in these labels are display text only. The request sends just the plan index
        // plus one, so the first plan sends level "1" and the last sends "4".
        String[] plans = {"12 小时 / 5 USDT", "24 小时 / 10 USDT", "48 小时 / 20 USDT", "72 小时 / 30 USDT"};
        new AlertDialog.Builder(this).setTitle("选择置顶套餐").setItems(plans, (dialog, level) ->
                new AlertDialog.Builder(this).setTitle("确认置顶")
                        .setMessage("任务：" + value(item, "title", "--") + "\n套餐：" + plans[level] + "\n费用将从 USDT 余额扣除。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认", (d2, w) -> ApiClient.post("pin_task", ApiClient.params("task_id", value(item, "id", ""), "level", String.valueOf(level + 1))).enqueue(reload())).show()).show();
    }

    private void confirmDelete(JsonObject item) {
        // Deletes by the item's "id" only after a second confirmation; success reloads the list
        // through reload().
        new AlertDialog.Builder(this).setTitle("删除任务").setMessage("删除后无法恢复，确定删除该任务？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> ApiClient.post("delete_task", ApiClient.params("task_id", value(item, "id", ""))).enqueue(reload())).show();
    }

    /**
     * Shared by pin and delete. On success it shows the message and reloads the list; on error it
     * keeps the current rows and only shows the message.
     */
    private ApiCallback reload() {
        return new ApiCallback() {
            @Override
            public void onSuccess(JsonObject data, String message) {
                state.setVisibility(View.VISIBLE);
                state.setText(message.isEmpty() ? "操作成功" : message);
                load();
            }

            @Override
            public void onError(String message) {
                state.setVisibility(View.VISIBLE);
                state.setText(message);
            }
        };
    }

    /**
     * A missing, "0", empty or "false" submitted flag allows submitting. A submitted task whose
     * submission_status is "rejected" also allows it, so a task with submitted "1" and status
     * "rejected" can be sent again.
     */
    private boolean canSubmit(JsonObject item) {
        String submitted = value(item, "submitted", "0");
        String status = value(item, "submission_status", "");
        return "0".equals(submitted) || submitted.isEmpty() || "false".equalsIgnoreCase(submitted)
                || "rejected".equalsIgnoreCase(status);
    }

    private void openSubmit(JsonObject item) {
        Intent intent = new Intent(this, TaskSubmitActivity.class);
        // Prefers "task_id" over "id", since accepted-task records may carry both keys.
        intent.putExtra("task_id", value(item, "task_id", value(item, "id", "")));
        intent.putExtra("title", "提交：" + value(item, "title", value(item, "task_title", "任务")));
        startActivity(intent);
    }

    private void review(JsonObject item) {
        EditText comment = new EditText(this);
        comment.setHint("审核备注（可选）");
        comment.setPadding(dp(16), dp(12), dp(16), dp(12));
        // The optional note is trimmed and sent even when empty. Reject is the negative button and
        // approve the positive.
        new AlertDialog.Builder(this).setTitle("审核任务提交")
                .setMessage(value(item, "username", "用户") + "\n" + value(item, "contact", "") + "\n" + value(item, "proof", ""))
                .setView(comment)
                .setNegativeButton("驳回", (dialog, which) -> submitReview(item, "rejected", comment.getText().toString().trim()))
                .setPositiveButton("通过", (dialog, which) -> submitReview(item, "approved", comment.getText().toString().trim()))
                .show();
    }

    /**
     * In review mode each item is a submission, so its "id" is sent as submission_id. A successful
     * review reloads the list.
     */
    private void submitReview(JsonObject item, String status, String comment) {
        state.setVisibility(View.VISIBLE);
        state.setText(R.string.status_under_review);
        ApiClient.post("review_task", ApiClient.params("submission_id", value(item, "id", ""), "status", status, "comment", comment))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(JsonObject data, String message) {
                        state.setText(message.isEmpty() ? "审核完成" : message);
                        load();
                    }

                    @Override
                    public void onError(String message) {
                        state.setText(message);
                    }
                });
    }

    /**
     * The fallback is used whenever the text read for the key is empty, which lets callers nest
     * value() calls to try several keys in order.
     */
    private String value(JsonObject object, String key, String fallback) {
        String value = ApiCallback.text(object, key);
        return value.isEmpty() ? fallback : value;
    }
}
