/*
 * One-method callback that supplies a PendingIntent for a given request code.
 */
package unnamed;

import android.app.PendingIntent;

public interface PendingIntentProvider {
    PendingIntent buildPendingIntent(int requestCode);
}
