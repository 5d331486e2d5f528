/*
 * An abstract activity that binds OpenVPNService and InjectorService and calls onServiceBound once
 * both binders have arrived, from whichever connection arrives last. It also registers itself as
 * the injector's StatusSource, so the injector's permission request reaches the subclass's
 * onRequestVpnPermission. The stored JSON configs, the proxy list, the toasts and the dialogs are
 * helpers for the subclass. The import menu items ask for storage permission with request codes 2,
 * 3 and 4, the same codes pickFile uses.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import cloud.elvilio.vpn.service.InjectorService;
import cloud.elvilio.vpn.service.OpenVPNService;

import com.triade.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Base of the main screen: its two services, the stored configs, dialogs and the import menu.
 */
public abstract class BaseVpnActivity extends Activity implements StatusSource {
    public OpenVPNService vpnService;
    public InjectorService injectorService;
    private ProxyList proxyList;

    public final ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            vpnService = ((OpenVPNService.LocalBinder) binder).getService();
            // Profiles are read again only when no connection is running, so an active
            // connection's list is left untouched.
            if (!vpnService.isActive())
                vpnService.reloadProfiles(); // the screen may have written profiles since the service started
            if (injectorService != null) // onServiceBound runs once both services are bound
                onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    public final ServiceConnection injectorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            injectorService = ((InjectorService.LocalBinder) binder).getService();
            // Setting the screen as source lets startProxy reach onRequestVpnPermission.
            injectorService.source = BaseVpnActivity.this;
            if (vpnService != null)
                onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            injectorService = null;
        }
    };

    public abstract void onServiceBound();

    public abstract void onRequestVpnPermission();

    /**
     * A missing key parses the given default, and a malformed stored value gives an empty object
     * instead of an exception.
     */
    private JSONObject stored(String key, String empty) {
        try {
            return new JSONObject(new SecurePrefs(this).getString(key, empty));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public JSONObject getConfig() {
        // When nothing is stored, the default makes getServers return an empty array; a stored
        // config without a Servers key makes it return null.
        return stored("MyConfig", "{\"Servers\":[],\"Networks\":[],\"SSLNetworks\":[]}");
    }

    public JSONObject getPanelConfig() {
        return stored("app_config", "{}");
    }

    public JSONArray getServers() {
        return getConfig().optJSONArray("Servers");
    }

    public ProxyList getProxyList() {
        // The list is created on first use and then reused, so edits collect in one instance until
        // savePreferences writes them.
        if (proxyList == null)
            proxyList = new ProxyList(new SecurePrefs(this));
        return proxyList;
    }

    public void savePreferences(boolean force) {
        // Without force, the list is written only when it is flagged modified; a list that was
        // never loaded is never saved.
        if (proxyList != null && (force || proxyList.modified))
            proxyList.save();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessageDialog(String title, String message, Runnable onClose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton("Ok", null);
        if (title != null)
            builder.setTitle(title);
        if (onClose != null)
            builder.setOnDismissListener(d -> onClose.run());
        builder.show();
    }

    public String getResString(int resId) {
        return getString(resId);
    }

    public void setErrorState(boolean error) {
        TextView status = findViewById(R.id.status);
        // The color only changes on error; passing false leaves the current color as it is.
        if (status != null && error)
            status.setTextColor(0xFFFF5050);
    }

    public boolean isOpenVpnActive() {
        return vpnService != null && vpnService.isActive();
    }

    public void unbindVpnService() {
        unbindService(vpnConnection); // bound in onCreate, even when no answer came yet
        vpnService = null;
    }

    public void pickFile(int requestCode, int titleRes) {
        PickerProperties properties = new PickerProperties();
        properties.selectionMode = 0;
        properties.root = Environment.getExternalStorageDirectory();
        properties.errorDir = properties.root;
        properties.offset = properties.root;
        // Request code 2 filters for .ovpn profiles, and every other code filters for .p12 and
        // .pfx certificate files.
        properties.extensions = (requestCode == 2) ? new String[]{".ovpn"} : new String[]{".p12", ".pfx"};
        FilePickerDialog dialog = new FilePickerDialog(this);
        dialog.context = this;
        dialog.properties = properties;
        dialog.filter = new ExtensionFilter(properties);
        dialog.selections = new ArrayList<>();
        dialog.positiveText = "Select";
        dialog.negativeText = "Cancel";
        dialog.setTitle(getString(titleRes));
        // The chosen path comes back through onActivityResult as if a picker activity had
        // returned, so both routes share one result handler; only the first selected file is used.
        dialog.listener = files -> onActivityResult(requestCode, RESULT_OK, new Intent().putExtra("RESULT_PATH", files[0]));
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The request code travels with the permission request, so its result can tell which
        // import was asked for; any other item goes to the default handling.
        int request = (id == R.id.menu_import_profile) ? 2 : (id == R.id.menu_import_pkcs12) ? 3
                : (id == R.id.menu_offline_update) ? 4 : 0;
        if (request == 0)
            return super.onOptionsItemSelected(item);
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request);
        return true;
    }
}
