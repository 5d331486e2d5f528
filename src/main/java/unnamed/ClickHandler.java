/*
 * A single listener class serves six controls on the main screen, and role chooses the action in
 * onClick; any role above 4 opens the networks spinner. Role 0 fills the custom payload field with
 * a template that InjectorService.fillPayload later expands. Role 1 builds a news dialog from the
 * JSON stored under news_json.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks on the main screen: 0 payload template, 1 news, 2 options menu, 3 privacy page, 4 server popup, 5 networks.
 */
public class ClickHandler implements View.OnClickListener {
    public static final String PAYLOAD_TEMPLATE = "GET http://[host]/ HTTP/1.1[crlf]Host: [host]:[port][crlf]"
            + "Connection: Keep-Alive[crlf][crlf]";

    public final OpenVPNClient client;
    public final int role;

    public ClickHandler(OpenVPNClient client, int role) {
        this.client = client;
        this.role = role;
    }

    @Override
    public void onClick(View view) {
        switch (role) {
            case 0:
                client.customTweakEdit.setText(PAYLOAD_TEMPLATE);
                break;
            case 1:
                showNews();
                break;
            case 2:
                client.openOptionsMenu();
                break;
            case 3:
                try {
                    client.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(HttpQueue.resolve(HttpQueue.PANEL + "/privacy"))));
                } catch (ActivityNotFoundException e) {
                    client.showToast("No browser found");
                }
                break;
            case 4:
                new PopupClickHandler(client, client.popupClose, 1).onClick(view);
                break;
            default:
                client.networksSpinner.performClick();
                break;
        }
    }

    private void showNews() {
        StringBuilder text = new StringBuilder();
        try {
            // A missing key parses as an empty array; each item adds its title, its message and a
            // blank line.
            JSONArray news = new JSONArray(client.prefs.getString("news_json", "[]"));
            for (int i = 0; i < news.length(); i++) {
                JSONObject item = news.getJSONObject(i);
                text.append(item.optString("title")).append("\n").append(item.optString("message")).append("\n\n");
            }
        } catch (JSONException ignored) {
        }
        // The toast appears only when no item was read at all, since every item appends at least
        // its line breaks.
        if (text.length() == 0) {
            client.showToast("No news yet");
            return;
        }
        new AlertDialog.Builder(client).setTitle("News").setMessage(text.toString().trim())
                .setPositiveButton("Ok", null).show();
    }
}
