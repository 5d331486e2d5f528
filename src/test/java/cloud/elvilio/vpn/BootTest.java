package cloud.elvilio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import net.alrolin.ovpn3.OpenVPNRebootReceiver;

import org.junit.Test;

import unnamed.SecurePrefs;

public class BootTest extends AppTestBase {
    private static final String EXTRA = "net.alrolin.openvpn.AUTOSTART_PROFILE_NAME";

    @Test
    public void bootOpensTheScreenWithTheStoredProfileOnly() {
        new SecurePrefs(app).edit().putString("autostart_profile_name", "JP-WireGuard").apply();
        new OpenVPNRebootReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertNull(shadowOf(app).getNextStartedActivity());
        new OpenVPNRebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenVPNClient.class.getName(), started.getComponent().getClassName());
        assertEquals("JP-WireGuard", started.getStringExtra(EXTRA));
    }

    @Test
    public void openingWithTheExtraConnectsAndGoesHome() {
        panel.markPaid("alice");
        Intent intent = signIn("alice");
        openClient(intent).finish(); // the config is stored from an earlier run
        OpenVPNClient client = openClient(intent.putExtra(EXTRA, "US-OpenVPN"));
        assertEquals(2, client.protocolMode); // the panel lists a WireGuard server
        assertTrue(shadowOf(client).peekNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        grantVpn(client);
        await(() -> client.tunnelManager.state == 3);
    }
}
