/*
 * Keeps the logged-in user's id and name in a private SharedPreferences file named "fiss_session".
 */
package top.fiss.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionStore {
    private final SharedPreferences prefs;
    public SessionStore(Context context) { prefs = context.getSharedPreferences("fiss_session", Context.MODE_PRIVATE); }
    public void save(String userId, String username) { prefs.edit().putString("user_id", userId).putString("username", username).apply(); }
    public String userId() { return prefs.getString("user_id", ""); }
    public String username() { return prefs.getString("username", ""); }
    /**
     * Login state depends only on a non-empty stored user id.
     */
    public boolean isLoggedIn() { return !userId().isEmpty(); }
    /**
     * Removes every key in the file, not only the two this class writes.
     */
    public void clear() { prefs.edit().clear().apply(); }
}
