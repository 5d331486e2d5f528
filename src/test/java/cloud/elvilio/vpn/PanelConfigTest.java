/*
 * Covers loading with no panel and the OpenVPN config round trip. When the panel cannot be
 * reached, the list must hold only Auto Select Server and just one toast must show. A config read
 * from the raw resource and given a new remote must, once exported and parsed again, keep that
 * remote and its proxy.
 */
package cloud.elvilio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import com.triade.app.R;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import unnamed.ConfigParser;
import unnamed.RemoteEntry;
import unnamed.VpnConfig;

public class PanelConfigTest extends AppTestBase {
    @Test
    public void unreachablePanelStillOpensTheScreenWithEmptyLists() {
        // Nothing is expected to listen on loopback port 1, so every panel call fails; this
        // overrides the URL set by startPanel.
        System.setProperty("panel.url", "http://127.0.0.1:1");
        hostServices();
        // Built with no sign-in Intent, straight to the main screen.
        OpenVPNClient client = Robolectric.buildActivity(OpenVPNClient.class).setup().get();
        settle(500);
        assertEquals(Collections.singletonList("Auto Select Server"), client.profileNames);
        assertEquals(1, ShadowToast.shownToastCount()); // the account check's only: the empty lists load silently
    }

    @Test
    public void exportedTemplateKeepsProxyAndNewRemote() throws Exception {
        ConfigParser parser = new ConfigParser(1);
        parser.parse(new InputStreamReader(app.getResources().openRawResource(R.raw.config)));
        VpnConfig config = parser.build();
        config.remotes[0].host = "127.0.0.3";
        config.remotes[0].port = "443";
        ConfigParser again = new ConfigParser(1);
        // A fresh parser reads the exported text, so the checks see only what export(app, true)
        // wrote.
        again.parse(new StringReader(config.export(app, true)));
        RemoteEntry remote = again.build().remotes[0];
        assertEquals("127.0.0.3", remote.host);
        assertEquals("443", remote.port);
        assertTrue(remote.proxyEnabled);
        // Only host and port were changed, yet the proxy line with port 9191 must survive the
        // export.
        assertTrue(remote.proxyOptions.contains("http-proxy 127.0.0.1 9191"));
    }
}
