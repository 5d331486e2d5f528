package unnamed;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import cloud.elvilio.vpn.activities.OpenVPNClient;

public class TweakSaveListener implements View.OnClickListener {
    private final OpenVPNClient client;
    private final EditText name;
    private final Spinner mode;
    private final EditText proxy;
    private final EditText port;
    private final AppDialog dialog;

    public TweakSaveListener(OpenVPNClient client, EditText name, Spinner mode, EditText proxy, EditText port, AppDialog dialog) {
        this.client = client;
        this.name = name;
        this.mode = mode;
        this.proxy = proxy;
        this.port = port;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String tweakName = name.getText().toString().trim();
        String text = client.customTweakEdit.getText().toString().trim();
        if (tweakName.isEmpty() || text.isEmpty()) {
            client.showToast(tweakName.isEmpty() ? "Enter a tweak name" : "Enter a payload or SNI host");
            return;
        }
        boolean http = mode.getSelectedItemPosition() == 0;
        SharedPreferences.Editor editor = client.prefs.edit();
        editor.putBoolean("isCustomSwitchOn", true);
        editor.putInt("selected_custom_mode", http ? 0 : 1);
        editor.putString("custom_inject", http ? text : "");
        editor.putString("custom_ssl", http ? "" : text);
        editor.apply();
        String host = proxy.getText().toString().trim();
        if (http && !host.isEmpty() && !"[Default]".equals(host)) {
            ProxyList pm = client.getProxyList();
            pm.put(new ProxyEntry(tweakName, host, port.getText().toString().trim(), "", ""));
            pm.setCurrent(tweakName);
            pm.save();
        }
        client.showToast("Tweak " + tweakName + " saved");
        dialog.dismiss();
    }
}
