/*
 * Builds the URL for fetching a WireGuard config from a server's host.
 */
package unnamed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ConfigClient {
    public final HttpQueue queue;
    public final Object tag;

    public ConfigClient(HttpQueue queue, Object tag) {
        this.queue = queue;
        this.tag = tag;
    }

    public static String buildUrl(String host, String version) throws ConfigRequestException {
        if (host == null || host.trim().isEmpty()) {
            throw new ConfigRequestException("This WireGuard server has no address.");
        }
        String v = version == null ? "" : version;
        return "http://" + host.trim() + "/wireguard/config?version=" + URLEncoder.encode(v, StandardCharsets.UTF_8);
    }
}
