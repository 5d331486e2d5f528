/*
 * Stores the panel token in SecurePrefs under "auth_token" and reads it back. clearSession removes
 * the token together with both pairs of stored credential keys, so SplashActivity then sends the
 * next launch to sign-in.
 */
package unnamed;

import android.content.Context;

/**
 * The panel session token and the stored sign-in.
 */
public class AuthUtil {
    public static String getToken(Context context) {
        return new SecurePrefs(context).getString("auth_token", null);
    }

    public static void setToken(Context context, String token) {
        new SecurePrefs(context).edit().putString("auth_token", token).apply();
    }

    public static void clearSession(Context context) {
        new SecurePrefs(context).edit()
                .remove("auth_token")
                .remove("VPN_USERNAME")
                .remove("VPN_PASSWORD")
                .remove("USERNAME")
                .remove("PASSWORD")
                .apply();
    }
}
