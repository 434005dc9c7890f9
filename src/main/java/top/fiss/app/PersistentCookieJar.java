/*
 * Persists OkHttp cookies in the private SharedPreferences file fiss_cookies, keyed "value", as
 * newline-separated lines of "host cookie". The constructor decodes these lines into the in-memory
 * list, and every response rewrites the whole list. Requests to any host listed by EndpointManager
 * receive every stored cookie.
 */
package top.fiss.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/** 将会话Cookie持久化保存到SharedPreferences。 */
public final class PersistentCookieJar implements CookieJar {
    /**
     * Host given to stored lines that carry no valid host prefix, such as the bare "name=value"
     * format.
     */
    private static final String LEGACY_HOST = "203.0.113.10";
    private final SharedPreferences prefs; private final List<Cookie> cookies = new ArrayList<>();
    /**
     * Expired cookies are dropped while loading, but the stored text keeps them until the next
     * save rewrites it.
     */
    public PersistentCookieJar(Context context) { prefs = context.getSharedPreferences("fiss_cookies", Context.MODE_PRIVATE); String saved = prefs.getString("value", ""); if (saved.isEmpty()) return; for (String line : saved.split("\\n")) { Cookie cookie = decode(line); if (cookie != null && cookie.expiresAt() >= System.currentTimeMillis()) cookies.add(cookie); } }
    /**
     * "api.host a=b; path=/" splits into host "api.host" and the cookie text. For "a=b; path=/"
     * the first word contains "=", so the whole line is parsed under LEGACY_HOST; a line with no
     * space does the same.
     */
    private Cookie decode(String line) { if (line == null || line.isEmpty()) return null; int split = line.indexOf(' '); String host = split > 0 ? line.substring(0, split) : ""; String cookie = line; if (!host.contains("=") && HttpUrl.parse("https://" + host) != null) cookie = line.substring(split + 1); else host = LEGACY_HOST; HttpUrl url = HttpUrl.parse("https://" + host); return url == null ? null : Cookie.parse(url, cookie); }
    /**
     * For an endpoint host, domain matching is skipped and each cookie is reparsed against the
     * request URL, so it binds to that host. If reparsing fails, the stored cookie is sent
     * unchanged.
     */
    @Override public synchronized List<Cookie> loadForRequest(HttpUrl url) { List<Cookie> matched = new ArrayList<>(); boolean trusted = false; for (String base : EndpointManager.all()) { HttpUrl parsed = HttpUrl.parse(base); if (parsed != null && parsed.host().equals(url.host())) { trusted = true; break; } } for (Cookie item : cookies) { if (trusted || item.matches(url)) { Cookie cookie = Cookie.parse(url, item.toString()); if (cookie != null) item = cookie; matched.add(item);} } return matched; }
    /**
     * Cookies are replaced by name alone, ignoring domain and path. An already expired incoming
     * cookie removes the old one without being added, which deletes it. Every line is written with
     * this response's host, not the cookie's own domain.
     */
    @Override public synchronized void saveFromResponse(HttpUrl url, List<Cookie> incoming) { for (Cookie cookie : incoming) { cookies.removeIf(old -> old.name().equals(cookie.name())); if (cookie.expiresAt() >= System.currentTimeMillis()) cookies.add(cookie);} StringBuilder out = new StringBuilder(); for (Cookie cookie : cookies) { if (out.length() > 0) out.append('\n'); out.append(url.host()).append(' ').append(cookie.toString()); } prefs.edit().putString("value", out.toString()).apply(); }
    public synchronized void clear() { cookies.clear(); prefs.edit().remove("value").apply(); }
}
