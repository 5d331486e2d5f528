// Stands in for the OpenVPN 3 core's connection info (filled by CoreClient once connected).
package net.alrolin.ovpn3;

public class ClientAPI_ConnectionInfo {
    String vpnIp4 = "", vpnIp6 = "", user = "", clientIp = "", serverHost = "", serverIp = "", serverPort = "", serverProto = "";

    public String getVpnIp4() { return vpnIp4; }
    public String getVpnIp6() { return vpnIp6; }
    public String getUser() { return user; }
    public String getClientIp() { return clientIp; }
    public String getServerHost() { return serverHost; }
    public String getServerIp() { return serverIp; }
    public String getServerPort() { return serverPort; }
    public String getServerProto() { return serverProto; }
}
