package unnamed;

import java.util.ArrayList;

public class ServerList {
    public final ArrayList<ServerEntry> entries = new ArrayList<>();
}
