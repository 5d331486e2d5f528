package unnamed;

public class RemoteEntry {
    public String host;
    public String port;
    public String proto;        // optional third word of the remote line
    public boolean proxyEnabled;
    public String proxyOptions; // the http-proxy* lines, one per line

    /**
     * Host "h", port "1194" and proto "udp" give "remote h 1194 udp". The proxy fields are not
     * part of the line.
     */
    public String line() {
        return "remote " + host + (port != null ? " " + port : "") + (proto != null ? " " + proto : "");
    }
}
