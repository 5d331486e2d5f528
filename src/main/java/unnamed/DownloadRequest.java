/*
 * Downloads a URL to dirPath/fileName on a new thread once the public fields are set and start is
 * called. Every callback is posted to the main looper: the start listener, then progress, then
 * completion, cancellation or an error. A cancelled or failed download deletes the partly written
 * file.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DownloadRequest {
    public String url;
    public String dirPath;
    public String fileName;
    public int readTimeout;
    public int connectTimeout;
    public Map<String, String> headers;
    public SimpleListener startListener;
    public ConnectionController cancelListener;
    public ProgressListener progressListener;
    private volatile boolean cancelled;

    public static int defaultConnectTimeout() {
        // This is 20 seconds in milliseconds; timeout fields left at 0 mean no timeout for
        // HttpURLConnection.
        return 20000;
    }

    public void start(final TaggedValue done) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (progressListener != null)
            progressListener.dialog.setOnCancelListener(d -> cancelled = true);
        new Thread(() -> run(done, main), "download").start();
    }

    private void run(TaggedValue done, Handler main) {
        final File file = new File(dirPath, fileName);
        try {
            if (startListener != null)
                main.post(startListener::onStart);
            HttpURLConnection conn = (HttpURLConnection) new URL(HttpQueue.resolve(url)).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (headers != null)
                for (Map.Entry<String, String> h : headers.entrySet())
                    conn.setRequestProperty(h.getKey(), h.getValue());
            try {
                int code = conn.getResponseCode();
                // Any status outside 200-299 becomes an IOException, so it reaches
                // onDownloadError.
                if (code / 100 != 2)
                    throw new IOException("HTTP " + code + " for " + url);
                final long total = conn.getContentLengthLong();
                // If the directory can't be made, opening the output stream throws an IOException
                // and the error path runs.
                new File(dirPath).mkdirs();
                long count = 0;
                long lastPercent = -1;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while (!cancelled && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        count += n;
                        // Progress is posted only when the whole percent changes: a total of
                        // 200000 and a first read of 8192 bytes give 4. With an unknown length,
                        // both values stay -1, so nothing is posted.
                        long percent = total > 0 ? count * 100 / total : -1;
                        if (progressListener != null && percent != lastPercent) {
                            lastPercent = percent;
                            // The count is copied to a final local because the lambda runs later
                            // on the main thread while count keeps growing.
                            final long sofar = count;
                            main.post(() -> progressListener.onProgress(sofar, total));
                        }
                    }
                }
            } finally {
                conn.disconnect();
            }
            // A cancel seen here wins even if the whole body was read, and done is then never
            // called.
            if (cancelled) {
                file.delete();
                if (cancelListener != null)
                    main.post(cancelListener::onCancel);
                return;
            }
            main.post(() -> done.onDownloadComplete(file));
        } catch (IOException e) {
            file.delete();
            main.post(() -> done.onDownloadError(e));
        }
    }
}
