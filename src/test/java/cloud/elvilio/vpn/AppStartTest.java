package cloud.elvilio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cloud.elvilio.vpn.activities.LoginActivity;
import cloud.elvilio.vpn.activities.OpenVPNClient;
import cloud.elvilio.vpn.activities.SplashActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {
    @Test
    public void launcherSignsInToMainScreenWithPanelConfig() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        OpenVPNClient client = openClient(signIn("alice"));
        assertEquals(Arrays.asList("Auto Select Server", "US-OpenVPN", "DE-OpenVPN"), client.profileNames);
        assertEquals("OpenVPN Direct", client.networkList.get(0).getString("Name"));
        assertEquals("WireGuard", client.networkList.get(1).getString("Name"));
        assertTrue(client.vpnService.getProfiles().findByName("US-OpenVPN") != null);
    }
}
