/*
 * Turns done and total counts into a percentage shown on a ProgressDialog.
 */
package unnamed;

import android.app.ProgressDialog;

public class ProgressListener {
    public final ProgressDialog dialog;
    public final int role;

    public ProgressListener(ProgressDialog dialog, int role) {
        this.dialog = dialog;
        this.role = role;
    }

    public void onProgress(long done, long total) {
        // Skips zero or negative totals; done 50 of a total of 200 sets 25.
        if (total > 0)
            dialog.setProgress((int) (done * 100 / total));
    }
}
