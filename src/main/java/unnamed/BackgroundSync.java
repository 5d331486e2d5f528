/*
 * Each run starts an app_config request and, only when a token is stored, a session request. Both
 * answers go to one callback instance, which tells them apart by their content.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

/**
 * Refreshes the panel's server list and checks the session; the screen is told through its callback.
 */
public class BackgroundSync implements PanelApi.Callback {
    private final Context context;
    private final ClientCallback callback;

    private BackgroundSync(Context context, ClientCallback callback) {
        // The application context is kept, so pending requests do not hold a reference to the
        // screen.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public static void run(Context context, ClientCallback callback) {
        BackgroundSync sync = new BackgroundSync(context, callback);
        PanelApi.get("app_config.php", null, sync);
        String token = AuthUtil.getToken(context);
        if (token != null && !token.isEmpty())
            PanelApi.get("session.php", token, sync);
    }

    @Override
    public void onPanelResponse(JSONObject response) {
        // A config answer is recognized by its "Servers" key and passed to a new ServiceLocator
        // before the screen's callback runs; any other answer matters only when its error is
        // SESSION_EXPIRED.
        if (response.has("Servers")) {
            new ServiceLocator(24, context).onPanelResponse(response);
            callback.run();
        } else if ("SESSION_EXPIRED".equals(response.optString("error"))) {
            // Acted on by the screen's onResume.
            new SecurePrefs(context).edit().putString("v6_sign_out_message", response.optString("message")).apply();
        }
    }
}
