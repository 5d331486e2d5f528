/*
 * Checks the server picker popup and protocol switching on OpenVPNClient. A pick is kept
 * separately for the OpenVPN and WireGuard modes and survives a newly opened screen. Changing the
 * protocol while a WireGuard tunnel is up is refused with a toast.
 */
package cloud.elvilio.vpn;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import com.triade.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServerPickerTest extends AppTestBase {
    private static void pick(OpenVPNClient client, String name) {
        // Tapping the server layout opens the popup, whose close control becomes visible; picking
        // a row must hide it again.
        client.serverLayout.performClick();
        assertEquals(View.VISIBLE, client.popupClose.getVisibility());
        ListView list = client.findViewById(R.id.list_view);
        // Rows are ServerItem objects matched by name; a missing name leaves the popup open, and
        // the assert after the loop fails.
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(((unnamed.ServerItem) list.getItemAtPosition(i)).name))
                list.performItemClick(null, i, i);
        assertEquals(View.GONE, client.popupClose.getVisibility());
    }

    @Test
    public void picksInEachModeSurviveANewScreen() {
        OpenVPNClient client = signedInClient(true);
        pick(client, "DE-OpenVPN");
        assertEquals("DE-OpenVPN", client.profileSpinner.getSelectedItem());
        // Network row 1 switches to WireGuard mode, seen as protocolMode becoming 2.
        client.networksSpinner.setSelection(1);
        await(() -> client.protocolMode == 2);
        pick(client, "JP-WireGuard");

        // The same sign-in Intent with new services, so both picks must come back from stored
        // state.
        OpenVPNClient again = openClient(client.getIntent());
        assertEquals("JP-WireGuard", ((TextView) again.findViewById(R.id.country_name)).getText().toString());
        // The WireGuard pick shows in the country name field and the OpenVPN pick in the profile
        // spinner.
        assertEquals("DE-OpenVPN", again.profileSpinner.getSelectedItem());
    }

    @Test
    public void protocolSwitchIsRefusedWhileConnected() {
        OpenVPNClient client = signedInClient(true);
        client.networksSpinner.setSelection(1);
        await(() -> client.protocolMode == 2);
        client.connectButton.performClick();
        grantVpn(client);
        // State 3 is the same value WireGuardTest waits for together with Connected.
        await(() -> client.tunnelManager.state == 3);
        client.networksSpinner.setSelection(0);
        await(() -> "Disconnect before changing the protocol.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused switch leaves the mode at 2.
        assertEquals(2, client.protocolMode);
    }
}
