/*
 * Covers the update paths of OpenVPNClient. An online check must only toast when versions match. A
 * panel restarted with an APK file must offer the app build and hand the download to the
 * installer. An offline file picked from storage is refused unless it is a full config, and a
 * valid one replaces the server list.
 */
package cloud.elvilio.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import com.triade.app.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panel.PanelServer;

public class UpdateTest extends AppTestBase {
    @Test
    public void noConfigUpdateWhenVersionsMatch() {
        OpenVPNClient client = signedInClient(true);
        client.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update));
        // After the toast, 1 more second lets any further toast appear; the latest must still be
        // this one.
        await(() -> ShadowToast.showedToast("Already Updated!"));
        settle(1000);
        assertEquals("Already Updated!", ShadowToast.getTextOfLatestToast()); // and no app download is tried
    }

    @Test
    public void newerAppIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Any small file works, because only the bytes are compared after the download.
        Path build = Files.write(Files.createTempFile("app", ".apk"), new byte[]{80, 75, 3, 4, 1, 2});
        build.toFile().deleteOnExit();
        // Replaces the panel from startPanel with one that serves this build; the field and
        // property are updated so the app talks to it and stopAll stops it.
        panel.stop();
        panel = PanelServer.start(0, Paths.get("stubs/panel/panel-data.json"), build);
        System.setProperty("panel.url", panel.baseUrl());
        OpenVPNClient client = signedInClient(true);
        // await polls until a shown dialog has this title, for up to 10 seconds.
        AlertDialog update = await(() -> (AlertDialog) ShadowDialog.getShownDialogs().stream() // the notice may come first
                .filter(d -> "App Update 17.0.6".equals(String.valueOf(shadowOf(d).getTitle()))).findFirst().orElse(null));
        // Accepting starts the download, and the install intent is started after it.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = await(() -> shadowOf(client).getNextStartedActivity());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the install intent points to must hold exactly the served bytes.
        assertArrayEquals(Files.readAllBytes(build), Files.readAllBytes(Paths.get(install.getData().getPath())));
    }

    private static void offlineUpdate(OpenVPNClient client, String text) throws Exception {
        // Written to the root of external storage, where the picker lists it.
        Files.write(new File(Environment.getExternalStorageDirectory(), "update.rj").toPath(), text.getBytes());
        client.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline_update));
        // Request code 4 with result 0 (PERMISSION_GRANTED) plays the storage permission grant
        // that opens the picker for the offline update.
        client.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        pickFile("update.rj");
    }

    @Test
    public void fileThatIsNoConfigIsRefused() throws Exception {
        OpenVPNClient client = signedInClient(true);
        // A JSON object holding only a Version is not accepted.
        offlineUpdate(client, "{\"Version\":3}");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not a valid config file"));
        // After the refusal the stored config still has the panel's Version 2.
        assertEquals("2", client.getConfig().getString("Version"));
    }

    @Test
    public void offlineServersAreListedAndConnect() throws Exception {
        OpenVPNClient client = signedInClient(true);
        // Starts from the current config, raises Version to 3 and renames the server at index 1.
        JSONObject config = client.getConfig().put("Version", "3");
        config.getJSONArray("Servers").getJSONObject(1).put("Name", "FR-OpenVPN"); // the panel has no such server
        offlineUpdate(client, config.toString());
        // The renamed server is listed though the panel has no such name, so the list comes from
        // the file.
        assertEquals(Arrays.asList("Auto Select Server", "FR-OpenVPN", "DE-OpenVPN"), client.profileNames);
        connectOverPayload(client, 1); // FR-OpenVPN
        // The connect uses the file's server as the current profile.
        assertEquals("FR-OpenVPN", client.vpnService.currentProfile.name);
    }
}
