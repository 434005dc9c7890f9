/*
 * Turns Retrofit JSON callbacks into two outcomes for subclasses: success with a data object and
 * message, or an error with a message. onResponse checks the HTTP result first and then the body's
 * "status" field, sending every failure to onError. Network failures arrive through onFailure. The
 * static helpers never throw and fall back to empty values or a default message.
 */
package top.fiss.app;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCallback implements Callback<JsonObject> {
    @Override public final void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            String rawMessage = "";
            JsonObject data = new JsonObject();
            // The error body supplies the message and data only if it parses as a JSON object; any
            // read or parse failure is ignored, so the empty defaults stay.
            try { if (response.errorBody()!=null){ JsonObject err = JsonParser.parseString(response.errorBody().string()).getAsJsonObject(); rawMessage=text(err,"message"); data=object(err,"data"); } } catch (Exception ignored) {}
            // An empty server message falls back to the status-code text, e.g. a 404 with no
            // usable error body gets the 404 entry below.
            onError(rawMessage.isEmpty()?statusMessage(response.code()):rawMessage, response.code(), data);
            return;
        }
        String status = text(body, "status");
        String message = text(body, "message");
        // A 2xx reply whose status is not exactly "success" is still an error, reported with code
        // 200 and the body's data object.
        if (!"success".equals(status)) { onError(message.isEmpty()? "请求失败" : message, 200, object(body, "data")); return; }
        // An array payload is handed on wrapped under "list".
        JsonObject data = new JsonObject();
        // Missing or scalar data leaves an empty object.
        if (body.has("data") && body.get("data").isJsonObject()) data = body.getAsJsonObject("data");
        else if (body.has("data") && body.get("data").isJsonArray()) data.add("list", body.getAsJsonArray("data"));
        onSuccess(data, message);
    }
    /**
     * By default the code and data are dropped and only the message is passed on.
     */
    public void onError(String message, int code, JsonObject data) { onError(message); }
    /**
     * The message is fixed and does not depend on the throwable.
     */
    @Override public final void onFailure(Call<JsonObject> call, Throwable t) { onError("网络错误：请求失败，请检查网络后重试"); }
    public abstract void onSuccess(JsonObject data, String message);
    public abstract void onError(String message);
    /**
     * Returns "" for a missing or JSON-null key, and also when getAsString throws, as it does for
     * a nested object.
     */
    public static String text(JsonObject o, String key){ try { return o.has(key)&&!o.get(key).isJsonNull()?o.get(key).getAsString():""; } catch (Exception e) { return ""; } }
    public static JsonObject object(JsonObject o, String key){ try { return o.has(key)&&o.get(key).isJsonObject()?o.getAsJsonObject(key):new JsonObject(); } catch (Exception e) { return new JsonObject(); } }
    /**
     * Codes not listed, including 0, get the default message.
     */
    public static String statusMessage(int code) { switch (code) {
        case 400: return "请求信息不正确，请检查后重试";
        case 401: return "登录状态已失效，请重新登录";
        case 403: return "当前操作没有权限，或暂时不符合条件";
        case 404: return "请求的内容不存在或已被删除";
        case 405: return "当前操作暂不支持";
        case 409: return "当前操作存在冲突，请稍后重试";
        case 410: return "请求的内容已过期，请重新操作";
        case 422: return "提交的信息不正确，请检查后重试";
        case 429: return "操作过于频繁，请稍后再试";
        case 500: return "服务器处理失败，请稍后重试";
        case 502: return "服务器暂时无法响应，请稍后重试";
        case 503: return "服务暂时不可用，请稍后重试";
        case 504: return "服务器响应超时，请稍后重试";
        default: return "请求失败，请稍后重试";
    }}
}
