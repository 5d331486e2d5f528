/*
 * Reads an OpenVPN profile line by line, keeping its directives and inline blocks, collecting its
 * remote lines and joining its http-proxy lines. It then packs them into a VpnConfig, where any
 * proxy is attached to the first remote.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class ConfigParser {
    private final ArrayList<String> lines = new ArrayList<>();
    private final ArrayList<RemoteEntry> remotes = new ArrayList<>();
    private String proxy; // the http-proxy* lines

    public ConfigParser(int role) {
        // 1, an OpenVPN profile, is the only role
    }

    /** Keeps every directive line in order (inline blocks verbatim); drops blank and comment lines. */
    public void parse(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        String block = null;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank and comment lines are kept inside an inline block, because this check applies
            // only when no block is open.
            if (block == null && (line.isEmpty() || line.startsWith("#") || line.startsWith(";")))
                continue;
            lines.add(line);
            String[] t = line.split("\\s+");
            if (block != null) {
                if (line.equals("</" + block + ">"))
                    block = null;
            } else if (line.matches("<.*>")) {
                // A whole line in angle brackets opens a block named by what is inside it, so <ca>
                // names ca, and only the exact line </ca> closes it.
                block = line.substring(1, line.length() - 1);
            } else if (t[0].equals("remote") && t.length > 1) {
                RemoteEntry r = new RemoteEntry();
                r.host = t[1];
                // The line remote gw 1194 udp gives port 1194 and proto udp, while remote gw
                // leaves both null.
                r.port = t.length > 2 ? t[2] : null;
                r.proto = t.length > 3 ? t[3] : null;
                remotes.add(r);
            } else if (t[0].startsWith("http-proxy")) {
                proxy = proxy == null ? line : proxy + "\n" + line;
            }
        }
    }

    public VpnConfig build() {
        VpnConfig c = new VpnConfig();
        c.lines = lines;
        c.remotes = remotes.toArray(new RemoteEntry[0]);
        // With no remote lines, the proxy text is not stored anywhere.
        if (c.remotes.length > 0 && proxy != null) {
            c.remotes[0].proxyEnabled = true;
            c.remotes[0].proxyOptions = proxy;
        }
        return c;
    }
}
