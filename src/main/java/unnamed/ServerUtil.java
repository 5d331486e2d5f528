package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Server list rules: protocol bits, the saved pick, the account check.
 */
public class ServerUtil {
    public static long lastAccountCheck = 0L;

    public static boolean supportsProtocol(int protocol, JSONObject server) {
        return (server.optInt("Protocol", 1) & protocol) != 0;
    }

    public static List<JSONObject> filterByProtocol(JSONArray servers, int protocol) {
        List<JSONObject> result = new ArrayList<>();
        if (servers == null)
            return result;
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            if (server != null && supportsProtocol(protocol, server))
                result.add(server);
        }
        return result;
    }

    public static JSONObject findSelected(List<JSONObject> servers, TaggedValue selected) {
        String id = (selected.value != null) ? selected.value.toString() : "";
        for (JSONObject server : servers) {
            if (id.isEmpty() ? server.optString("Name").equals(selected.label)
                    : server.optString("server_id").equals(id))
                return server;
        }
        return null;
    }

    /** Without a session token the stored expiry date decides; missing or past is expired. */
    public static void checkAccountLocally(Context context, PanelApi.Callback callback) {
        lastAccountCheck = System.currentTimeMillis();
        String expiry = new SecurePrefs(context).getString("expiry_date", "");
        boolean expired = true;
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expiry);
            expired = date.getTime() + 24L * 3600 * 1000 <= System.currentTimeMillis();
        } catch (ParseException ignored) {
        }
        if (expired)
            callback.onPanelResponse(PanelApi.error("ACCOUNT_EXPIRED", "Your account has expired."));
    }
}
