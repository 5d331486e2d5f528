/*
 * Exercises OpenVPN over the HTTP Payload network through the injector. It covers a full connect
 * and disconnect, a leftover SNI setting, a refused VPN consent, and the placeholder filling done
 * by InjectorService.fillPayload.
 */
package cloud.elvilio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import cloud.elvilio.vpn.activities.OpenVPNClient;
import cloud.elvilio.vpn.service.InjectorService;

import com.triade.app.R;

import org.junit.Test;

import unnamed.SecurePrefs;

public class OpenVpnConnectTest extends AppTestBase {
    @Test
    public void connectsThroughTheInjectorAndDisconnects() {
        OpenVPNClient client = signedInClient(true);
        connectOverPayload(client, 1); // US-OpenVPN
        assertEquals("US-OpenVPN", client.vpnService.currentProfile.name);
        // Both the server port field and the first payload the panel received name the panel's VPN
        // port, which shows the injector sent the payload there.
        assertEquals(String.valueOf(panel.vpnPort()), ((TextView) client.findViewById(R.id.server_port)).getText().toString());
        assertTrue(panel.payloads().get(0).startsWith("GET http://127.0.0.1:" + panel.vpnPort() + "/ HTTP/1.1\r\nHost: 127.0.0.1\r\n"));

        client.disconnectButton.performClick();
        await(() -> !client.isOpenVpnActive() && client.statusText.getText().toString().equals("Disconnected"));
        // running is a static flag, so it reflects the injector whichever instance ran.
        assertFalse(InjectorService.running);
    }

    @Test
    public void aNetworkWithoutSniConnectsPlainAfterAnSslOne() {
        // If the stale SNI were used, the await inside connectOverPayload would time out and fail
        // the test.
        new SecurePrefs(app).edit().putString("SNI", "sni.example").apply(); // left by an earlier SSL network
        connectOverPayload(signedInClient(true), 1);
    }

    @Test
    public void refusedConsentStopsTheInjector() {
        OpenVPNClient client = signedInClient(true);
        client.networksSpinner.setSelection(2);
        client.connectButton.performClick();
        runStartedServices();
        // Cancelling consent must stop the injector that runStartedServices had just started.
        answerVpnConsent(client, Activity.RESULT_CANCELED);
        assertFalse(InjectorService.running);
        assertTrue(client.payloadLayout.isClickable()); // the network can be picked again
    }

    @Test
    public void payloadPlaceholdersAreFilled() {
        // Traced: both [host] become a.b.example, [port] becomes 80 and each [crlf] becomes \r\n;
        // the empty strings and false add nothing to this output.
        assertEquals("GET http://a.b.example/ HTTP/1.1\r\nHost: front.a.b.example.back:80\r\n\r\n",
                InjectorService.fillPayload("GET http://[host]/ HTTP/1.1[crlf]Host: front.[host].back:[port][crlf][crlf]",
                        "a.b.example", "80", "", "", false));
    }
}
