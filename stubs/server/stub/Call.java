package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** One request to the stand-in server and its answer. */
final class Call {
    final HttpExchange exchange;
    final Map<String, String> params = new HashMap<>();
    private byte[] body;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
        }
        return body;
    }

    /** The query parameters. */
    Map<String, String> query() {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    /** The url-encoded form body, or the fields of a JSON object body. */
    Map<String, String> form() throws IOException {
        String text = new String(body(), StandardCharsets.UTF_8).trim();
        if (!text.startsWith("{")) return decode(text);
        Map<String, String> fields = new HashMap<>();
        StubServer.GSON.fromJson(text, JsonObject.class).entrySet()
                .forEach(e -> fields.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        return fields;
    }

    private static Map<String, String> decode(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    void text(int status, String text) throws IOException {
        send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** A page of the given body, with status 200. */
    void html(String body) throws IOException {
        send(200, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    void json(int status, Object value) throws IOException {
        send(status, "application/json; charset=utf-8", StubServer.GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    void json(Object value) throws IOException {
        json(200, value);
    }
}
