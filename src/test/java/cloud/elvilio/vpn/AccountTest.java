package cloud.elvilio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cloud.elvilio.vpn.activities.LoginActivity;
import cloud.elvilio.vpn.activities.OpenVPNClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import unnamed.AuthUtil;

public class AccountTest extends AppTestBase {
    @Test
    public void expiredAccountIsSignedOutWithPanelMessage() {
        OpenVPNClient client = signedInClient(false);
        Intent login = await(() -> shadowOf(client).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getStringExtra("login_message").contains("expired"));
        assertTrue(client.isFinishing());
        assertNull(AuthUtil.getToken(app));
    }

    @Test
    public void paidAccountStaysSignedIn() {
        OpenVPNClient client = signedInClient(true);
        settle(1000);
        assertFalse(client.isFinishing());
        assertNull(shadowOf(client).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefused() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.usernameEdit.setText("bob");
        login.loginButton.performClick();
        assertEquals("Enter your username and password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
