// Stands in for the WireGuard userspace backend: checks a wg-quick config, keeps named tunnels up or down (no packets).
package net.alrolin.wg;

import java.util.HashSet;
import java.util.Set;

public class WgBackend {
    public static class BackendException extends Exception {
        public BackendException(String message) {
            super(message);
        }
    }

    private final Set<String> tunnels = new HashSet<>();

    public synchronized void up(String name, String wgQuick) throws BackendException {
        if (name == null || name.trim().isEmpty()) throw new BackendException("The tunnel has no name.");
        check(wgQuick == null ? "" : wgQuick);
        // up only records the name after the check: no interface is created and no packets flow.
        tunnels.add(name);
    }

    public synchronized void down(String name) {
        tunnels.remove(name);
    }

    private static void check(String text) throws BackendException {
        Set<String> seen = new HashSet<>(); // "interface address", "peer1 endpoint", ...
        String section = null;
        int peers = 0;
        for (String raw : text.split("\r?\n")) {
            int hash = raw.indexOf('#');
            String line = (hash >= 0 ? raw.substring(0, hash) : raw).trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[interface]")) {
                section = "interface";
            } else if (line.equalsIgnoreCase("[peer]")) {
                peers++;
                section = "peer" + peers;
            } else if (line.startsWith("[")) {
                throw new BackendException("Unknown section " + line);
            } else {
                int eq = line.indexOf('=');
                if (eq < 0 || section == null) throw new BackendException("Bad config line: " + line);
                String key = section + " " + line.substring(0, eq).trim().toLowerCase();
                String value = line.substring(eq + 1).trim();
                if (key.equals("interface privatekey")) checkKey(value, "PrivateKey");
                if (key.matches("peer\\d+ publickey")) checkKey(value, "PublicKey");
                if (key.matches("peer\\d+ endpoint")) checkEndpoint(value);
                if (!value.replace(",", "").trim().isEmpty()) seen.add(key);
            }
        }
        if (!seen.contains("interface privatekey") || !seen.contains("interface address") || peers == 0)
            throw new BackendException("The config needs a PrivateKey, an Address and a [Peer].");
        for (int i = 1; i <= peers; i++) {
            // A peer without an Endpoint is rejected in this stub, while WireGuard lets a peer
            // leave Endpoint out and learns it from the peer's incoming packets.
            if (!seen.contains("peer" + i + " publickey") || !seen.contains("peer" + i + " endpoint"))
                throw new BackendException("A [Peer] needs a PublicKey and an Endpoint.");
        }
    }

    private static void checkKey(String value, String name) throws BackendException {
        // 32 bytes in base64: 43 characters and an optional '='.
        if (!value.matches("[A-Za-z0-9+/]{43}=?")) throw new BackendException(name + " is not a base64 32-byte key.");
    }

    private static void checkEndpoint(String value) throws BackendException {
        int colon = value.lastIndexOf(':');
        String host = colon > 0 ? value.substring(0, colon) : "";
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        String port = value.substring(colon + 1);
        int number = port.matches("\\d{1,5}") ? Integer.parseInt(port) : 0;
        if (host.isEmpty() || number < 1 || number > 65535) throw new BackendException("Bad Endpoint: " + value);
    }
}
