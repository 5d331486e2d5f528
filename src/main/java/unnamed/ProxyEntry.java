/*
 * Proxy settings held as plain strings. The constructor turns each null argument into an empty
 * string, so readers and ProxyList.save never see null fields.
 */
package unnamed;

public class ProxyEntry {
    public String name;
    public String host;
    public String port;
    public String username;
    public String password;

    public ProxyEntry(String name, String host, String port, String username, String password) {
        this.name = name != null ? name : "";
        this.host = host != null ? host : "";
        this.port = port != null ? port : "";
        this.username = username != null ? username : "";
        this.password = password != null ? password : "";
    }
}
