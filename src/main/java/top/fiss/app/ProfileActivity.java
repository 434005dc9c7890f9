/*
 * Edits the signed-in user's community profile. onCreate sends users without a session to
 * LoginActivity; otherwise it wires the form and navigation buttons, styles them, and calls load,
 * which fills the fields from the community_profile response. Picking an avatar or background
 * image goes through chooseImage, which records the target field before launching the picker so
 * that uploadImage knows where the returned image belongs. save validates the nickname, posts the
 * form, then updates the stored session name and clears ProfileCache.
 */
package top.fiss.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;

import java.io.File;

public class ProfileActivity extends BaseActivity {
    private EditText nickname;
    private EditText bio;
    private EditText location;
    private EditText birthday;
    private Spinner gender;
    private TextView points;
    private TextView status;
    private ImageView avatar;
    private ImageView background;
    /**
     * Shared by chooseImage and uploadImage: which profile field, avatar or background, the next
     * picked image is for.
     */
    private String uploadField = "avatar";
    /**
     * Registered as a field initializer so it exists before the activity starts; GetContent hands
     * uploadImage the picked Uri, or null when the user backs out.
     */
    private final ActivityResultLauncher<String> imagePicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            this::uploadImage
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The early return skips setContentView and every findViewById, so none of the view fields
        // are set for a logged-out user.
        if (!FissApplication.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_profile);
        nickname = findViewById(R.id.profile_nickname);
        bio = findViewById(R.id.profile_bio);
        location = findViewById(R.id.profile_location);
        birthday = findViewById(R.id.profile_birthday);
        gender = findViewById(R.id.profile_gender);
        points = findViewById(R.id.profile_points);
        status = findViewById(R.id.profile_status);
        avatar = findViewById(R.id.profile_avatar);
        background = findViewById(R.id.profile_background);
        findViewById(R.id.profile_back).setOnClickListener(view -> finish());
        findViewById(R.id.profile_save).setOnClickListener(view -> save());
        findViewById(R.id.profile_settings).setVisibility(View.GONE);
        points.setVisibility(View.GONE);
        findViewById(R.id.profile_avatar_button).setOnClickListener(view -> chooseImage("avatar"));
        findViewById(R.id.profile_background_button).setOnClickListener(view -> chooseImage("background"));
        findViewById(R.id.profile_notifications).setOnClickListener(view ->
                startActivity(new Intent(this, NotificationsActivity.class)));
        findViewById(R.id.profile_my_posts).setOnClickListener(view -> openList("mine"));
        findViewById(R.id.profile_favorites).setOnClickListener(view -> openList("favorites"));
        findViewById(R.id.profile_hot_orders).setOnClickListener(view ->
                startActivity(new Intent(this, HotOrdersActivity.class)));
        findViewById(R.id.profile_payment).setOnClickListener(view ->
                startActivity(new Intent(this, PaymentActivity.class)));
        // Must follow the findViewById calls, since styling uses the points and input fields.
        styleProfileForm();
        load();
    }

    private void openList(String mode) {
        Intent intent = new Intent(this, CommunityListActivity.class);
        intent.putExtra("mode", mode);
        startActivity(intent);
    }

    private void load() {
        status.setText(R.string.status_loading_profile);
        ApiClient.post("community_profile", null).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject data, String message) {
                // A missing or non-object userProfile or points becomes an empty object, so each
                // field below falls back to its default.
                JsonObject profile = data.has("userProfile") && data.get("userProfile").isJsonObject()
                        ? data.getAsJsonObject("userProfile") : new JsonObject();
                JsonObject points = data.has("points") && data.get("points").isJsonObject()
                        ? data.getAsJsonObject("points") : new JsonObject();
                // value() treats empty text as absent, so an empty nickname shows the session
                // username instead.
                nickname.setText(value(profile, "nickname", FissApplication.get().session().username()));
                bio.setText(value(profile, "bio", ""));
                location.setText(value(profile, "location", ""));
                birthday.setText(value(profile, "birthday", ""));
                String currentGender = value(profile, "gender", "unknown");
                // Maps the server's gender to spinner positions 0 unknown, 1 male, 2 female; any
                // other string selects 0. save relies on the same order.
                gender.setSelection("male".equals(currentGender) ? 1 : "female".equals(currentGender) ? 2 : 0);
                // ProfileActivity.this is needed because the local JsonObject named points shadows
                // the field.
                ProfileActivity.this.points.setText("可用 FC币  " + value(points, "available", "0")
                        + "\n待结算 FC币  " + value(points, "pending", "0")
                        + "\n累计获得  " + value(points, "earnedTotal", "0"));
                String avatarUrl = value(profile, "avatar_url", "");
                String backgroundUrl = value(profile, "background_url", "");
                // Each image loads only when its URL is non-empty; otherwise the view keeps what
                // it already shows.
                if (!avatarUrl.isEmpty()) Glide.with(getApplicationContext()).load(avatarUrl).circleCrop().into(avatar);
                if (!backgroundUrl.isEmpty()) Glide.with(getApplicationContext()).load(backgroundUrl).centerCrop().into(background);
                status.setText("");
            }

            @Override
            public void onError(String message) {
                status.setText(message);
            }
        });
    }

    private void chooseImage(String field) {
        // Set before launching because the picker callback only receives the Uri.
        uploadField = field;
        imagePicker.launch("image/*");
    }

    private void uploadImage(Uri uri) {
        // Null means the picker was cancelled.
        if (uri == null) return;
        status.setText(R.string.status_uploading_image);
        try {
            // Copies the picked content into a cache file for upload; a failure here is reported
            // by the catch below.
            File file = MediaFiles.copyToCache(this, uri, "profile.jpg");
            // Captured locally so the response is applied to the field chosen for this upload,
            // even if uploadField changes before it arrives.
            String field = uploadField;
            // Sends the file as the image part, with profile_field telling the server which image
            // to replace.
            ApiClient.upload(
                    "community_profile_upload", "image", file,
                    MediaFiles.mimeType(this, uri, "image/jpeg"),
                    ApiClient.params("profile_field", field)
            ).enqueue(new ApiCallback() {
                @Override
                public void onSuccess(JsonObject data, String message) {
                    String url = text(data, "url");
                    if ("avatar".equals(field)) {
                        Glide.with(getApplicationContext()).load(url).circleCrop().into(avatar);
                    } else {
                        Glide.with(getApplicationContext()).load(url).centerCrop().into(background);
                    }
                    // An empty server message is replaced by a local default.
                    String resultMessage = message.isEmpty() ? "图片已更新" : message;
                    status.setText(resultMessage);
                    new AlertDialog.Builder(ProfileActivity.this)
                            .setTitle("保存成功")
                            .setMessage(resultMessage)
                            .setPositiveButton("知道了", null)
                            .show();
                    // The cache copy is deleted after either outcome.
                    file.delete();
                }

                @Override
                public void onError(String message) {
                    status.setText(message);
                    file.delete();
                }
            });
        } catch (Exception e) {
            status.setText("图片读取失败：" + e.getMessage());
        }
    }

    private void save() {
        String name = nickname.getText().toString().trim();
        // Nicknames must be 1 to 20 characters after trimming; a 21-character name stops here
        // without a request.
        if (name.isEmpty() || name.length() > 20) {
            status.setText(R.string.error_nickname_length);
            return;
        }
        // Indexes match the spinner positions set in load, so the selected position is sent as the
        // server's gender string.
        String[] values = {"unknown", "male", "female"};
        status.setText(R.string.status_saving);
        ApiClient.post("community_profile_update", ApiClient.params(
                "nickname", name,
                "bio", bio.getText().toString().trim(),
                "gender", values[gender.getSelectedItemPosition()],
                "location", location.getText().toString().trim(),
                "birthday", birthday.getText().toString().trim()
        )).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject data, String message) {
                // Keeps the stored user id and replaces the stored name with the saved nickname.
                FissApplication.get().session().save(FissApplication.get().session().userId(), name);
                // Clearing the cache makes the next ProfileCache.get return null instead of the
                // profile as it was before this save.
                ProfileCache.clear();
                String resultMessage = message.isEmpty() ? "资料已保存" : message;
                status.setText(resultMessage);
                new AlertDialog.Builder(ProfileActivity.this)
                        .setTitle("保存成功")
                        .setMessage(resultMessage)
                        .setPositiveButton("知道了", null)
                        .show();
            }

            @Override
            public void onError(String message) {
                status.setText(message);
            }
        });
    }

    /**
     * Returns the fallback whenever the key's text is empty.
     */
    private String value(JsonObject object, String key, String fallback) {
        String value = ApiCallback.text(object, key);
        return value.isEmpty() ? fallback : value;
    }

    private void styleProfileForm() {
        points.setTextColor(getColor(R.color.fiss_blue));
        points.setTypeface(null, Typeface.BOLD);
        points.setBackground(roundRect(Color.WHITE, 9, 1, Color.rgb(227, 232, 239)));
        styleInput(nickname);
        styleInput(bio);
        styleInput(location);
        styleInput(birthday);
        // Each of these ids is passed to styleEntry, which takes a Button, so these views must be
        // Buttons in the layout.
        for (int id : new int[] {
                R.id.profile_notifications,
                R.id.profile_my_posts,
                R.id.profile_favorites,
                R.id.profile_hot_orders,
                R.id.profile_payment
        }) {
            styleEntry(findViewById(id));
        }
    }

    private void styleInput(EditText input) {
        // Horizontal padding only; the vertical padding is set to zero.
        input.setPadding(dp(16), 0, dp(16), 0);
        input.setTextColor(getColor(R.color.fiss_text));
        input.setHintTextColor(getColor(R.color.fiss_muted));
        input.setBackground(roundRect(Color.WHITE, 8, 1, Color.rgb(227, 232, 239)));
    }

    private void styleEntry(Button button) {
        button.setAllCaps(false);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(18), 0, dp(18), 0);
        button.setTextColor(getColor(R.color.fiss_text));
        button.setTextSize(16);
        button.setBackground(roundRect(Color.WHITE, 8, 1, Color.rgb(227, 232, 239)));
    }
}
