/*
 * Keeps named proxies and the current choice in memory and stores them as one JSON string in
 * shared preferences. The constructor loads that string, mutators set modified, and save writes
 * only when something changed and then clears the flag. The TreeMap keys entries by name, so
 * lookups are exact and save writes entries in name order. current counts only while it names a
 * stored proxy, and isNone, setCurrent and getCurrentName enforce this.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.TreeMap;

public class ProxyList {
    private static final String KEY = "proxy_list";
    private final SharedPreferences prefs;
    public final TreeMap<String, ProxyEntry> proxies = new TreeMap<>();
    /**
     * The label for no proxy. A stored proxy with this name can never become current, because
     * isNone treats the name as none.
     */
    public final String noneName = "None";
    public boolean modified;
    private String current;

    public ProxyList(SharedPreferences prefs) {
        this.prefs = prefs;
        String text = prefs.getString(KEY, null);
        if (text == null)
            return;
        try {
            JSONObject json = new JSONObject(text);
            JSONArray list = json.getJSONArray("proxies");
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                // A later entry with a name already in use replaces the earlier one.
                put(new ProxyEntry(p.optString("name"), p.optString("host"), p.optString("port"),
                        p.optString("username"), p.optString("password")));
            }
            current = json.optString("current", null);
        } catch (JSONException e) {
            Log.w("ProxyList", "bad saved proxy list", e);
        }
        // Loading goes through put, which sets modified, so the flag is reset here to mark the
        // loaded state as saved.
        modified = false;
    }

    public ProxyEntry get(String name) {
        return name == null ? null : proxies.get(name);
    }

    public void put(ProxyEntry entry) {
        proxies.put(entry.name, entry);
        modified = true;
    }

    public void remove(String name) {
        if (proxies.remove(name) != null)
            modified = true;
        // Removing the current proxy also clears the choice.
        if (name != null && name.equals(current))
            current = null;
    }

    public String getCurrentName(boolean noneIfUnset) {
        // A current name whose proxy was removed counts as unset.
        if (current != null && proxies.containsKey(current))
            return current;
        return noneIfUnset ? noneName : null;
    }

    public boolean isNone(String name) {
        return name == null || name.equals(noneName) || !proxies.containsKey(name);
    }

    public void setCurrent(String name) {
        String next = isNone(name) ? null : name;
        // Marks modified only on a real change. With current A, setCurrent(None) clears it and
        // marks modified, and a second identical call changes nothing.
        if (next == null ? current != null : !next.equals(current)) {
            current = next;
            modified = true;
        }
    }

    public void save() {
        if (!modified)
            return;
        try {
            JSONArray list = new JSONArray();
            for (ProxyEntry p : proxies.values()) {
                list.put(new JSONObject().put("name", p.name).put("host", p.host).put("port", p.port)
                        .put("username", p.username).put("password", p.password));
            }
            JSONObject json = new JSONObject().put("proxies", list);
            // No current key is written when unset, so a reload sees null.
            if (current != null)
                json.put("current", current);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY, json.toString());
            editor.apply();
            modified = false;
        } catch (JSONException e) {
            Log.w("ProxyList", "could not save the proxy list", e);
        }
    }
}
