/*
 * Handles the panel's account and session errors and the app-update answer, and hands the saved
 * credentials to the bound OpenVPNService to start a tunnel.
 */
package unnamed;

import cloud.elvilio.vpn.activities.OpenVPNClient;
import cloud.elvilio.vpn.service.OpenVPNService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's listener for account and session answers, the app-update answer, and starting OpenVPN.
 */
public class ClientListener implements PanelApi.Callback, TextRequest.Listener {
    public final OpenVPNClient client;

    public ClientListener(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public void onPanelResponse(JSONObject response) {
        // Only ACCOUNT_EXPIRED and SESSION_EXPIRED lead anywhere; any other error, or none, is
        // ignored.
        String error = response.optString("error");
        if ("ACCOUNT_EXPIRED".equals(error))
            OpenVPNClient.onAccountStatus(client, error, response.optString("message"));
        else if ("SESSION_EXPIRED".equals(error))
            client.logoutWithMessage(response.optString("message"));
    }

    @Override
    public void onResponse(String response) {
        try {
            // A JSON error and a NumberFormatException both end in a toast, and no download is
            // started.
            JSONObject update = new JSONObject(response);
            if (OpenVPNClient.isNewerVersion(client, update.getString("Version")))
                OpenVPNClient.downloadUpdate(client, update.getString("Url"));
        } catch (JSONException | NumberFormatException e) {
            client.showToast("App update: " + e.getMessage());
        }
    }

    public void startConnection(String options) {
        OpenVPNService service = client.vpnService;
        // Does nothing until the service is bound; credentials default to empty strings when none
        // are saved, and the client is passed as both trailing arguments.
        if (service == null)
            return;
        SecurePrefs prefs = new SecurePrefs(client);
        service.connectProfile(client.getSelectedProfileName(), prefs.getString("USERNAME", ""),
                prefs.getString("PASSWORD", ""), options, client, client);
    }
}
