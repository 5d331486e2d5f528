// Stands in for the OpenVPN 3 core: one TCP stream to the profile's remote (through its http-proxy), events, byte counts.
package net.alrolin.ovpn3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * connect() blocks until the stream ends or stop() is called, reporting through event(name, info):
 * CONNECTING, CONNECTED, DISCONNECTED (info = the error, empty on a clean end), AUTH_FAILED (instead of
 * DISCONNECTED; info = the server's reason), INFO (a server line "INFO,text"). Times are System.currentTimeMillis().
 */
public abstract class CoreClient {
    private volatile boolean stopped;
    private volatile Socket socket;
    private volatile long bytesIn, bytesOut, lastPacketTime, connectedTime;
    private final ClientAPI_ConnectionInfo info = new ClientAPI_ConnectionInfo();

    protected abstract void event(String name, String info);

    public void connect(String profile, String username, String password) {
        String host = null, port = "1194", proxyHost = null, proxyPort = null;
        boolean needsCreds = false;
        for (String raw : profile.split("\n")) {
            String[] t = raw.trim().split("\\s+");
            if (t[0].equals("remote") && t.length > 1 && host == null) {
                host = t[1];
                if (t.length > 2) port = t[2];
            } else if (t[0].equals("http-proxy") && t.length > 2) {
                proxyHost = t[1];
                proxyPort = t[2];
            } else if (t[0].equals("auth-user-pass") && t.length == 1) {
                needsCreds = true;
            }
        }
        if (needsCreds && (username == null || username.isEmpty() || password == null || password.isEmpty())) {
            event("AUTH_FAILED", "no username or password");
            return;
        }
        event("CONNECTING", "");
        String error = "";
        try (Socket s = new Socket()) {
            socket = s;
            if (host == null) throw new IOException("the profile has no remote");
            if (proxyHost != null) {
                s.connect(new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)), 15000);
                s.setSoTimeout(15000);
                s.getOutputStream().write(("CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                String status = readHead(s.getInputStream());
                if (status == null) throw new IOException("the proxy closed the connection");
                if (!status.matches("HTTP/\\d\\.\\d 200\\b.*")) throw new IOException("proxy: " + status);
                info.serverIp = resolve(host);
            } else {
                s.connect(new InetSocketAddress(host, Integer.parseInt(port)), 15000);
                info.serverIp = s.getInetAddress().getHostAddress();
            }
            info.serverHost = host;
            info.serverPort = port;
            info.serverProto = "TCP";
            info.user = username == null ? "" : username;
            info.clientIp = s.getLocalAddress().getHostAddress();
            connectedTime = System.currentTimeMillis();
            event("CONNECTED", "");
            if (!run(s)) return;
        } catch (IOException | RuntimeException e) {
            if (!stopped) error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            socket = null;
        }
        event("DISCONNECTED", error);
    }

    /** Pings once a second and reads what comes back; false when the server refused the credentials. */
    private boolean run(Socket s) throws IOException {
        s.setSoTimeout(1000);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] ping = "PING\n".getBytes(StandardCharsets.ISO_8859_1), buf = new byte[8192];
        StringBuilder line = new StringBuilder();
        long nextPing = 0;
        while (!stopped) {
            if (System.currentTimeMillis() >= nextPing) {
                out.write(ping);
                out.flush();
                bytesOut += ping.length;
                nextPing = System.currentTimeMillis() + 1000;
            }
            int n;
            try {
                n = in.read(buf);
            } catch (SocketTimeoutException e) {
                continue;
            }
            if (n < 0) return true;
            bytesIn += n;
            lastPacketTime = System.currentTimeMillis();
            for (int i = 0; i < n; i++) {
                char c = (char) (buf[i] & 0xff);
                if (c != '\n') {
                    if (line.length() < 4096) line.append(c);
                    continue;
                }
                String l = line.toString().trim();
                line.setLength(0);
                if (l.startsWith("AUTH_FAILED")) {
                    event("AUTH_FAILED", l.substring(11).replaceFirst("^,", ""));
                    return false;
                }
                if (l.startsWith("INFO,")) event("INFO", l.substring(5));
            }
        }
        return true;
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, last4 = 0;
        while ((b = in.read()) != -1) {
            head.write(b);
            last4 = (last4 << 8) | b;
            if (last4 == 0x0d0a0d0a) {
                String h = head.toString("ISO-8859-1");
                return h.substring(0, h.indexOf("\r\n"));
            }
        }
        return null;
    }

    private static String resolve(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (IOException e) {
            return ""; // the proxy resolves it; the app may not
        }
    }

    public void stop() {
        stopped = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    public long bytesIn() { return bytesIn; }
    public long bytesOut() { return bytesOut; }
    public long lastPacketTime() { return lastPacketTime; }
    public long connectedTime() { return connectedTime; }
    public ClientAPI_ConnectionInfo connectionInfo() { return info; }
}
