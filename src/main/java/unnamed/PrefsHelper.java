/*
 * Gives typed access to a SharedPreferences passed in as Object, and also serves as an error
 * listener that only logs. Getters return null or false for missing keys, and setters write with
 * apply, which saves asynchronously. Profile-scoped keys take the form profile.name.key, so
 * profile work with key user gives profile.work.user.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Role 21: the screen's settings over a preferences store. Role 18: error listener of the config request.
 */
public class PrefsHelper implements TextRequest.ErrorListener {
    public final int role;
    public final Object prefs;

    public PrefsHelper(int role, Object prefs) {
        this.role = role;
        this.prefs = prefs;
    }

    private SharedPreferences store() {
        // Casts on every call, so any getter or setter needs prefs to be a SharedPreferences.
        return (SharedPreferences) prefs;
    }

    public String getString(String key) {
        return store().getString(key, null);
    }

    public void putString(String key, String value) {
        store().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return store().getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        store().edit().putBoolean(key, value).apply();
    }

    public String getProfileString(String profile, String key) {
        return getString("profile." + profile + "." + key);
    }

    public void putProfileString(String profile, String key, String value) {
        putString("profile." + profile + "." + key, value);
    }

    public boolean getProfileBoolean(String profile, String key) {
        return getBoolean("profile." + profile + "." + key);
    }

    @Override
    public void onErrorResponse(Exception error) {
        // Failures are only logged; nothing is retried or shown.
        Log.w("PrefsHelper", "App config request failed: " + error);
    }
}
