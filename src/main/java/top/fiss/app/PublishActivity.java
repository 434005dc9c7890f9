/*
 * Collects post text plus either up to nine images or one video, then sends them in one multipart
 * upload to community_publish. The two pickers share the images list and the video field, each
 * pick replacing the other kind. showMedia redraws the thumbnails and the selection summary after
 * every change. publish copies the picked media into cache files, uploads them with a media type
 * of text, image or video, and deletes those files whatever the outcome. The publish fee from the
 * public config is shown on open.
 */
package top.fiss.app;

import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a community post: text with several images or one video, uploaded to
 * "community_publish".
 */
public class PublishActivity extends BaseActivity {
    private EditText content;
    private LinearLayout preview;
    private TextView mediaStatus, status;
    private final List<Uri> images = new ArrayList<>();
    private Uri video;

    /** Each pick replaces the earlier selection; images and a video exclude each other. */
    private final ActivityResultLauncher<String> imagePicker = registerForActivityResult(
            new ActivityResultContracts.GetMultipleContents(), list -> {
                // A cancelled or empty pick keeps the current selection.
                if (list == null || list.isEmpty()) return;
                video = null;
                images.clear();
                // Only the first nine are kept; for example, twelve picked leaves nine.
                images.addAll(list.subList(0, Math.min(9, list.size())));
                showMedia();
            });
    private final ActivityResultLauncher<String> videoPicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                if (uri == null) return;
                images.clear();
                video = uri;
                showMedia();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        content = findViewById(R.id.publish_content);
        preview = findViewById(R.id.publish_media_preview);
        mediaStatus = findViewById(R.id.publish_media_status);
        status = findViewById(R.id.publish_status);
        findViewById(R.id.publish_back).setOnClickListener(v -> finish());
        findViewById(R.id.publish_images).setOnClickListener(v -> imagePicker.launch("image/*"));
        findViewById(R.id.publish_video).setOnClickListener(v -> videoPicker.launch("video/*"));
        findViewById(R.id.publish_clear_media).setOnClickListener(v -> { images.clear(); video = null; showMedia(); });
        findViewById(R.id.publish_button).setOnClickListener(v -> publish());
        showMedia();
        TextView fee = findViewById(R.id.publish_fee);
        ApiClient.get("community_public_config", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                // A failed config request leaves the fee line as the layout defines it.
                fee.setText(getString(R.string.publish_fee, JsonApi.formatPointText(JsonApi.numberVal(data, "publish_fee", 0))));
            }
            @Override public void onError(String message) {}
        });
    }

    private void showMedia() {
        preview.removeAllViews();
        // Thumbnails are drawn only for images; a video shows only through the status text.
        for (Uri uri : images) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(uri).placeholder(R.drawable.bg_image_placeholder).into(image);
            LinearLayout.LayoutParams p = lp(dp(72), dp(72));
            p.setMargins(0, 0, dp(6), 0);
            preview.addView(image, p);
        }
        mediaStatus.setText(video != null ? getString(R.string.status_video_selected_one)
                : images.isEmpty() ? getString(R.string.no_image_selected) : "已选择 " + images.size() + " 张图片");
    }

    private void publish() {
        String text = content.getText().toString().trim();
        // Text alone, media alone or both may be posted; the post is refused only when all three
        // are empty.
        if (text.isEmpty() && images.isEmpty() && video == null) {
            status.setText(R.string.error_empty_post);
            return;
        }
        // Disabled so a second tap cannot send a duplicate post; fail enables it again.
        findViewById(R.id.publish_button).setEnabled(false);
        status.setText(video != null ? R.string.status_uploading_video : images.isEmpty() ? R.string.status_publishing : R.string.status_uploading_image);
        List<File> files = new ArrayList<>();
        try {
            for (Uri uri : images) files.add(MediaFiles.copyToCache(this, uri, "image.jpg"));
            if (video != null) files.add(MediaFiles.copyToCache(this, video, "video.mp4"));
        } catch (Exception e) {
            // Files copied before the failure are deleted so the cache keeps no partial set.
            for (File f : files) f.delete();
            fail("媒体读取失败：" + e.getMessage());
            return;
        }
        String mediaType = video != null ? "video" : images.isEmpty() ? "text" : "image";
        String mime = video != null ? MediaFiles.mimeType(this, video, "video/mp4") : "image/*";
        ApiClient.upload("community_publish", video != null ? "video" : "images[]", files, mime,
                ApiClient.params("content", text, "media_type", mediaType)).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                for (File f : files) f.delete();
                status.setText(R.string.status_publish_success);
                // The success text stays on screen for half a second before the screen closes; the
                // button is left disabled.
                status.postDelayed(PublishActivity.this::finish, 500);
            }
            @Override public void onError(String message) {
                for (File f : files) f.delete();
                fail(message);
            }
        });
    }

    private void fail(String message) {
        status.setText(message);
        // Re-enables publishing so the user can retry after reading the message.
        findViewById(R.id.publish_button).setEnabled(true);
    }
}
