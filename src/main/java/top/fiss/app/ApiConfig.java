/*
 * Holds the fixed endpoints, API path, timeouts and retry settings for the API layer, with helpers
 * that build full URLs. Base URLs are stored without a trailing slash, so appending API_PATH or
 * "/" gives exactly one separator.
 */
package top.fiss.app;

import java.util.ArrayList;
import java.util.List;

public final class ApiConfig {
    public static final String BASE_URL = trimSlash("https://api.example");
    public static final String FALLBACK_URL = trimSlash("https://203.0.113.10");
    public static final String VPN_SERVICE_URL = "http://203.0.113.20/";
    public static final String LEGACY_HOST = "203.0.113.10";
    public static final String API_PATH = "/app-api.php";
    public static final int CONNECT_TIMEOUT_SECONDS = 15;
    public static final int READ_TIMEOUT_SECONDS = 30;
    public static final int WRITE_TIMEOUT_SECONDS = 30;
    public static final int CALL_TIMEOUT_SECONDS = 45;
    public static final int MAX_ATTEMPTS_PER_ENDPOINT = 2;
    public static final long RETRY_BACKOFF_MILLIS = 250L;

    private ApiConfig() {}

    public static String apiUrl() { return BASE_URL + API_PATH; }
    public static String baseUrlWithSlash() { return BASE_URL + "/"; }
    /**
     * Puts the base URL first. The fallback is added only if it is non-empty and differs from the
     * base, so the list has zero, one or two entries.
     */
    public static List<String> seedEndpoints() { List<String> seeds = new ArrayList<>(); if (!BASE_URL.isEmpty()) seeds.add(BASE_URL); if (!FALLBACK_URL.isEmpty() && !FALLBACK_URL.equals(BASE_URL)) seeds.add(FALLBACK_URL); return seeds; }
    /**
     * Null becomes "". Whitespace is trimmed before every trailing slash is removed, e.g. " x// "
     * becomes "x".
     */
    public static String trimSlash(String value) { if (value == null) return ""; String result = value.trim(); while (result.endsWith("/")) result = result.substring(0, result.length() - 1); return result; }
}
