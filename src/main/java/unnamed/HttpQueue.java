/*
 * Runs TextRequest objects on background daemon threads with retries and delivers each outcome on
 * the main looper. add records the request in pending and hands it to the executor. run then tries
 * it and posts the result to the main thread, where it is delivered only if it is still in
 * pending; this is how cancelAll suppresses callbacks. The static execute does the blocking HTTP
 * exchange for both run and fetch, and resolve lets a system property redirect panel URLs.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests off the main thread and hands answers and errors back on it.
 */
public class HttpQueue {
    public static final String PANEL = "https://panel.example";

    /** An HTTP error status with the answer's body. */
    public static class HttpError extends IOException {
        public final int code;
        public final String body;

        public HttpError(int code, String body) {
            super("HTTP " + code);
            this.code = code;
            this.body = body;
        }
    }

    /**
     * A cached pool makes a new thread for a request when none is idle; the threads are daemons,
     * so idle workers do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "HttpQueue");
        t.setDaemon(true);
        return t;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by add and cancelAll on the caller's thread and by delivery on the main thread, so
     * every access locks on it.
     */
    private final List<TextRequest> pending = new ArrayList<>();

    public void add(TextRequest request) {
        synchronized (pending) {
            pending.add(request);
        }
        executor.execute(() -> run(request));
    }

    public void cancelAll(Object tag) {
        synchronized (pending) {
            // Cancelling only removes matching requests from pending. A request already running
            // finishes its network work, but its callback is dropped at delivery. A null tag never
            // matches.
            pending.removeIf(r -> r.tag != null && r.tag.equals(tag));
        }
    }

    private void run(TextRequest request) {
        String result = null;
        Exception error = null;
        // maxRetries counts extra tries, so maxRetries 2 allows up to three attempts. An HttpError
        // stops the loop at once because the server did answer. Other exceptions, such as
        // timeouts, are retried, and the last one is reported.
        for (int attempt = 0; attempt <= request.retryPolicy.maxRetries; attempt++) {
            try {
                result = execute(request);
                error = null;
                break;
            } catch (HttpError e) {
                error = e;
                break;
            } catch (Exception e) {
                error = e;
            }
        }
        final String answer = result;
        final Exception failure = error;
        mainHandler.post(() -> {
            synchronized (pending) {
                // remove is both the cancellation check and the guard that delivers each request
                // at most once.
                if (!pending.remove(request))
                    return; // cancelled
            }
            if (failure == null) {
                if (request.listener != null)
                    request.listener.onResponse(answer);
            } else if (request.errorListener != null) {
                request.errorListener.onErrorResponse(failure);
            }
        });
    }

    /** The one place where the panel's address is replaced by the {@code panel.url} setting. */
    public static String resolve(String url) {
        String base = System.getProperty("panel.url");
        // Only URLs that start with PANEL are rewritten, and they keep their path: with panel.url
        // set to a base B, PANEL followed by /api/x becomes B followed by /api/x. An unset or
        // empty property leaves every URL unchanged.
        if (base != null && !base.isEmpty() && url.startsWith(PANEL))
            return base + url.substring(PANEL.length());
        return url;
    }

    /** Blocking GET, for callers already off the main thread. */
    public static String fetch(String url) throws IOException {
        // Builds a request with null listeners and the request's default method and policy. The
        // call blocks, so the caller must be off the main thread.
        return execute(new TextRequest(url, null, null));
    }

    public static String execute(TextRequest request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(resolve(request.url)).openConnection();
        try {
            conn.setConnectTimeout(request.retryPolicy.timeoutMs);
            conn.setReadTimeout(request.retryPolicy.timeoutMs);
            conn.setUseCaches(request.shouldCache);
            conn.setRequestMethod(request.method);
            if (request.headers != null)
                for (Map.Entry<String, String> h : request.headers.entrySet())
                    conn.setRequestProperty(h.getKey(), h.getValue());
            // A body turns this into a JSON upload. Content-Type is set after the custom headers,
            // so it replaces any Content-Type given there.
            if (request.body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Statuses of 400 and above read the error stream, which can be null; in that case the
            // text stays empty.
            InputStream in = (code >= HttpURLConnection.HTTP_BAD_REQUEST) ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream is = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((n = is.read(b)) > 0)
                        buf.write(b, 0, n);
                    text = buf.toString("UTF-8");
                }
            }
            // The body is read before throwing so that HttpError carries the server's error text
            // for callers such as PanelApi.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
                throw new HttpError(code, text);
            return text;
        } finally {
            // Runs on every path, including when the HttpError above is thrown.
            conn.disconnect();
        }
    }
}
