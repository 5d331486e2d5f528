package unnamed;

/**
 * One row of the server popup; index is the server's position in the config's Servers plus one (0 = Auto Select).
 */
public class ServerItem {
    public String name;
    public String flag;
    public String host;
    public int index;
}
