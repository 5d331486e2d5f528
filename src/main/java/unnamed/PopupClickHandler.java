/*
 * One click listener class serves three views, told apart by role. Role 2 only scrolls the popup
 * closed. Any other role fills the server list, shows the close frame and scrolls the popup open.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

import cloud.elvilio.vpn.activities.OpenVPNClient;

/**
 * 0 server row and 1 flag open the server popup, 2 closes it.
 */
public class PopupClickHandler implements View.OnClickListener {
    public final OpenVPNClient client;
    public final FrameLayout closeFrame;
    public final int role;

    public PopupClickHandler(OpenVPNClient client, FrameLayout closeFrame, int role) {
        this.client = client;
        this.closeFrame = closeFrame;
        this.role = role;
    }

    @Override
    public void onClick(View view) {
        if (role == 2) {
            client.scrollLayout.scrollToExit();
            return;
        }
        // The list is filled before the popup opens, so it appears with current entries.
        client.showServerList();
        closeFrame.setVisibility(View.VISIBLE);
        client.scrollLayout.scrollToOpen();
    }
}
