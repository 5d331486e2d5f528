/*
 * Reads and deletes passwords kept in shared preferences, one entry per kind and profile under the
 * key password.kind.profile.
 */
package unnamed;

import android.content.SharedPreferences;

public class PasswordStore {
    private final SharedPreferences prefs;

    public PasswordStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private static String key(String kind, String profile) {
        // For kind auth and profile work, the key is password.auth.work.
        return "password." + kind + "." + profile;
    }

    public String get(String kind, String profile) {
        // Returns null when nothing is stored.
        return prefs.getString(key(kind, profile), null);
    }

    public void remove(String kind, String profile) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key(kind, profile));
        editor.apply();
    }
}
