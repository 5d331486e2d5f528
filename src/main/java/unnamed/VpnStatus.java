package unnamed;

import net.alrolin.ovpn3.ClientAPI_ConnectionInfo;

public class VpnStatus {
    public int textRes;
    public int flags;
    public StatusSource source;
    public String profileOverride;
    public String message = "";
    public int displayLevel = 1;
    public int iconRes = -1;
    public ClientAPI_ConnectionInfo connectionInfo;
    public long expiresAt;
    public String name;
}
