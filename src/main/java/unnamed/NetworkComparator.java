package unnamed;

import org.json.JSONObject;

import java.util.Comparator;

/**
 * Role 5: orders the networks by TunnelType (0 OpenVPN first, 1 WireGuard next...), then by Name.
 */
public class NetworkComparator implements Comparator<JSONObject> {
    public final int role;

    public NetworkComparator(int role) {
        this.role = role;
    }

    @Override
    public int compare(JSONObject a, JSONObject b) {
        // A missing TunnelType counts as 0. Names compare case-sensitively, so "Zeta" sorts before
        // "alpha".
        int byType = Integer.compare(a.optInt("TunnelType", 0), b.optInt("TunnelType", 0));
        return (byType != 0) ? byType : a.optString("Name").compareTo(b.optString("Name"));
    }
}
