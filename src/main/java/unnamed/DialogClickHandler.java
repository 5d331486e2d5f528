/*
 * Deletes the named profile when role 6's dialog is confirmed, then refreshes the screen.
 */
package unnamed;

import android.content.DialogInterface;

import cloud.elvilio.vpn.activities.OpenVPNClient;

public class DialogClickHandler implements DialogInterface.OnClickListener {
    private final int role;
    private final OpenVPNClient client;
    private final String name;

    public DialogClickHandler(int role, OpenVPNClient client, String name) {
        this.role = role;
        this.client = client;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (role == 6 && which == DialogInterface.BUTTON_POSITIVE) {
            // A failure only shows a toast, and the state is re-applied either way.
            if (!client.vpnService.deleteProfile(name))
                client.showToast("Could not delete " + name);
            client.applyVpnState(0x10000, null, client.isOpenVpnActive());
        }
    }
}
