/*
 * Covers WireGuard through OpenVPNClient's tunnel manager. It connects both with a signed-in paid
 * account and with stored credentials but no token. It checks that a config answer for an older
 * generation is dropped, and that the public key sent is derived from the stored private key.
 */
package cloud.elvilio.vpn;

import static org.junit.Assert.assertEquals;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import org.junit.Test;

import unnamed.AuthUtil;
import unnamed.CurveKey;
import unnamed.DataHolder;
import unnamed.SecurePrefs;
import unnamed.TunnelCallback;
import unnamed.WireGuardTunnel;

public class WireGuardTest extends AppTestBase {
    /**
     * Network row 1 is WireGuard mode; only the consent is needed, with no injector start.
     */
    private void connectAndDisconnect(OpenVPNClient client) {
        client.networksSpinner.setSelection(1);
        await(() -> client.protocolMode == 2);
        client.connectButton.performClick();
        grantVpn(client);
        // State 3 together with Connected marks the tunnel up, and after disconnect the state must
        // go back to 1.
        await(() -> client.tunnelManager.state == 3 && client.statusText.getText().toString().equals("Connected"));
        assertEquals("JP-WireGuard", client.tunnelManager.tunnelName);
        client.disconnectButton.performClick();
        await(() -> client.statusText.getText().toString().equals("Disconnected"));
        assertEquals(1, client.tunnelManager.state);
    }

    @Test
    public void connectsWithThePanelsConfigForTheDeviceKey() {
        connectAndDisconnect(signedInClient(true));
    }

    @Test
    public void connectsWithTheServersConfigWithoutToken() {
        // Credentials and a future expiry are stored directly, so the screen opens without a
        // sign-in.
        new SecurePrefs(app).edit().putString("VPN_USERNAME", "alice").putString("VPN_PASSWORD", "pw")
                .putString("expiry_date", "2999-01-01").apply();
        // A null Intent opens the screen as if no login screen came before.
        OpenVPNClient client = openClient(null);
        assertEquals(null, AuthUtil.getToken(app));
        connectAndDisconnect(client);
    }

    @Test
    public void answerForAnOlderGenerationIsDropped() {
        WireGuardTunnel tunnel = WireGuardTunnel.get(app);
        tunnel.tunnelName = "wg0";
        // Raising generation makes any callback created for an earlier value stale.
        int generation = ++tunnel.generation;
        // The callback carries generation - 1, so its config text must be ignored and the state
        // stays at 1.
        new TunnelCallback(tunnel, generation - 1, "127.0.0.1").onConfigText("[Interface]\nPrivateKey = "
                + "dwdtCnMYpX08FsFyUbJmRd9ML4frwJkqsXf7pR25LCo=\nAddress = 10.0.0.2/32\n[Peer]\nPublicKey = "
                + "hSDwCYkwp1R0i33ctD73Wg2/Og0mOBr066SpjqqbTmo=\nEndpoint = 127.0.0.1:51820\nAllowedIPs = 0.0.0.0/0\n");
        assertEquals(1, tunnel.state);
    }

    @Test
    public void sentPublicKeyIsX25519OfStoredPrivateKey() throws Exception {
        // RFC 7748, section 6.1
        DataHolder pair = new DataHolder(CurveKey.fromBase64("dwdtCnMYpX08FsFyUbJmRd9ML4frwJkqsXf7pR25LCo="));
        // The same private and public keys appear in the config text of the generation test above.
        assertEquals("hSDwCYkwp1R0i33ctD73Wg2/Og0mOBr066SpjqqbTmo=", ((CurveKey) pair.value).toBase64());
    }
}
