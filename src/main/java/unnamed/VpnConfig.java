package unnamed;

import android.content.Context;

import java.util.ArrayList;

public class VpnConfig {
    public String name;
    public RemoteEntry[] remotes;
    public ArrayList<String> lines;

    /**
     * The directives with the (changed) remotes, only the first one when onlyFirstRemote (a panel profile). The
     * http-proxy lines give way to the first remote's proxyOptions, written after that remote when proxyEnabled.
     */
    public String export(Context ctx, boolean onlyFirstRemote) {
        StringBuilder out = new StringBuilder();
        String block = null;
        int remote = 0;
        for (String line : lines) {
            if (block == null && line.matches("remote\\s.*")) {
                if (remote < remotes.length && (remote == 0 || !onlyFirstRemote))
                    out.append(remotes[remote].line()).append('\n');
                if (remote++ == 0 && remotes[0].proxyEnabled && remotes[0].proxyOptions != null)
                    out.append(remotes[0].proxyOptions).append('\n');
            } else if (block != null || !line.startsWith("http-proxy")) {
                out.append(line).append('\n');
                if (block == null && line.matches("<.*>"))
                    block = line.substring(1, line.length() - 1);
                else if (line.equals("</" + block + ">"))
                    block = null;
            }
        }
        return out.toString();
    }
}
