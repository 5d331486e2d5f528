/*
 * Turns a failed config request into a failure message for the tunnel held by the callback.
 */
package unnamed;

public class ConfigErrorListener implements TextRequest.ErrorListener {
    public final TunnelCallback callback;

    public ConfigErrorListener(TunnelCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(Exception error) {
        String detail = error == null ? null : error.getMessage();
        // With no exception text the message ends in a full stop; otherwise it ends in a colon and
        // that text.
        String message = "Could not get the WireGuard config from " + callback.host
                + (detail == null || detail.isEmpty() ? "." : ": " + detail);
        callback.tunnel.fail(callback.generation, message);
    }
}
