/*
 * Each constructor fills a different part. The private one holds an editor for the shared
 * SecurePrefs, the key one holds a private key with its derived public key, and the role one holds
 * a callback. getInstance keeps one editor holder per application context.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

/**
 * Holds one value: the shared settings editor, a device key pair, or the account-status answer's receiver (role 2).
 */
public class DataHolder implements PanelApi.Callback {
    private static DataHolder instance;

    public Object value;
    public CurveKey privateKey;
    public Context context;
    public PanelApi.Callback callback;

    private DataHolder(Context context) {
        this.context = context;
        this.value = new SecurePrefs(context).edit();
    }

    public DataHolder(CurveKey privateKey) {
        this.privateKey = privateKey;
        this.value = privateKey.publicKey();
    }

    public DataHolder(int role, Context context, PanelApi.Callback callback) {
        this.context = context;
        this.callback = callback;
        // Constructing the holder records the time of the account check.
        ServerUtil.lastAccountCheck = System.currentTimeMillis();
    }

    public static synchronized DataHolder getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the cached holder.
        if (instance == null || instance.context != app)
            instance = new DataHolder(app);
        return instance;
    }

    /**
     * Valid only on holders from getInstance, whose value is the prefs editor.
     */
    public void setQueryEnabled(boolean enabled) {
        ((SecurePrefsEditor) value).putBoolean("QUERY_ENABLED", enabled).apply();
    }

    @Override
    public void onPanelResponse(JSONObject response) {
        // NETWORK_ERROR answers are dropped; every other answer goes to the callback.
        if (!"NETWORK_ERROR".equals(response.optString("error")))
            callback.onPanelResponse(response);
    }
}
