package unnamed;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Editor of {@link SecurePrefs}: encodes keys and values on the way in.
 */
public class SecurePrefsEditor implements SharedPreferences.Editor {
    public final SharedPreferences.Editor editor;

    public SecurePrefsEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    private SharedPreferences.Editor put(String key, Object value) {
        editor.putString(SecurePrefs.encode(key), SecurePrefs.encode(value == null ? null : String.valueOf(value)));
        return this;
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        return put(key, value);
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        Set<String> encoded = null;
        if (values != null) {
            encoded = new HashSet<>();
            for (String v : values)
                encoded.add(SecurePrefs.encode(v));
        }
        editor.putStringSet(SecurePrefs.encode(key), encoded);
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        return put(key, value);
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        return put(key, value);
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        return put(key, value);
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        return put(key, value);
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        editor.remove(SecurePrefs.encode(key));
        return this;
    }

    @Override
    public SharedPreferences.Editor clear() {
        editor.clear();
        return this;
    }

    @Override
    public boolean commit() {
        return editor.commit();
    }

    @Override
    public void apply() {
        editor.apply();
    }
}
