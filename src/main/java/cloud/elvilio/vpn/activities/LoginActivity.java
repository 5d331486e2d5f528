/*
 * Collects a username and password, posts them as JSON to the panel's login.php through PanelApi,
 * and takes the answer in onPanelResponse because the activity is itself the callback. On success
 * it stores the returned token through AuthUtil, saves the credentials and the account JSON in
 * SecurePrefs, and replaces itself with the OpenVPNClient screen. On failure it shows the panel's
 * message and lets the user try again.
 */
package cloud.elvilio.vpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.triade.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AuthUtil;
import unnamed.PanelApi;
import unnamed.SecurePrefs;

/**
 * Sign-in against the panel.
 */
public class LoginActivity extends Activity implements View.OnClickListener, PanelApi.Callback {
    public EditText usernameEdit;
    public EditText passwordEdit;
    public Button loginButton;
    public TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        usernameEdit = findViewById(R.id.login_username);
        passwordEdit = findViewById(R.id.login_password);
        loginButton = findViewById(R.id.login_button);
        messageText = findViewById(R.id.login_message);
        // A caller may pass a message in the "login_message" extra, and it is shown above the
        // form; without one the message view keeps its layout text.
        String message = getIntent().getStringExtra("login_message");
        if (message != null)
            messageText.setText(message);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The username is trimmed but the password is sent exactly as typed, so leading or
        // trailing spaces in a password are kept.
        String username = usernameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Enter your username and password", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
            body.put("password", password);
        } catch (JSONException ignored) {
        }
        // The button stays disabled until onPanelResponse enables it again, so a second tap cannot
        // send a duplicate login while one is pending.
        loginButton.setEnabled(false);
        PanelApi.post("login.php", body, null, this);
    }

    @Override
    public void onPanelResponse(JSONObject response) {
        loginButton.setEnabled(true);
        if (!response.optBoolean("ok")) {
            String message = response.optString("message", "Sign-in failed");
            messageText.setText(message);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing "account" object becomes an empty one, so "{}" is stored as the account JSON
        // and expiry_date is stored as "".
        JSONObject account = response.optJSONObject("account");
        if (account == null)
            account = new JSONObject();
        AuthUtil.setToken(this, response.optString("token"));
        // The fields are read again at response time, trimmed the same way as in onClick;
        // SplashActivity treats a stored VPN_USERNAME together with a non-empty token as signed
        // in.
        new SecurePrefs(this).edit()
                .putString("VPN_USERNAME", usernameEdit.getText().toString().trim())
                .putString("VPN_PASSWORD", passwordEdit.getText().toString())
                .putString("v6_account_json", account.toString())
                .putString("expiry_date", account.optString("expiry_date", ""))
                .apply();
        startActivity(new Intent(this, OpenVPNClient.class));
        // finish takes the login screen off the back stack, so Back from the main screen does not
        // return here.
        finish();
    }
}
