package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.triade.app.R;

public class StatusHub {
    public static final StatusHub INSTANCE = new StatusHub();

    public StatusListener listener;
    public volatile Context foreground; // the service showing notification TaskConstants.ID, null when none
    public volatile PendingIntent contentIntent;

    /** source 1 OpenVPN, 2 WireGuard; state 1 down, 2 connecting, 3 up. */
    public void publish(int source, int state, String msg) {
        Context ctx = foreground;
        if (ctx != null)
            manager(ctx).notify(TaskConstants.ID, build(ctx, source, state, msg));
    }

    public Notification build(Context ctx, int source, int state, String msg) {
        int res = state == 3 ? R.string.connected : state == 2 ? R.string.connecting : R.string.disconnected;
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager(ctx).createNotificationChannel(new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(ctx, "vpn");
        } else {
            b = new Notification.Builder(ctx);
        }
        String text = (source == 2 ? "WireGuard" : "OpenVPN") + ": " + ctx.getString(res) + (msg != null ? " - " + msg : "");
        return b.setSmallIcon(R.drawable.info).setContentTitle(ctx.getString(R.string.app_name)).setContentText(text)
                .setContentIntent(contentIntent).setOngoing(true).build();
    }

    private static NotificationManager manager(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
