package unnamed;

import cloud.elvilio.vpn.activities.OpenVPNClient;

/**
 * Timed tasks of the screen: 0 refresh the stats each second, 1 finish, 2 re-apply the state after a deferred challenge.
 */
public class ClientTask implements Runnable {
    public final OpenVPNClient client;
    public final int role;

    public ClientTask(OpenVPNClient client, int role) {
        this.client = client;
        this.role = role;
    }

    @Override
    public void run() {
        switch (role) {
            case 0:
                client.updateStats();
                // The task re-posts itself only while OpenVPN is active. It stops on its own after
                // one last update once disconnected.
                if (client.isOpenVpnActive())
                    client.uiHandler.postDelayed(this, 1000L);
                break;
            case 1:
                client.finish();
                break;
            default:
                // Any role other than 0 and 1 re-applies the state.
                client.applyVpnState(0x10000, null, client.isOpenVpnActive());
                break;
        }
    }
}
