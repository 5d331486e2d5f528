package unnamed;

import android.view.View;
import android.widget.ListView;

import cloud.elvilio.vpn.activities.OpenVPNClient;

/**
 * Role 2: when the server list gains focus, its selection moves to the current pick
 * (prof_int in OpenVPN mode, the chosen WireGuard server otherwise).
 */
public class FocusHandler implements View.OnFocusChangeListener {
    public final int role;
    public final OpenVPNClient client;

    public FocusHandler(int role, OpenVPNClient client) {
        this.role = role;
        this.client = client;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Other roles ignore focus changes.
        if (role == 2 && hasFocus) {
            ListView list = (ListView) view;
            int pick = ClientRunnable.currentPick(client);
            // A pick past the last row leaves the current selection as it is.
            if (pick < list.getCount())
                list.setSelection(pick);
        }
    }
}
