/*
 * Runs a single authentication screen with three forms: sign-in, registration and password reset.
 * mode() shows one form and highlights its tab. Each submit button first checks its fields on the
 * device. If they pass, it posts to ApiClient, and every outcome goes to the one shared status
 * line. Sign-in and registration share authCallback, which saves the session and closes the
 * screen. The two send-code buttons stay disabled during a 60-second countdown, and onDestroy
 * cancels those countdowns.
 */
package top.fiss.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Map;

public class LoginActivity extends BaseActivity {
    private View loginForm;
    private View registerForm;
    private View resetForm;
    /**
     * Single feedback line shared by all three forms: validation errors, progress text and server
     * replies all land here, and mode() blanks it on every switch.
     */
    private TextView status;
    private TextView headline;
    private TextView copy;
    private TextView modeLogin;
    private TextView modeRegister;
    private TextView modeReset;
    /**
     * Kept as fields rather than locals so onDestroy can reach and cancel any countdown still
     * running.
     */
    private CountDownTimer registerTimer, resetTimer;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_login);
        loginForm = findViewById(R.id.login_form);
        registerForm = findViewById(R.id.register_form);
        resetForm = findViewById(R.id.reset_form);
        status = findViewById(R.id.login_status);
        headline = findViewById(R.id.auth_headline);
        copy = findViewById(R.id.auth_copy);
        modeLogin = findViewById(R.id.mode_login);
        modeRegister = findViewById(R.id.mode_register);
        modeReset = findViewById(R.id.mode_reset);
        // Mode numbers used throughout: 0 is sign-in, 1 is registration, 2 is reset.
        modeLogin.setOnClickListener(v -> mode(0));
        modeRegister.setOnClickListener(v -> mode(1));
        modeReset.setOnClickListener(v -> mode(2));

        findViewById(R.id.login_button).setOnClickListener(view -> login());
        findViewById(R.id.register_button).setOnClickListener(view -> register());
        findViewById(R.id.send_code_button).setOnClickListener(view -> sendCode());
        findViewById(R.id.register_send_code).setOnClickListener(view -> sendRegisterCode());
        findViewById(R.id.reset_button).setOnClickListener(view -> resetPassword());
        findViewById(R.id.open_agreement).setOnClickListener(view -> {
            Intent intent = new Intent(this, AgreementActivity.class);
            startActivity(intent);
        });
        // The back view is optional in the layout; when it is absent no listener is attached.
        View back = findViewById(R.id.login_back);
        if (back != null) back.setOnClickListener(v -> finish());
        // The starting form comes from the caller's "mode" extra, and without that extra the
        // sign-in form opens.
        mode(getIntent().getIntExtra("mode", 0));
    }

    /**
     * For 0, 1 or 2 exactly one form becomes visible; any value other than 0 or 1 takes the reset
     * headline and copy.
     */
    private void mode(int value) {
        loginForm.setVisibility(value == 0 ? View.VISIBLE : View.GONE);
        registerForm.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
        resetForm.setVisibility(value == 2 ? View.VISIBLE : View.GONE);
        if (value == 0) {
            headline.setText(R.string.login_title);
            copy.setText(R.string.login_sync_desc);
        } else if (value == 1) {
            headline.setText(R.string.auth_register_headline);
            copy.setText(R.string.auth_register_copy);
        } else {
            headline.setText(R.string.auth_reset_headline);
            copy.setText(R.string.auth_reset_copy);
        }
        updateMode(modeLogin, value == 0);
        updateMode(modeRegister, value == 1);
        updateMode(modeReset, value == 2);
        status.setText("");
    }

    private void updateMode(TextView view, boolean active) {
        // Resource id 0 removes the background, so only the active tab keeps the highlight
        // drawable.
        view.setBackgroundResource(active ? R.drawable.bg_auth_mode_active : 0);
        view.setTextColor(active ? Color.rgb(37, 99, 235) : Color.rgb(94, 113, 139));
    }

    private String value(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private boolean emailValid(String email) {
        return !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void login() {
        String email = value(R.id.email_input);
        String password = value(R.id.password_input);
        // Sign-in only requires a non-empty password; the 8–32 length rule is applied by
        // registration and reset, not here.
        if (!emailValid(email) || password.isEmpty()) {
            status.setText(R.string.error_email_password);
            return;
        }
        status.setText(R.string.status_logging_in);
        // The email goes out as typed, without the lowercasing registration applies, and the
        // DeviceInfo fields are merged into the same parameter map.
        Map<String, String> params = ApiClient.params("email", email, "password", password, "app_login", "1");
        params.putAll(DeviceInfo.values(this));
        // The email is passed as the fallback display name, used when the response carries no
        // username.
        ApiClient.post("login", params).enqueue(authCallback(email, "登录成功"));
    }

    private void register() {
        String username = value(R.id.register_username);
        String email = value(R.id.register_email).toLowerCase();
        String password = value(R.id.register_password);
        // Case is normalised before validation, so an invite typed "ab12cd" is checked and sent as
        // "AB12CD".
        String invite = value(R.id.register_invite).toUpperCase();
        // Allows 2 to 20 letters, digits, underscores or CJK ideographs from U+4E00 to U+9FA5;
        // "ab" passes, while "a" and "a b" fail.
        if (!username.matches("[a-zA-Z0-9_\\u4e00-\\u9fa5]{2,20}")) {
            status.setText(R.string.error_username_rule);
            return;
        }
        if (!emailValid(email)) {
            status.setText(R.string.error_invalid_email);
            return;
        }
        // Requires 8 to 32 non-whitespace characters, so since trimming only removes outer spaces,
        // a space inside the password is rejected.
        if (!password.matches("\\S{8,32}")) {
            status.setText(R.string.error_password_rule);
            return;
        }
        // The invite code is optional: empty skips the check and is still sent as an empty
        // parameter.
        if (!invite.isEmpty() && !invite.matches("[A-Z0-9]{6,12}")) {
            status.setText(R.string.error_invite_code);
            return;
        }
        CheckBox agree = findViewById(R.id.register_agree);
        if (!agree.isChecked()) {
            status.setText(R.string.error_agree_terms);
            return;
        }
        String code = value(R.id.register_code);
        // The email code is also optional here; when present it must be exactly six digits.
        if (!code.isEmpty() && !code.matches("[0-9]{6}")) {
            status.setText("请输入 6 位邮箱验证码");
            return;
        }
        status.setText(R.string.status_registering);
        Map<String, String> params = ApiClient.params("username", username, "email", email, "password", password, "invite_code", invite, "verify_code", code);
        params.putAll(DeviceInfo.values(this));
        ApiClient.post("register", params).enqueue(authCallback(username, "注册成功"));
    }

    /**
     * Builds the shared result handler; fallbackName stands in whenever the server returns no
     * username.
     */
    private ApiCallback authCallback(String fallbackName, String success) {
        return new ApiCallback() {
            @Override
            public void onSuccess(JsonObject data, String message) {
                String userId = text(data, "user_id");
                // With no user id in the response nothing is saved and the screen stays open,
                // showing the sync-login status instead.
                if (userId.isEmpty()) {
                    status.setText(R.string.status_sync_login);
                    return;
                }
                String name = text(data, "username");
                FissApplication.get().session().save(userId, name.isEmpty() ? fallbackName : name);
                status.setText(message.isEmpty() ? success : message);
                // The 300 ms delay keeps the success text on screen briefly before the activity
                // closes.
                status.postDelayed(LoginActivity.this::finish, 300);
            }

            @Override
            public void onError(String message) {
                status.setText(message);
            }
        };
    }

    private void sendRegisterCode() {
        String email = value(R.id.register_email).toLowerCase();
        if (!emailValid(email)) {
            status.setText(R.string.error_invalid_email);
            return;
        }
        TextView button = findViewById(R.id.register_send_code);
        // Disabling the button blocks repeat sends; it is re-enabled only by an error or by the
        // end of the countdown.
        button.setEnabled(false);
        status.setText("正在发送验证码…");
        ApiClient.post("send_email_code", ApiClient.params("email", email, "purpose", "register")).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject data, String message) {
                status.setText(message == null || message.isEmpty() ? "验证码已发送，请查收邮箱" : message);
                // Any earlier countdown is cancelled first so two timers never write to the same
                // button.
                if (registerTimer != null) registerTimer.cancel();
                // Runs 60 s with 1 s ticks; integer division floors the label, so 42 500 ms
                // remaining shows as "42s".
                registerTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        button.setText(millisUntilFinished / 1000 + "s 后重发");
                    }

                    @Override
                    public void onFinish() {
                        button.setEnabled(true);
                        button.setText("获取验证码");
                    }
                };
                registerTimer.start();
            }

            @Override
            public void onError(String message) {
                button.setEnabled(true);
                status.setText(message == null || message.isEmpty() ? "发送失败，请稍后重试" : message);
            }
        });
    }

    private void sendCode() {
        // The reset email is used as typed, without lowercasing, both here and in resetPassword.
        String email = value(R.id.reset_email);
        if (!emailValid(email)) {
            status.setText(R.string.error_invalid_email);
            return;
        }
        TextView button = findViewById(R.id.send_code_button);
        button.setEnabled(false);
        status.setText(R.string.status_sending);
        ApiClient.post("send_reset_code", ApiClient.params("email", email)).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject data, String message) {
                status.setText(message.isEmpty() ? "验证码已发送" : message);
                resetTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        button.setText((millisUntilFinished / 1000) + "s 后重发");
                    }

                    @Override
                    public void onFinish() {
                        button.setEnabled(true);
                        button.setText(R.string.send_code);
                    }
                };
                resetTimer.start();
            }

            @Override
            public void onError(String message) {
                button.setEnabled(true);
                status.setText(message);
            }
        });
    }

    private void resetPassword() {
        String email = value(R.id.reset_email);
        String code = value(R.id.reset_code);
        String password = value(R.id.reset_password);
        // The code must be exactly six characters of any kind, and the new password follows the
        // same 8–32 non-whitespace rule as registration.
        if (!emailValid(email) || code.length() != 6 || !password.matches("\\S{8,32}")) {
            status.setText(R.string.error_reset_fields);
            return;
        }
        status.setText(R.string.status_resetting);
        ApiClient.post("reset_password", ApiClient.params("email", email, "code", code, "new_password", password)).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject data, String message) {
                status.setText(message.isEmpty() ? "密码重置成功" : message);
                // Switches back to sign-in and pre-fills its email field with the address that was
                // just reset.
                mode(0);
                ((EditText) findViewById(R.id.email_input)).setText(email);
            }

            @Override
            public void onError(String message) {
                status.setText(message);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the countdowns so they no longer update the buttons after the screen is destroyed.
        if (registerTimer != null) registerTimer.cancel();
        if (resetTimer != null) resetTimer.cancel();
        super.onDestroy();
    }
}
