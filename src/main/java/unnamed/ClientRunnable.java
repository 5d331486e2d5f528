/*
 * Runs one of three small UI actions chosen by role, and works out which row of the screen's
 * server list matches the current selection.
 */
package unnamed;

import android.widget.ListView;

import cloud.elvilio.vpn.activities.OpenVPNClient;

/**
 * 10 the warning dialog was closed, 11 select the current pick in the server list, 12 record the session's server.
 */
public class ClientRunnable implements Runnable {
    public final Object owner;
    public final Object target;
    public final int role;
    public final boolean flag;

    public ClientRunnable(Object owner, Object target, int role, boolean flag) {
        this.owner = owner;
        this.target = target;
        this.role = role;
        this.flag = flag;
    }

    @Override
    public void run() {
        // Any role other than 12 and 11 sets resumeState to 1.
        if (role == 12) {
            ((SessionTracker) owner).serverId = (String) target;
        } else if (role == 11) {
            OpenVPNClient client = (OpenVPNClient) owner;
            ListView list = (ListView) target;
            int pick = currentPick(client);
            // The selection is skipped when the list holds fewer rows than that position.
            if (pick < list.getCount())
                list.setSelection(pick);
        } else {
            ((OpenVPNClient) owner).resumeState = 1;
        }
    }

    /** Position of the current pick in the screen's server list. */
    public static int currentPick(OpenVPNClient client) {
        int profile = client.prefs.getInt("prof_int", 0);
        TaggedValue sel = ProtocolPrefs.getSelectedServer(client.prefs);
        // Row 0 is never matched. In protocol mode 2, rows match by name against the selected
        // server's label; otherwise they match by index against prof_int. The method returns 0
        // when nothing matches, so prof_int 2 with row 3 holding index 2 gives 3.
        for (int i = 1; i < client.serverList.size(); i++) {
            ServerItem item = client.serverList.get(i);
            if ((client.protocolMode == 2) ? (sel != null && item.name.equals(sel.label)) : item.index == profile)
                return i;
        }
        return 0;
    }
}
