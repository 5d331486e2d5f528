package unnamed;

import java.util.Map;

/**
 * One HTTP request whose answer is text; run by {@link HttpQueue}.
 */
public class TextRequest {
    public interface Listener {
        void onResponse(String response);
    }

    public interface ErrorListener {
        void onErrorResponse(Exception error);
    }

    public final String url;
    public final Listener listener;
    public final ErrorListener errorListener;
    public String method = "GET";
    public String body;
    public Map<String, String> headers;
    public boolean shouldCache = true;
    public RequestRetryPolicy retryPolicy = new RequestRetryPolicy(15000, 0);
    public Object tag;

    public TextRequest(String url, Listener listener, ErrorListener errorListener) {
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }
}
