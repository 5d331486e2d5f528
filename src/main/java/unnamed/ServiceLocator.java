package unnamed;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * The process-wide connection controller; role 24 stores the panel's server list, role 25 hands a
 * WireGuard config text to its tunnel callback.
 */
public class ServiceLocator implements PanelApi.Callback, TextRequest.Listener {
    private static ServiceLocator instance;

    public final int role;
    public final Object target;

    public ServiceLocator(int role, Object target) {
        this.role = role;
        this.target = target;
    }

    public static synchronized ServiceLocator getInstance() {
        if (instance == null)
            instance = new ServiceLocator(0, new ConnectionController(0));
        return instance;
    }

    public ConnectionController getController() {
        return (ConnectionController) target;
    }

    @Override
    public void onPanelResponse(JSONObject response) {
        if (response.optBoolean("ok") && response.optJSONArray("Servers") != null)
            new SecurePrefs((Context) target).edit().putString("app_config", response.toString()).apply();
        else
            Log.w("ServiceLocator", "Panel server list not updated: " + response.optString("message"));
    }

    @Override
    public void onResponse(String response) {
        ((TunnelCallback) target).onConfigText(response);
    }
}
