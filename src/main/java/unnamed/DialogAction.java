package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;

import cloud.elvilio.vpn.activities.OpenVPNClient;

/**
 * Button listener whose action depends only on role, not on which button was pressed. Role 1
 * restarts the app, 2 dismisses the dialog and 3 wipes the app's user data; other roles do
 * nothing.
 */
public class DialogAction implements DialogInterface.OnClickListener {
    private final OpenVPNClient client;
    private final int role;

    public DialogAction(OpenVPNClient client, int role) {
        this.client = client;
        this.role = role;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (role) {
            case 1:
                client.restartApp();
                break;
            case 2:
                dialog.dismiss();
                break;
            case 3:
                ActivityManager am = (ActivityManager) client.getSystemService(Context.ACTIVITY_SERVICE);
                // Removes all of the app's data, not only this screen's settings.
                am.clearApplicationUserData();
                break;
        }
    }
}
