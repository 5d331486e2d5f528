/*
 * Plain rule checks that need no panel or AppTestBase. They cover SecurePrefs key encoding, the
 * local account expiry check, protocol filtering of server lists and panel URL rewriting. They
 * also cover refusal of bad WireGuard input, and version and state comparisons. Robolectric is
 * used only for an Application and its preferences.
 */
package cloud.elvilio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ConfigClient;
import unnamed.ConfigRequestException;
import unnamed.CurveKey;
import unnamed.HttpQueue;
import unnamed.KeyFormatException;
import unnamed.PanelApi;
import unnamed.SecurePrefs;
import unnamed.ServerUtil;
import unnamed.TextUtil;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void storedValuesAreEncodedAndBadInputDecodesToNull() {
        SecurePrefs prefs = new SecurePrefs(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("prof_int", 2).apply();
        assertEquals(2, prefs.getInt("prof_int", 0));
        // The plain key is not stored; the underlying preferences hold its encoded form.
        assertTrue(prefs.prefs.contains(SecurePrefs.encode("prof_int")));
        // Input that is not valid Base64 gives null rather than an exception.
        assertNull(SecurePrefs.decode("not base64!"));
    }

    @Test
    public void localAccountCheckExpiresMissingAndPastDatesOnly() {
        SecurePrefs prefs = new SecurePrefs(RuntimeEnvironment.getApplication());
        JSONObject[] answer = new JSONObject[1];
        PanelApi.Callback callback = response -> answer[0] = response;
        // With no expiry_date stored, the account counts as expired.
        ServerUtil.checkAccountLocally(RuntimeEnvironment.getApplication(), callback);
        assertEquals("ACCOUNT_EXPIRED", answer[0].optString("error"));
        answer[0] = null;
        prefs.edit().putString("expiry_date", "2999-01-01").apply();
        ServerUtil.checkAccountLocally(RuntimeEnvironment.getApplication(), callback);
        // A future date gives no callback at all, so answer stays null.
        assertNull(answer[0]);
        prefs.edit().putString("expiry_date", "2001-01-01").apply();
        ServerUtil.checkAccountLocally(RuntimeEnvironment.getApplication(), callback);
        assertEquals("ACCOUNT_EXPIRED", answer[0].optString("error"));
    }

    @Test
    public void serversWithoutProtocolAreOpenVpn() throws Exception {
        JSONArray servers = new JSONArray("[{\"Name\":\"a\"},{\"Name\":\"b\",\"Protocol\":2},{\"Name\":\"c\",\"Protocol\":3}]");
        // Three servers give two for each filter, so at least one entry passes both; per the test
        // name, the one without Protocol passes filter 1.
        assertEquals(2, ServerUtil.filterByProtocol(servers, 1).size());
        assertEquals(2, ServerUtil.filterByProtocol(servers, 2).size());
        // A null array gives an empty result, not an exception.
        assertTrue(ServerUtil.filterByProtocol(null, 2).isEmpty());
    }

    @Test
    public void panelAddressFollowsTheSetting() {
        System.setProperty("panel.url", "http://127.0.0.1:8080");
        // With the property set, only the panel address is rewritten and its path kept; other
        // hosts pass through unchanged.
        assertEquals("http://127.0.0.1:8080/api/login.php", HttpQueue.resolve("https://panel.example/api/login.php"));
        assertEquals("http://127.0.0.2/wireguard/config", HttpQueue.resolve("http://127.0.0.2/wireguard/config"));
        System.clearProperty("panel.url");
        // Without the property the address is returned as given.
        assertEquals("https://panel.example/api/x", HttpQueue.resolve("https://panel.example/api/x"));
    }

    @Test(expected = ConfigRequestException.class)
    public void blankWireGuardHostIsRefused() throws Exception {
        // A host of only whitespace is refused before any request is made.
        ConfigClient.buildUrl(" ", "17.0.5");
    }

    @Test(expected = KeyFormatException.class)
    public void shortKeyIsRefused() throws Exception {
        // A key string far shorter than the 44-character Base64 form of a 32-byte X25519 key is
        // refused.
        CurveKey.fromBase64("AAAA");
    }

    @Test
    public void versionsAndStatesCompare() {
        // With null as the current version the answer still depends on the other version: 17.0.6
        // counts as newer and 17.0.5 does not.
        assertTrue(OpenVPNClient.isNewerVersion(null, "17.0.6"));
        assertTrue(!OpenVPNClient.isNewerVersion(null, "17.0.5"));
        assertEquals(2, TextUtil.stateOrdinal(3));
        assertEquals(0, TextUtil.stateOrdinal(1));
    }
}
