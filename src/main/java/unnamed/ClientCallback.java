/*
 * Receives the main screen's answers and UI events and applies them to the OpenVPNClient it holds.
 * The role field picks a branch only in onResponse: role 5 stores a news array, and every other
 * role stores a first server config. A config from a download and one from a picked file are both
 * checked for a Servers array before they are saved under MyConfig. After saving, the network and
 * server lists are reloaded from the stored config.
 */
package unnamed;

import android.view.View;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import com.yinglan.scrolllayout.ScrollLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Callbacks of the main screen: 0 first config, 1 offline config file, 2 tunnel state,
 * 3 background sync done, 4 server popup scroll, 5 news.
 */
public class ClientCallback implements TextRequest.Listener, FilePickerDialog.SelectionListener,
        ScrollLayout.OnScrollChangedListener, Runnable {
    public final OpenVPNClient client;
    public final int role;

    public ClientCallback(OpenVPNClient client, int role) {
        this.client = client;
        this.role = role;
    }

    @Override
    public void onResponse(String response) {
        if (role == 5) {
            try {
                // The answer is parsed only to check it; a non-array answer is reported and the
                // previous news_json stays as it was.
                new JSONArray(response);
                client.prefs.edit().putString("news_json", response).apply();
            } catch (JSONException e) {
                client.showToast("News: " + e.getMessage());
            }
            return;
        }
        // A stored config is never overwritten by a download; only the offline file path below
        // replaces it.
        if (client.prefs.contains("MyConfig"))
            return;
        try {
            new JSONObject(response).getJSONArray("Servers");
        } catch (JSONException e) {
            client.showToast("Config Error: " + e.getMessage());
            return;
        }
        client.prefs.edit().putString("MyConfig", response).apply();
        client.loadNetworks();
        client.loadServers();
        if (client.vpnService != null)
            client.onServiceBound(); // the status shown at bind time had no profiles yet
    }

    @Override
    public void onSelectedFilePaths(String[] files) {
        try {
            // Only the first selected path is read, so the array must hold at least one entry.
            String text = new String(CommonUtil.readFile(files[0]), StandardCharsets.UTF_8);
            JSONObject config = new JSONObject(text);
            config.getString("Version");
            // The same Servers array is wrapped as {"ok":true,"Servers":[...]} and saved as
            // app_config next to the raw file text, both in one apply.
            JSONObject panelList = new JSONObject().put("ok", true).put("Servers", config.getJSONArray("Servers"));
            client.prefs.edit().putString("MyConfig", text).putString("app_config", panelList.toString()).apply();
            client.loadNetworks();
            client.loadServers();
            client.showToast("Offline update applied: version " + config.getString("Version"));
        } catch (IOException | JSONException e) {
            client.showToast("Not a valid config file: " + e.getMessage());
        }
    }

    public void onTunnelState(int state, String message) {
        client.setConnectionState(state, message);
    }

    @Override
    public void run() {
        // The reload is skipped while a tunnel is up.
        if (!client.isVpnActive())
            client.loadServers();
    }

    @Override
    public void onScrollProgressChanged(float progress) {
        // Progress is clamped to 0..1 before scaling: 0.5 gives alpha 127 after truncation, and
        // 1.3 gives 255.
        client.scrollLayout.getBackground().setAlpha((int) (255 * Math.max(0f, Math.min(1f, progress))));
    }

    @Override
    public void onScrollFinished(int status) {
        if (status == ScrollLayout.STATUS_EXIT)
            client.popupClose.setVisibility(View.GONE);
    }
}
