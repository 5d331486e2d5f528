/*
 * Turning the switch on fills the proxy field with [Default], disables it and sets port 8080.
 * Turning it off empties both fields and enables the proxy field again.
 */
package unnamed;

import android.widget.CompoundButton;
import android.widget.EditText;

import cloud.elvilio.vpn.activities.OpenVPNClient;

public class ProxySwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final EditText proxy;
    private final EditText port;

    public ProxySwitchListener(OpenVPNClient client, EditText proxy, EditText port) {
        this.proxy = proxy;
        this.port = port;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        proxy.setText(checked ? "[Default]" : "");
        proxy.setEnabled(!checked);
        port.setText(checked ? "8080" : "");
    }
}
