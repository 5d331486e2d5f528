/*
 * Each call creates a PanelApi that holds the caller's callback and registers it as both the
 * success and error listener of a TextRequest sent through the shared HttpQueue. Every outcome
 * reaches the callback on the main thread as a JSONObject. It is the parsed answer, or the parsed
 * body of an HTTP error when that body is JSON, or an object built by error with ok false and the
 * code BAD_RESPONSE or NETWORK_ERROR.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Calls of the panel's JSON API; every answer, errors included, reaches the callback as JSON.
 */
public class PanelApi implements TextRequest.Listener, TextRequest.ErrorListener {
    /**
     * Starts with HttpQueue.PANEL, so HttpQueue.resolve can redirect every endpoint through the
     * panel.url property.
     */
    public static final String BASE = "https://panel.example/api/";

    public interface Callback {
        void onPanelResponse(JSONObject response);
    }

    private final Callback callback;

    private PanelApi(Callback callback) {
        this.callback = callback;
    }

    public static void get(String endpoint, String token, Callback cb) {
        send("GET", endpoint, null, token, cb);
    }

    public static void post(String endpoint, JSONObject body, String token, Callback cb) {
        // The JSON text becomes the request body, which makes HttpQueue send it with a JSON
        // Content-Type.
        send("POST", endpoint, body.toString(), token, cb);
    }

    private static void send(String method, String endpoint, String body, String token, Callback cb) {
        PanelApi api = new PanelApi(cb);
        TextRequest request = new TextRequest(BASE + endpoint, api, api);
        request.method = method;
        request.body = body;
        // Caching is turned off so each call reaches the panel.
        request.shouldCache = false;
        // A null or empty token sends the request without an Authorization header.
        if (token != null && !token.isEmpty()) {
            request.headers = new HashMap<>();
            request.headers.put("Authorization", "Bearer " + token);
        }
        // The shared queue does not read its context argument, so null is accepted here.
        NetUtil.getQueue(null).add(request);
    }

    public static JSONObject error(String code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("ok", false);
            json.put("error", code);
            json.put("message", message);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public void onResponse(String response) {
        try {
            callback.onPanelResponse(new JSONObject(response));
        } catch (JSONException e) {
            // A success body that is not a JSON object still reaches the callback, as BAD_RESPONSE
            // with the parser's message.
            callback.onPanelResponse(error("BAD_RESPONSE", e.getMessage()));
        }
    }

    @Override
    public void onErrorResponse(Exception error) {
        // An HTTP error whose body is JSON is passed through as it is, so the panel's own error
        // fields reach the caller. A non-JSON body falls through to NETWORK_ERROR.
        if (error instanceof HttpQueue.HttpError) {
            try {
                callback.onPanelResponse(new JSONObject(((HttpQueue.HttpError) error).body));
                return;
            } catch (JSONException ignored) {
            }
        }
        // String.valueOf turns a null exception message into the text null.
        callback.onPanelResponse(error("NETWORK_ERROR", String.valueOf(error.getMessage())));
    }
}
