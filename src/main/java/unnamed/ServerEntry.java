package unnamed;

public class ServerEntry {
    public String friendlyName;
    public String host;

    public ServerEntry(String friendlyName, String host) {
        this.friendlyName = friendlyName;
        this.host = host;
    }
}
