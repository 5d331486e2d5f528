/*
 * Logs a failed text request as a warning labelled by role; no retry or user message follows.
 */
package unnamed;

import android.util.Log;

public class ErrorHandler implements TextRequest.ErrorListener {
    private final int role;

    public ErrorHandler(int role) {
        this.role = role;
    }

    @Override
    public void onErrorResponse(Exception error) {
        String what;
        switch (role) {
            case 13:
                what = "app update check";
                break;
            case 14:
                what = "news request";
                break;
            case 18:
                what = "notice request";
                break;
            // Unlisted roles are labelled with their number, so role 5 gives "request 5".
            default:
                what = "request " + role;
        }
        Log.w("ErrorHandler", what + " failed", error);
    }
}
