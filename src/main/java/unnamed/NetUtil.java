/*
 * Keeps a single process-wide HttpQueue created on first use, reads the installed version name,
 * and starts a panel session check when a token exists.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import cloud.elvilio.vpn.activities.OpenVPNClient;

/**
 * The app's request queue, its version, and the panel session check.
 */
public class NetUtil {
    private static HttpQueue queue;

    /**
     * synchronized so two first callers cannot create two queues. The context is not read, which
     * is why PanelApi can pass null.
     */
    public static synchronized HttpQueue getQueue(Context context) {
        if (queue == null)
            queue = new HttpQueue();
        return queue;
    }

    public static String getClientVersion(Context context, SharedPreferences prefs) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for an unknown version.
            return "";
        }
    }

    public static void checkSession(OpenVPNClient client, ClientListener listener) {
        String token = AuthUtil.getToken(client);
        // Without a token no request is sent, and listener is never called.
        if (token != null && !token.isEmpty())
            PanelApi.get("session.php", token, listener);
    }
}
