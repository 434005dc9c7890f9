// Part of the API stand-in (see ApiServer): the heartbeats HeartbeatService posts as a form to
// /api/heartbeat.php on the app's API server, kept in the order they arrive.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Heartbeats implements HttpHandler {
    /** One heartbeat: the user, the device and the page it was sent from. */
    public record Beat(String user, String device, String page) {
    }

    public final List<Beat> beats = new CopyOnWriteArrayList<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        beats.add(new Beat(form.getOrDefault("user_id", ""), form.getOrDefault("device_id", ""), form.getOrDefault("page_path", "")));
        byte[] reply = ApiServer.obj("status", "success", "message", "ok").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
    }
}
