/*
 * Static display helpers that cap counters into plus-suffixed buckets and choose an account label,
 * falling back to the session user id.
 */
package top.fiss.app;

public final class Formatters {
    private Formatters() {}

    public static String count(int value) {
        // Checked from the largest bound down: 12345 yields 9999+, and a negative falls through to
        // 0.
        if (value >= 100000) return "99999+";
        if (value >= 10000) return "9999+";
        if (value >= 1000) return "999+";
        return String.valueOf(Math.max(0, value));
    }

    public static String accountLabel(String account) {
        String value = account == null ? "" : account.trim();
        if (!value.isEmpty()) return value;
        String userId = FissApplication.get().session().userId();
        return userId == null || userId.isEmpty() ? "未获取" : "ID: " + userId;
    }
}
