package stubs.forum;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;
import java.util.Map;

/**
 * JSON helpers of the forum-server stand-in ({@link ForumServer}): short builders and the reply
 * envelope every API call answers with (success, server_time, error_code, error_message, response).
 */
final class Json {
    private Json() {
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** An app-level error: answered with HTTP 200 and success 0, as the app expects. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Builds an object from name, value pairs; values go through {@link #of}. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], of(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Collection<?> items) {
        JsonArray a = new JsonArray();
        for (Object item : items) a.add(of(item));
        return a;
    }

    static JsonElement of(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) return arr((Collection<?>) v);
        if (v instanceof Map) {
            JsonObject o = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.add(String.valueOf(e.getKey()), of(e.getValue()));
            return o;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static JsonObject ok(JsonElement response) {
        return obj("success", 1, "server_time", now(), "error_code", 0, "error_message", null, "response", response);
    }

    static JsonObject error(int code, String message) {
        return obj("success", 0, "server_time", now(), "error_code", code, "error_message", message, "response", null);
    }
}
