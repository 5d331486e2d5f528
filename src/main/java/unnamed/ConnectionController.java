/*
 * Stops the bound service's connection on demand, and logs cancelled downloads for role 13.
 */
package unnamed;

import android.util.Log;

import cloud.elvilio.vpn.service.OpenVPNService;

public class ConnectionController {
    private final int role;
    public OpenVPNService service;

    public ConnectionController(int role) {
        this.role = role;
    }

    public void cancel() {
        // The field is read once into a local so the null check and the call see the same service.
        OpenVPNService s = service;
        if (s != null)
            s.stopConnection();
    }

    public void onCancel() {
        if (role == 13)
            Log.d("OpenVPNClient", "download cancelled");
    }
}
