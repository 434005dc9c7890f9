/*
 * Restores or ends the login session through the server: restore saves the user returned by the
 * "check" endpoint into the session, logout clears local auth whatever the answer, and both report
 * the outcome to a Listener.
 */
package top.fiss.app;

import com.google.gson.JsonObject;

public final class AuthManager {
    private AuthManager() {}

    public static void restore(Listener listener) {
        ApiClient.get("check", null).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject json, String message) {
                String userId = ApiCallback.text(json, "user_id");
                // An empty or absent user_id counts as logged out, so stale local auth is cleared.
                if (userId.isEmpty()) {
                    FissApplication.get().clearAuth();
                    listener.onResult(false, "未登录");
                    return;
                }
                FissApplication.get().session().save(userId, ApiCallback.text(json, "username"));
                listener.onResult(true, message);
            }

            @Override
            public void onError(String message) {
                // Network or server errors also clear auth, treating an unreachable server as
                // signed out.
                FissApplication.get().clearAuth();
                listener.onResult(false, message);
            }
        });
    }

    public static void logout(Listener listener) {
        ApiClient.get("logout", null).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject json, String message) {
                finish(message);
            }

            @Override
            public void onError(String message) {
                finish(message);
            }

            // Shared by both callbacks, so authenticated is false on every logout path.
            private void finish(String message) {
                FissApplication.get().clearAuth();
                listener.onResult(false, message);
            }
        });
    }

    public interface Listener {
        void onResult(boolean authenticated, String message);
    }
}
