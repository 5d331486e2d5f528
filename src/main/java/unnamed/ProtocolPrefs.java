/*
 * Static accessors over SharedPreferences for the protocol number, which defaults to 1, and for
 * the chosen WireGuard server, kept as three string keys.
 */
package unnamed;

import android.content.SharedPreferences;

/**
 * The chosen protocol (1 OpenVPN, 2 WireGuard) and the chosen WireGuard server.
 */
public class ProtocolPrefs {
    public static int getProtocol(SharedPreferences prefs) {
        return prefs.getInt("vpn_protocol", 1);
    }

    public static void setProtocol(SharedPreferences prefs, int protocol) {
        prefs.edit().putInt("vpn_protocol", protocol).apply();
    }

    public static TaggedValue getSelectedServer(SharedPreferences prefs) {
        // The name key alone decides whether a server is chosen; a missing id or flag reads as
        // empty.
        if (!prefs.contains("wg_server_name"))
            return null;
        return new TaggedValue(prefs.getString("wg_server_id", ""), prefs.getString("wg_server_name", ""),
                prefs.getString("wg_server_flag", ""));
    }

    public static void setSelectedServer(SharedPreferences prefs, TaggedValue selected) {
        SharedPreferences.Editor editor = prefs.edit();
        if (selected == null) {
            // Null clears all three keys, so a later read returns null.
            editor.remove("wg_server_id").remove("wg_server_name").remove("wg_server_flag");
        } else {
            // String.valueOf stores a null field as the text null.
            editor.putString("wg_server_id", String.valueOf(selected.value))
                    .putString("wg_server_name", String.valueOf(selected.label))
                    .putString("wg_server_flag", String.valueOf(selected.extra));
        }
        editor.apply();
    }
}
