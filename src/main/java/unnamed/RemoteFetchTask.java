/*
 * Fetches a notice as JSON in the background and, back on the UI thread, shows its message in a
 * dialog once. The last message shown is stored in SecurePrefs, and an identical one is skipped.
 * activity and callback must be set before execute.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONObject;

public class RemoteFetchTask extends AsyncTask<String, Void, String> {
    public static final String URL = "https://panel.example/api/notice.php";
    public Activity activity;
    public ErrorHandler callback;
    private Exception error;

    @Override
    protected String doInBackground(String... urls) {
        try {
            // Uses the first argument as the URL when given, else URL. Errors are kept for
            // onPostExecute, because this method runs off the UI thread.
            return HttpQueue.fetch(urls.length > 0 ? urls[0] : URL);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String text) {
        String message;
        try {
            // A null result means the fetch failed, so the stored exception is rethrown and goes
            // to callback, just like a JSON parse failure.
            if (text == null)
                throw error;
            message = new JSONObject(text).optString("message", "").trim();
        } catch (Exception e) {
            callback.onErrorResponse(e);
            return;
        }
        SecurePrefs prefs = new SecurePrefs(activity);
        // Nothing is shown for an empty message, a repeat of the last one, or an activity that is
        // finishing.
        if (message.isEmpty() || message.equals(prefs.getString("last_notice", null)) || activity.isFinishing())
            return;
        SharedPreferences.Editor editor = prefs.edit();
        // Saved before the dialog is built, so the next fetch does not show the same notice again.
        editor.putString("last_notice", message);
        editor.apply();
        DialogBuilder builder = new DialogBuilder(activity);
        builder.params.title = "Notice";
        builder.params.message = message;
        builder.setPositiveButton("OK", null);
        builder.show();
    }
}
