package unnamed;

import android.content.Context;

import java.util.ArrayList;

public class VpnConfig {
    public String name;
    public RemoteEntry[] remotes;
    public ArrayList<String> lines;

    /**
     * Writes the directives back with the (changed) first remote and its proxy lines when proxyEnabled.
     * onlyFirstRemote: a panel profile connects to its one server, so the other remote lines are dropped;
     * an imported profile keeps them all.
     */
    public String export(Context ctx, boolean onlyFirstRemote) {
        boolean hasProxyLine = false;
        for (String line : lines)
            hasProxyLine |= line.startsWith("http-proxy");
        StringBuilder out = new StringBuilder();
        String block = null;
        boolean proxyWritten = false;
        int remote = 0;
        for (String line : lines) {
            if (block != null) {
                out.append(line).append('\n');
                if (line.equals("</" + block + ">"))
                    block = null;
            } else if (line.startsWith("<") && line.endsWith(">")) {
                block = line.substring(1, line.length() - 1);
                out.append(line).append('\n');
            } else if (line.matches("remote\\s.*")) {
                if (remote < remotes.length && (remote == 0 || !onlyFirstRemote)) {
                    out.append(remotes[remote].line()).append('\n');
                    if (remote == 0 && !hasProxyLine)
                        appendProxy(out);
                }
                remote++;
            } else if (line.startsWith("http-proxy")) {
                if (!proxyWritten)
                    appendProxy(out); // all proxy lines go at the first one
                proxyWritten = true;
            } else {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    private void appendProxy(StringBuilder out) {
        RemoteEntry r = remotes.length > 0 ? remotes[0] : null;
        if (r != null && r.proxyEnabled && r.proxyOptions != null && !r.proxyOptions.isEmpty())
            out.append(r.proxyOptions).append('\n');
    }
}
