/*
 * Applies a tap in the server popup: stores the chosen server for the active protocol, refreshes
 * the matching display on the client, then closes the popup.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import org.json.JSONArray;

/**
 * Role 2: a server picked in the server popup.
 */
public class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final int role;
    public final OpenVPNClient client;

    public ItemClickHandler(int role, OpenVPNClient client) {
        this.role = role;
        this.client = client;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes client.serverList, the list the popup shows.
        ServerItem item = client.serverList.get(position);
        if (client.protocolMode == 2) {
            TaggedValue sel = null;
            // index 0 leaves sel null, which clears the stored WireGuard choice. Index n maps to
            // server n-1 of getServers, so index 3 reads element 2.
            if (item.index > 0) {
                JSONArray servers = client.getServers();
                String serverId = servers.optJSONObject(item.index - 1).optString("server_id", "");
                sel = new TaggedValue(serverId, item.name, item.flag);
            }
            ProtocolPrefs.setSelectedServer(client.prefs, sel);
            client.updateSelectedCountry();
        } else {
            client.prefsEditor.putInt("prof_int", item.index).putString("prof_name", item.name).apply();
            // indexOf returns -1 for a name that is not in profileNames, and Math.max turns that
            // into the first spinner entry.
            int spinnerPos = Math.max(0, client.profileNames.indexOf(item.name));
            client.profileSpinner.setSelection(spinnerPos);
            client.updateCountryFlag();
        }
        client.scrollLayout.scrollToExit();
    }
}
