/*
 * Covers the custom tweak dialog and the news dialog. A saved HTTP tweak must become the payload
 * of the next OpenVPN connect, and an empty tweak must keep the dialog open with a toast. News
 * fetched from the panel must show once they are stored in prefs.
 */
package cloud.elvilio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import com.triade.app.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TweakNewsTest extends AppTestBase {
    private static Dialog saveTweak(OpenVPNClient client, String name, String payload) {
        client.onOptionsItemSelected(new RoboMenuItem(R.id.menu_custom_tweak));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.custom_tweak_name)).setText(name);
        // The payload goes into the activity's customTweakEdit field, and only the name into a
        // field found in the dialog.
        client.customTweakEdit.setText(payload);
        // A dialog still showing after save means the input was refused.
        dialog.findViewById(R.id.custok_tweak_save).performClick();
        return dialog;
    }

    @Test
    public void savedHttpTweakIsTheNextConnectsPayload() {
        OpenVPNClient client = signedInClient(true);
        assertTrue(!saveTweak(client, "mine", "GET http://[host]/tweak HTTP/1.1[crlf][crlf]").isShowing());
        // The network spinner is not set here, yet the injector still runs and sends the saved
        // tweak.
        client.profileSpinner.setSelection(2); // DE-OpenVPN
        client.connectButton.performClick();
        runStartedServices();
        grantVpn(client);
        await(() -> client.statusText.getText().toString().equals("Connected"));
        assertEquals("GET http://127.0.0.1/tweak HTTP/1.1\r\n\r\n", panel.payloads().get(0));
    }

    @Test
    public void emptyTweakIsRefused() {
        OpenVPNClient client = signedInClient(true);
        assertTrue(saveTweak(client, "", "").isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void newsShowAfterThePanelAnswers() {
        OpenVPNClient client = signedInClient(true);
        // News are fetched in the background; their presence under news_json is the sign they
        // arrived.
        await(() -> client.prefs.contains("news_json"));
        client.findViewById(R.id.show_notifs).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog's message must contain an item from the panel's news.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("New server in Germany"));
    }
}
