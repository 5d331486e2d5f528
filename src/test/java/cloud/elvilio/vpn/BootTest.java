/*
 * Checks OpenVPNRebootReceiver and the autostart it triggers. The receiver must open OpenVPNClient
 * with the stored profile name in an extra only on BOOT_COMPLETED. A screen opened that way must
 * connect the profile once and go to the home screen once, and do neither again when the user
 * returns to it.
 */
package cloud.elvilio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import net.alrolin.ovpn3.OpenVPNRebootReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import unnamed.SecurePrefs;

public class BootTest extends AppTestBase {
    /**
     * Extra key under which the receiver passes the profile name to OpenVPNClient.
     */
    private static final String EXTRA = "net.alrolin.openvpn.AUTOSTART_PROFILE_NAME";

    @Test
    public void bootOpensTheScreenWithTheStoredProfileOnly() {
        new SecurePrefs(app).edit().putString("autostart_profile_name", "JP-WireGuard").apply();
        new OpenVPNRebootReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // An unrelated broadcast must start no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        new OpenVPNRebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenVPNClient.class.getName(), started.getComponent().getClassName());
        assertEquals("JP-WireGuard", started.getStringExtra(EXTRA));
    }

    @Test
    public void afterAnOpenVpnSessionBootConnectsItOnceAndGoesHome() {
        panel.markPaid("alice");
        Intent intent = signIn("alice");
        openClient(intent).finish(); // the config is stored from an earlier run
        // Each openClient creates and binds new services and replaces vpn and injector, so stopAll
        // tears down only the last pair.
        OpenVPNClient client = openClient(intent);
        connectOverPayload(client, 1); // US-OpenVPN
        client.disconnectButton.performClick();
        // Waits for the tunnel to drop; the loop after this drains every activity started so far,
        // so the checks after the boot see only what the boot caused.
        await(() -> !client.isOpenVpnActive());
        while (shadowOf(app).getNextStartedActivity() != null) ;

        new OpenVPNRebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = shadowOf(app).getNextStartedActivity();
        // The profile last connected by hand is the one the boot passes on.
        assertEquals("US-OpenVPN", boot.getStringExtra(EXTRA));
        OpenVPNClient started = openClient(boot);
        runStartedServices();
        grantVpn(started);
        await(() -> started.statusText.getText().toString().equals("Connected"));
        // Leaves time for a duplicate autostart or HOME intent to show up before counting.
        settle(500);
        int homes = 0;
        // Counts HOME intents among everything the app started; exactly one is expected.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            homes += i.hasCategory(Intent.CATEGORY_HOME) ? 1 : 0;
        // grantVpn already took the consent request, so any leftover entry with a non-negative
        // code would be a second one.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(started).getNextStartedActivityForResult()) != null; )
            assertTrue(r.requestCode < 0); // one consent request
        assertEquals(1, homes);
        assertEquals(2, panel.payloads().size()); // one for each connect

        started.disconnectButton.performClick();
        await(() -> !started.isOpenVpnActive());
        // screen is the controller of started, the last screen openClient built.
        screen.pause().stop().restart().start().resume(); // the user comes back to the screen
        settle(500);
        assertNull(shadowOf(app).getNextStartedActivity()); // no second autostart, no HOME
    }
}
