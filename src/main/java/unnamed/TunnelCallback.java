package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public class TunnelCallback implements PanelApi.Callback {
    public final WireGuardTunnel tunnel;
    public final int generation;
    public final String host;
    public final DataHolder keyPair;

    public TunnelCallback(WireGuardTunnel tunnel, int generation, DataHolder keyPair) {
        this.tunnel = tunnel;
        this.generation = generation;
        this.keyPair = keyPair;
        this.host = null;
    }

    public TunnelCallback(WireGuardTunnel tunnel, int generation, String host) {
        this.tunnel = tunnel;
        this.generation = generation;
        this.host = host;
        this.keyPair = null;
    }

    @Override
    public void onPanelResponse(JSONObject response) {
        JSONObject config = response.optJSONObject("config");
        if (!response.optBoolean("ok", false) || config == null) {
            String message = response.optString("message", "");
            if (message.isEmpty()) message = response.optString("error", "WireGuard connection failed.");
            tunnel.fail(generation, message);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[Interface]\n");
        sb.append("PrivateKey = ").append(keyPair.privateKey.toBase64()).append('\n');
        sb.append("Address = ").append(list(config, "address")).append('\n');
        String dns = list(config, "dns");
        if (!dns.isEmpty()) sb.append("DNS = ").append(dns).append('\n');
        sb.append("\n[Peer]\n");
        sb.append("PublicKey = ").append(config.optString("server_public_key", "")).append('\n');
        sb.append("Endpoint = ").append(config.optString("endpoint", "")).append('\n');
        String allowed = list(config, "allowed_ips");
        if (!allowed.isEmpty()) sb.append("AllowedIPs = ").append(allowed).append('\n');
        tunnel.up(generation, sb.toString());
    }

    public void onConfigText(String wgQuick) {
        tunnel.up(generation, wgQuick);
    }

    // A config value may come as one string or as an array of strings.
    private static String list(JSONObject config, String key) {
        JSONArray arr = config.optJSONArray(key);
        if (arr == null) return config.optString(key, "").trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(arr.optString(i));
        }
        return sb.toString();
    }
}
