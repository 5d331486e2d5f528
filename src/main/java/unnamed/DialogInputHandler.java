/*
 * Acts on the positive button of three dialogs. Role 0 pins a home-screen shortcut labelled with
 * the typed text, role 1 renames a profile to that text, and role 2 removes a name from a proxy
 * list and saves it. The first constructor serves roles 0 and 1 with a text field; the second
 * always gives role 2. Renames and removals re-apply the VPN state afterwards.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.EditText;

import cloud.elvilio.vpn.activities.OpenVPNClient;

public class DialogInputHandler implements DialogInterface.OnClickListener {
    private final OpenVPNClient client;
    private final String name;
    private final EditText edit;
    private final ProxyList proxyList;
    private final int role;

    public DialogInputHandler(OpenVPNClient client, String name, EditText edit, int role) {
        this.client = client;
        this.name = name;
        this.edit = edit;
        this.proxyList = null;
        this.role = role;
    }

    public DialogInputHandler(OpenVPNClient client, ProxyList proxyList, String name) {
        this.client = client;
        this.name = name;
        this.edit = null;
        this.proxyList = proxyList;
        this.role = 2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative and neutral buttons do nothing.
        if (which != DialogInterface.BUTTON_POSITIVE)
            return;
        switch (role) {
            case 0:
                createShortcut(edit.getText().toString().trim());
                break;
            case 1: {
                String newName = edit.getText().toString().trim();
                if (newName.isEmpty()) {
                    client.showToast("The profile name can't be empty");
                    break;
                }
                // A false result only shows a toast; the state is still re-applied.
                if (!client.vpnService.renameProfile(name, newName))
                    client.showToast("Could not rename " + name);
                client.applyVpnState(0x10000, null, client.isOpenVpnActive());
                break;
            }
            case 2:
                proxyList.remove(name);
                proxyList.save();
                client.applyVpnState(0x10000, null, client.isOpenVpnActive());
                break;
        }
    }

    private void createShortcut(String label) {
        ShortcutManager sm = client.getSystemService(ShortcutManager.class);
        // An empty label, no ShortcutManager and a launcher without pin support all end in the
        // same toast.
        if (label.isEmpty() || sm == null || !sm.isRequestPinShortcutSupported()) {
            client.showToast("Could not create the shortcut");
            return;
        }
        Intent intent = new Intent(client, OpenVPNClient.class)
                .setAction(Intent.ACTION_MAIN)
                .putExtra("net.alrolin.openvpn.AUTOSTART_PROFILE_NAME", name);
        // The id is profile: plus the profile name, so pinning the same profile again reuses it;
        // the intent reopens this screen with that name as an extra.
        ShortcutInfo info = new ShortcutInfo.Builder(client, "profile:" + name)
                .setShortLabel(label)
                .setIntent(intent)
                .build();
        sm.requestPinShortcut(info, null);
    }
}
