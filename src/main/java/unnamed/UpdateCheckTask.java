package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class UpdateCheckTask extends AsyncTask<String, Void, String> {
    public String url;
    public UpdateCheckListener listener;
    public String currentVersion;
    private IOException error;

    public UpdateCheckTask(Context context) {
        if (context instanceof UpdateCheckListener)
            listener = (UpdateCheckListener) context;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            return HttpQueue.fetch(urls.length > 0 ? urls[0] : url);
        } catch (IOException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String text) {
        if (text == null) {
            Log.w("UpdateCheckTask", "config check failed: " + url, error);
            return;
        }
        String version;
        try {
            version = new JSONObject(text).getString("Version");
        } catch (JSONException e) {
            Log.w("UpdateCheckTask", "bad config from " + url, e);
            return;
        }
        if (currentVersion == null || listener == null)
            return;
        if (!version.equals(currentVersion))
            listener.onUpdateFound(version, text);
        else
            listener.onNoUpdateAvailable(version);
    }
}
