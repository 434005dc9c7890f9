/*
 * Sends proof for one task: a contact, a message of at least five characters and one to five
 * images, uploaded as multipart with the "task_id" from the launching intent. The intent's "title"
 * extra becomes the heading. The images are copied into cache files, which are deleted once the
 * server replies or a copy fails. Success shows the message and closes the screen after 500 ms;
 * any failure re-enables the submit button.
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

public class TaskSubmitActivity extends BaseActivity {
    private EditText contact, proof;
    private TextView state, mediaState;
    private final List<Uri> images = new ArrayList<>();
    private final ActivityResultLauncher<String> picker = registerForActivityResult(
            new ActivityResultContracts.GetMultipleContents(), list -> {
                // A null pick clears the selection, and longer picks are cut to the first five
                // images.
                images.clear(); if (list != null) images.addAll(list.subList(0, Math.min(5, list.size())));
                mediaState.setText(images.isEmpty() ? "未选择图片" : "已选择 " + images.size() + " 张图片");
            });
    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_task_submit);
        contact = findViewById(R.id.task_submit_contact); proof = findViewById(R.id.task_submit_proof); state = findViewById(R.id.task_submit_state); mediaState = findViewById(R.id.task_submit_media_state);
        ((TextView) findViewById(R.id.task_submit_title)).setText(getIntent().getStringExtra("title")); findViewById(R.id.task_submit_back).setOnClickListener(v -> finish());
        findViewById(R.id.task_submit_images).setOnClickListener(v -> picker.launch("image/*")); findViewById(R.id.task_submit_button).setOnClickListener(v -> submit()); }
    private void submit() { String task_id = getIntent().getStringExtra("task_id"), contact_value = contact.getText().toString().trim(), proof_value = proof.getText().toString().trim();
        if (contact_value.isEmpty()) { state.setText(R.string.error_contact_required); return; }
        // The length is checked after trimming, so "done" (4 characters) is rejected and "done!"
        // passes.
        if (proof_value.length() < 5) { state.setText(R.string.error_message_min); return; }
        // At least one image is required here, unlike when publishing a task.
        if (images.isEmpty()) { state.setText(R.string.error_need_image); return; }
        findViewById(R.id.task_submit_button).setEnabled(false); state.setText(R.string.status_submitting); List<File> files = new ArrayList<>();
        // Copies are added as they are made, so the catch can delete any written before a failed
        // copy. Both callback paths delete them after the reply.
        try { for (Uri uri : images) files.add(MediaFiles.copyToCache(this, uri, "proof.jpg")); ApiClient.upload("submit_task", "images[]", files, "image/*", ApiClient.params("task_id", task_id, "proof", proof_value, "contact", contact_value)).enqueue(new ApiCallback() { @Override public void onSuccess(JsonObject data, String message) { cleanup(files); state.setText(message.isEmpty() ? "提交成功，等待审核" : message); state.postDelayed(TaskSubmitActivity.this::finish, 500); } @Override public void onError(String message) { cleanup(files); state.setText(message); findViewById(R.id.task_submit_button).setEnabled(true); } }); }
        catch (Exception e) { cleanup(files); state.setText("图片读取失败：" + e.getMessage()); findViewById(R.id.task_submit_button).setEnabled(true); }
    }
    /**
     * Removes the cache copies made for one submission.
     */
    private void cleanup(List<File> files) { for (File file : files) file.delete(); }
}
