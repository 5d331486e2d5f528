/*
 * Sends the launch to OpenVPNClient when both a non-empty panel token and a non-empty stored
 * VPN_USERNAME exist, and to LoginActivity otherwise. It then finishes itself so it never stays on
 * the back stack.
 */
package cloud.elvilio.vpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.AuthUtil;
import unnamed.SecurePrefs;

/**
 * Launcher: the main screen when signed in, else the sign-in screen.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = AuthUtil.getToken(this);
        String user = new SecurePrefs(this).getString("VPN_USERNAME", "");
        boolean signedIn = token != null && !token.isEmpty() && !user.isEmpty();
        startActivity(new Intent(this, signedIn ? OpenVPNClient.class : LoginActivity.class));
        finish();
    }
}
