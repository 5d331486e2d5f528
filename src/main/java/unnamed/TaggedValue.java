package unnamed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import cloud.elvilio.vpn.activities.OpenVPNClient;

public class TaggedValue {
    public Object value;
    public Object label;
    public Object extra;

    public TaggedValue(Object value, Object label, Object extra) {
        this.value = value;
        this.label = label;
        this.extra = extra;
    }

    /** Role 16: the download-complete listener of DownloadRequest (value client, label file name, extra dialog). */
    public TaggedValue(OpenVPNClient client, String fileName, ProgressDialog dialog, int role) {
        this(client, fileName, dialog);
    }

    public void onDownloadComplete(File file) {
        OpenVPNClient client = (OpenVPNClient) value;
        ((ProgressDialog) extra).dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            client.startActivity(intent);
        } catch (RuntimeException e) {
            client.showToast("Cannot open the installer for " + label + ": " + e.getMessage());
        }
    }

    public void onDownloadError(Exception error) {
        ((ProgressDialog) extra).dismiss();
        ((OpenVPNClient) value).showToast("Download failed: " + error.getMessage());
    }
}
