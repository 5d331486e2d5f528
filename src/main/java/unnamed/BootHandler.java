package unnamed;

import android.content.Context;
import android.content.Intent;

import cloud.elvilio.vpn.activities.OpenVPNClient;

/**
 * At boot, reopens the main screen on the profile that was last started, if any.
 */
public class BootHandler {
    public static void onBoot(Context context) {
        // Written by OpenVPNService.connectProfile; nothing starts if no profile was ever
        // connected.
        String name = new SecurePrefs(context).getString("autostart_profile_name", null);
        if (name == null)
            return;
        // NEW_TASK is needed because this context is not an activity.
        context.startActivity(new Intent(context, OpenVPNClient.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("net.alrolin.openvpn.AUTOSTART_PROFILE_NAME", name));
    }
}
