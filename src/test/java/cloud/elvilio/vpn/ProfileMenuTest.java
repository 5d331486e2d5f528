/*
 * Drives the context menus of OpenVPNClient for profiles and proxies. An .ovpn file is imported
 * through the options menu, the permission answer and the file picker, then renamed and deleted,
 * while a panel profile must stay undeletable. A saved proxy is deleted and checked in a freshly
 * loaded ProxyList. choose plays the menu pick and confirm presses the dialog's positive button.
 */
package cloud.elvilio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import com.triade.app.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ProxyEntry;
import unnamed.ProxyList;
import unnamed.SecurePrefs;

public class ProfileMenuTest extends AppTestBase {
    /**
     * The menu item carries the target's name in the MENU_KEY extra; the item id picks the action.
     */
    private static void choose(OpenVPNClient client, int item, String name) {
        client.onContextItemSelected(new RoboMenuItem(item).setIntent(new Intent().putExtra("net.alrolin.openvpn.MENU_KEY", name)));
    }

    private static AlertDialog confirm() {
        // Only the latest alert dialog is confirmed, so each choose needs its own confirm before
        // the next.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One looper pass lets work posted by the click run before the test reads results.
        await(() -> true);
        return dialog;
    }

    @Test
    public void importedProfileCanBeRenamedAndDeletedButPanelProfilesCannot() throws Exception {
        OpenVPNClient client = signedInClient(true);
        File file = new File(Environment.getExternalStorageDirectory(), "work.ovpn");
        // A minimal client config with one remote, an http-proxy line and auth-user-pass.
        Files.write(file.toPath(), "client\ndev tun\nremote vpn.example 443\nhttp-proxy 127.0.0.1 8080\nauth-user-pass\n".getBytes());
        client.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import_profile));
        // Request code 2 with result 0 (PERMISSION_GRANTED) plays the storage permission grant
        // that opens the picker.
        client.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        pickFile("work.ovpn");
        // The imported profile is named after the file without .ovpn and can be deleted, unlike
        // profiles from the panel.
        assertTrue(vpn.getProfiles().findByName("work").isDeletable());
        assertEquals(View.VISIBLE, client.postImportHelp.getVisibility());
        assertFalse(vpn.getProfiles().findByName("US-OpenVPN").isDeletable());

        // The new name is typed into the rename dialog's field before it is confirmed.
        choose(client, R.string.profile_context_menu_rename, "work");
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rename_profile_name)).setText("home");
        confirm();
        // The old name must be gone, so the rename moves the profile rather than copying it.
        assertNull(vpn.getProfiles().findByName("work"));
        assertNotNull(vpn.getProfiles().findByName("home"));
        choose(client, R.string.profile_context_menu_delete, "home");
        confirm();
        assertNull(vpn.getProfiles().findByName("home"));
    }

    @Test
    public void proxyIsDeleted() {
        OpenVPNClient client = signedInClient(true);
        ProxyList proxies = client.getProxyList();
        // Saved through the client's own list, so the delete acts on stored state.
        proxies.put(new ProxyEntry("office", "127.0.0.1", "8080", "", ""));
        proxies.save();
        choose(client, R.string.proxy_context_delete, "office");
        confirm();
        // A new ProxyList over a new SecurePrefs reads only stored data, so this checks that the
        // delete was saved.
        assertNull(new ProxyList(new SecurePrefs(app)).get("office"));
    }
}
