/*
 * Collects the fields of a new task, checks them, and publishes it either as a plain form post or
 * as a multipart upload with up to five picked images. publish() reads and trims every field,
 * validates them, fills in defaults, and then chooses the request type by whether the shared
 * images list is empty. Picked images are first copied into cache files. The callback deletes
 * those copies once the server answers and then either shows success and closes the screen or
 * re-enables the submit button through fail().
 */
package top.fiss.app;

import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskPublishActivity extends BaseActivity {
    private EditText title, summary, category, description, rules, deadline, reward, rewardType, slots, contact, link;
    private TextView state, mediaState;
    /**
     * Holds at most five picked image Uris. Each pick replaces the whole list, and publish() reads
     * it to decide between post and upload.
     */
    private final List<Uri> images = new ArrayList<>();

    private final ActivityResultLauncher<String> picker = registerForActivityResult(
            new ActivityResultContracts.GetMultipleContents(), list -> {
                images.clear();
                // A null result counts as no selection. Longer picks are cut to the first five, so
                // picking 8 images keeps min(5, 8) = 5.
                if (list != null)
                    images.addAll(list.subList(0, Math.min(5, list.size())));
                mediaState.setText(images.isEmpty() ? "未选择图片" : "已选择 " + images.size() + " 张图片");
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_publish);
        title = findViewById(R.id.task_publish_title);
        summary = findViewById(R.id.task_publish_summary);
        category = findViewById(R.id.task_publish_category);
        description = findViewById(R.id.task_publish_description);
        rules = findViewById(R.id.task_publish_rules);
        deadline = findViewById(R.id.task_publish_deadline);
        reward = findViewById(R.id.task_publish_reward);
        rewardType = findViewById(R.id.task_publish_reward_type);
        slots = findViewById(R.id.task_publish_slots);
        contact = findViewById(R.id.task_publish_contact);
        link = findViewById(R.id.task_publish_link);
        state = findViewById(R.id.task_publish_state);
        mediaState = findViewById(R.id.task_publish_media_state);
        findViewById(R.id.task_publish_back).setOnClickListener(v -> finish());
        findViewById(R.id.task_publish_images).setOnClickListener(v -> picker.launch("image/*"));
        findViewById(R.id.task_publish_submit).setOnClickListener(v -> publish());
    }

    private void publish() {
        // Each value goes through text(), so a field holding only spaces counts as empty in the
        // checks below.
        String value_title = text(title), value_summary = text(summary), value_category = text(category),
                value_description = text(description), value_rules = text(rules), value_deadline = text(deadline),
                value_reward = text(reward), value_reward_type = text(rewardType), value_slots = text(slots),
                value_contact = text(contact), value_link = text(link);
        // 必填字段检查
        if (value_title.isEmpty() || value_summary.isEmpty() || value_category.isEmpty()
                || value_rules.isEmpty() || value_deadline.isEmpty() || value_reward.isEmpty()
                || value_slots.isEmpty() || value_contact.isEmpty()) {
            state.setText(R.string.error_fill_required);
            return;
        }
        // 链接可选，填写时须为 http 或 https
        if (!value_link.isEmpty() && !value_link.matches("https?://.+")) {
            state.setText(R.string.error_task_link);
            return;
        }
        // The button is disabled before the request starts so it cannot be sent twice. Only fail()
        // turns it back on; on success the screen closes instead.
        findViewById(R.id.task_publish_submit).setEnabled(false);
        state.setText(R.string.status_publishing);
        // A blank description is built from the summary and the rules joined by a blank line, so
        // summary "A" and rules "B" give "A\n\nB".
        String full_description = value_description.isEmpty() ? value_summary + "\n\n" + value_rules : value_description;
        String reward_type = value_reward_type.isEmpty() ? "FISS" : value_reward_type;
        // The optional link is sent even when empty, and slots and reward go out as the raw
        // trimmed text, without parsing.
        Map<String, String> form = ApiClient.params(
                "title", value_title, "summary", value_summary, "category", value_category,
                "description", full_description, "rules", value_rules, "deadline", value_deadline,
                "reward", value_reward, "reward_type", reward_type, "contact", value_contact,
                "task_link", value_link, "total_slots", value_slots);
        if (images.isEmpty()) {
            // An empty list is passed so the callback's cleanup has nothing to delete.
            ApiClient.post("publish_task", form).enqueue(callback(new ArrayList<>()));
            return;
        }
        List<File> files = new ArrayList<>();
        try {
            // Files are added as each copy is made, so if a later copy throws, the catch still
            // deletes the copies already written.
            for (Uri uri : images)
                files.add(MediaFiles.copyToCache(this, uri, "task.jpg"));
            ApiClient.upload("publish_task", "images[]", files, "image/*", form).enqueue(callback(files));
        } catch (Exception e) {
            cleanup(files);
            fail("图片读取失败：" + e.getMessage());
        }
    }

    /**
     * Builds the callback over the given cache files, which it deletes on both success and error
     * once the server has replied.
     */
    private ApiCallback callback(List<File> files) {
        return new ApiCallback() {
            @Override
            public void onSuccess(JsonObject data, String message) {
                cleanup(files);
                state.setText(message.isEmpty() ? "任务发布成功" : message);
                // The 500 ms delay keeps the result message visible before the screen closes; the
                // button stays disabled meanwhile.
                state.postDelayed(TaskPublishActivity.this::finish, 500);
            }

            @Override
            public void onError(String message) {
                cleanup(files);
                fail(message);
            }
        };
    }

    private void cleanup(List<File> files) {
        for (File file : files)
            file.delete();
    }

    /**
     * Shows the error and re-enables submit so the user can correct the form and retry.
     */
    private void fail(String message) {
        state.setText(message);
        findViewById(R.id.task_publish_submit).setEnabled(true);
    }

    private String text(EditText edit) {
        return edit.getText().toString().trim();
    }
}
