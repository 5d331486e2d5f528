/*
 * Parses the panel's update JSON and, when OpenVPNClient reports the version as newer, shows a
 * dialog whose Update button downloads from the given Url.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import cloud.elvilio.vpn.activities.OpenVPNClient;

public class AppUpdateListener implements TextRequest.Listener {
    private final OpenVPNClient client;

    public AppUpdateListener(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Version and Url are required: getString throws JSONException when either is missing,
            // the error is logged and no dialog appears. Message is optional and has a default
            // text.
            String version = json.getString("Version");
            final String url = json.getString("Url");
            if (!OpenVPNClient.isNewerVersion(client, version))
                return;
            DialogBuilder builder = new DialogBuilder(client);
            builder.params.title = "App Update " + version;
            builder.params.message = json.optString("Message", "A new version is available.");
            builder.setPositiveButton("Update", (dialog, which) -> OpenVPNClient.downloadUpdate(client, url));
            builder.setNegativeButton("Later", null);
            builder.show();
        } catch (JSONException | NumberFormatException e) {
            Log.w("AppUpdateListener", "bad app-update answer", e);
        }
    }
}
