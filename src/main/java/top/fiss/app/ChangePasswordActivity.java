/*
 * Resets the account password with an emailed code in two steps. sendCode asks the server for
 * send_reset_code, then submit sends reset_password with the email, the code and the new password.
 * Both check the input locally first and disable their button while the request runs, re-enabling
 * it only on error. After a code is sent, the send button stays disabled through a 60-second
 * countdown, and its timer is kept in a field so onDestroy can cancel it.
 */
package top.fiss.app;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

public class ChangePasswordActivity extends BaseActivity {
    private EditText email;
    private EditText code;
    private EditText password;
    private EditText confirm;
    private TextView state;
    private Button send;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        email = findViewById(R.id.password_email);
        code = findViewById(R.id.password_code);
        password = findViewById(R.id.password_new);
        confirm = findViewById(R.id.password_confirm);
        state = findViewById(R.id.password_state);
        send = findViewById(R.id.password_send);
        findViewById(R.id.password_back).setOnClickListener(v -> finish());
        send.setOnClickListener(v -> sendCode());
        findViewById(R.id.password_submit).setOnClickListener(v -> submit());
    }

    private void sendCode() {
        String emailValue = email.getText().toString().trim();
        // Requires exactly one @ with non-blank text on both sides and a dot inside the domain
        // part. A value with no dot after the @ fails.
        if (!emailValue.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) {
            state.setText(R.string.error_invalid_email);
            return;
        }
        // Disabling before the request stops repeated taps from sending several codes. Either
        // onError or the countdown's onFinish turns the button back on.
        send.setEnabled(false);
        state.setText(R.string.status_sending_code);
        ApiClient.post("send_reset_code", ApiClient.params("email", emailValue))
            .enqueue(new ApiCallback() {
                @Override public void onError(String message) {
                    state.setText(message);
                    send.setEnabled(true);
                }
                @Override public void onSuccess(JsonObject data, String message) {
                    state.setText(message.isEmpty() ? "验证码已发送" : message);
                    // Each one-second tick shows the remaining seconds on the button, such as
                    // "42s". The normal label returns only when the minute runs out.
                    timer = new CountDownTimer(60000, 1000) {
                        @Override public void onTick(long millis) { send.setText((millis / 1000) + "s"); }
                        @Override public void onFinish() {
                            send.setEnabled(true);
                            send.setText(R.string.send_code);
                        }
                    }.start();
                }
            });
    }

    private void submit() {
        String emailValue = email.getText().toString().trim();
        String codeValue = code.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces count toward the
        // six-character minimum and must match the confirmation exactly.
        String passwordValue = password.getText().toString();
        // Checks run in order: empty fields, then length, then match. Only the first failure's
        // message is shown.
        if (emailValue.isEmpty() || codeValue.isEmpty() || passwordValue.isEmpty()) {
            state.setText(R.string.error_fill_all);
            return;
        }
        if (passwordValue.length() < 6) {
            state.setText(R.string.error_password_min);
            return;
        }
        if (!passwordValue.equals(confirm.getText().toString())) {
            state.setText(R.string.error_password_mismatch);
            return;
        }
        findViewById(R.id.password_submit).setEnabled(false);
        state.setText(R.string.status_changing_password);
        ApiClient.post("reset_password", ApiClient.params(
            "email", emailValue, "code", codeValue, "new_password", passwordValue))
            .enqueue(new ApiCallback() {
                @Override public void onError(String message) {
                    state.setText(message);
                    findViewById(R.id.password_submit).setEnabled(true);
                }
                @Override public void onSuccess(JsonObject data, String message) {
                    state.setText(message.isEmpty() ? "密码修改成功" : message);
                    // Finishing after 800 ms leaves the success text visible briefly before the
                    // screen closes.
                    state.postDelayed(() -> finish(), 800);
                }
            });
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so it no longer holds the screen after it closes.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}
