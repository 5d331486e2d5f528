// Stands in for the OpenVPN 3 core: a TCP stream to the profile's remote (via its http-proxy), events, byte counts.
package net.alrolin.ovpn3;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** Events: CONNECTING, CONNECTED, INFO, then DISCONNECTED (info: the error or "") or AUTH_FAILED. */
public abstract class CoreClient {
    private volatile boolean stopped;
    private volatile Socket socket = new Socket();
    public volatile long bytesIn, bytesOut, lastPacketTime, connectedTime;
    public final ClientAPI_ConnectionInfo info = new ClientAPI_ConnectionInfo();

    protected abstract void event(String name, String info);

    public void connect(String profile, String username, String password) {
        String[] remote = null, proxy = null;
        for (String line : profile.split("\n")) {
            String[] t = line.trim().split("\\s+");
            // Only the first remote line is used; OpenVPN would try the later remotes in turn when
            // one fails.
            if (t[0].equals("remote") && t.length > 1 && remote == null) {
                remote = t;
            } else if (t[0].equals("http-proxy") && t.length > 2) {
                proxy = t;
            } else if (line.trim().equals("auth-user-pass") && (username.isEmpty() || password.isEmpty())) {
                event("AUTH_FAILED", "no username or password");
                return;
            }
        }
        event("CONNECTING", "");
        String error = "";
        try (Socket s = new Socket()) {
            socket = s;
            if (remote == null) throw new IOException("the profile has no remote");
            String host = remote[1], port = remote.length > 2 ? remote[2] : "1194", target = host + ":" + port;
            InetSocketAddress server = new InetSocketAddress(host, Integer.parseInt(port));
            s.connect(proxy != null ? new InetSocketAddress(proxy[1], Integer.parseInt(proxy[2])) : server, 15000);
            if (proxy != null) {
                s.setSoTimeout(15000);
                s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n")
                        .getBytes("ISO-8859-1"));
                StringBuilder head = new StringBuilder();
                while (head.indexOf("\r\n\r\n") < 0) {
                    int b = s.getInputStream().read();
                    if (b < 0) throw new IOException("the proxy closed the connection");
                    head.append((char) b);
                }
                String status = head.substring(0, head.indexOf("\r\n"));
                if (!status.matches("HTTP/\\d\\.\\d 200\\b.*")) throw new IOException("proxy: " + status);
            }
            info.serverIp = server.isUnresolved() ? "" : server.getAddress().getHostAddress();
            info.serverHost = host;
            info.serverPort = port;
            // This stub always connects over TCP and ignores any proto line, while OpenVPN's
            // default protocol is UDP; vpnIp4 and vpnIp6 stay empty because no tunnel address is
            // ever pushed.
            info.serverProto = "TCP";
            info.user = username;
            info.clientIp = s.getLocalAddress().getHostAddress();
            connectedTime = System.currentTimeMillis();
            event("CONNECTED", "");
            if (!run(s)) return;
        } catch (IOException | RuntimeException e) {
            if (!stopped) error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        event("DISCONNECTED", error);
    }

    /** Pings when idle, reads server lines; false when the server refused the login. */
    private boolean run(Socket s) throws IOException {
        s.setSoTimeout(1000);
        byte[] buf = new byte[8192];
        StringBuilder text = new StringBuilder();
        int n = 0; // nothing read: ping
        while (!stopped) {
            if (n == 0) {
                // No TLS handshake or tunnel runs here: the stream carries plain text lines, so
                // bytesIn and bytesOut count only these lines and pings.
                s.getOutputStream().write("PING\n".getBytes());
                bytesOut += 5;
            }
            try {
                n = s.getInputStream().read(buf);
            } catch (SocketTimeoutException e) {
                n = 0;
                continue;
            }
            if (n < 0) return true;
            bytesIn += n;
            lastPacketTime = System.currentTimeMillis();
            text.append(new String(buf, 0, n, "ISO-8859-1"));
            for (int end; (end = text.indexOf("\n")) >= 0; text.delete(0, end + 1)) {
                String line = text.substring(0, end).trim();
                if (line.startsWith("AUTH_FAILED")) {
                    event("AUTH_FAILED", line.substring(11).replaceFirst("^,", ""));
                    return false;
                }
                if (line.startsWith("INFO,")) event("INFO", line.substring(5));
            }
            if (text.length() > 4096) text.setLength(0);
        }
        return true;
    }

    public void stop() {
        stopped = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
