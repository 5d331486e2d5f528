/*
 * Runs a proxy on loopback port 9191. A START intent loads the host, port, SNI and payload
 * settings from SecurePrefs, binds the listener, and asks the bound screen (source) on the main
 * thread to request VPN permission. Each accepted client gets its own thread. Its request head is
 * read, and an upstream connection is opened: TLS carrying the SNI when one is set, plain TCP
 * otherwise. The configured payload or the client's own head is sent, and the server's reply head
 * is read and logged. The client is then told the connection is established, and bytes are relayed
 * both ways. Every open socket is tracked in sockets so stopProxy can close them all.
 */
package cloud.elvilio.vpn.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import unnamed.SecurePrefs;
import unnamed.StatusSource;

public class InjectorService extends Service {
    public static final int PROXY_PORT = 9191;
    private static final String TAG = "InjectorService";

    /**
     * running is static so it can be read without a bound instance; state is set to 1 while
     * starting, 2 once listening and 0 after a failed start or stopProxy.
     */
    public static volatile boolean running;
    public volatile int state;
    public StatusSource source;
    /**
     * Holds the most recent 100 log lines, guarded by the list's own monitor in log, so readers
     * must synchronize on it as well.
     */
    public final LinkedList<String> logLines = new LinkedList<>();

    private final IBinder binder = new LocalBinder();
    /**
     * Holds both client and upstream sockets; close removes entries and stopProxy works on a
     * snapshot of it.
     */
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    private volatile ServerSocket listener;
    private String host, sshPort, sslPort, sni, payload, front, back;
    private boolean queryEnabled;

    public class LocalBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent with the action "START" starts the proxy, and a null intent is ignored;
        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        if (intent != null && "START".equals(intent.getAction())) {
            startProxy();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (listener != null) {
            // stopProxy runs on its own thread, so the socket closing does not happen on the
            // thread that calls onDestroy.
            new Thread(this::stopProxy).start();
        }
        super.onDestroy();
    }

    public void log(String line) {
        Log.d(TAG, line);
        synchronized (logLines) {
            logLines.add(line);
            // The list is trimmed after each add, so it never holds more than 100 lines, and the
            // oldest line goes first.
            if (logLines.size() > 100) {
                logLines.removeFirst();
            }
        }
    }

    private void startProxy() {
        state = 1;
        // The settings are read again on every START, so a restart picks up changed preferences.
        SecurePrefs prefs = new SecurePrefs(this);
        host = prefs.getString("SSH_HOST", "");
        sshPort = prefs.getString("SSH_PORT", "");
        sslPort = prefs.getString("SSL_PORT", "");
        sni = prefs.getString("SNI", "");
        payload = prefs.getString("HTTP_PAYLOAD", "");
        front = prefs.getString("FrontQuery", "");
        back = prefs.getString("BackQuery", "");
        queryEnabled = prefs.getBoolean("QUERY_ENABLED", false);
        try {
            // A listener left over from an earlier start is closed before the same port is bound
            // again; its accept loop then ends because its socket is closed.
            if (listener != null) {
                listener.close();
            }
            ServerSocket ss = new ServerSocket();
            // SO_REUSEADDR lets port 9191 be bound again soon after the previous listener has
            // closed.
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PROXY_PORT));
            listener = ss;
            running = true;
            state = 2;
            log("Injector listening on 127.0.0.1:" + PROXY_PORT);
            // The loop receives this ServerSocket rather than reading the field, so it keeps
            // watching its own socket even after listener is replaced or cleared.
            new Thread(() -> acceptLoop(ss), "injector-accept").start();
        } catch (IOException e) {
            running = false;
            state = 0;
            log("Injector failed to listen: " + e.getMessage());
            // If binding fails, for example because port 9191 is already taken, the service stops
            // itself and no permission request is posted.
            stopSelf();
            return;
        }
        // The request is posted to the main looper because source is a screen; when no screen has
        // bound yet, only a log line is written.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (source != null) {
                source.onRequestVpnPermission();
            } else {
                log("No screen bound to start OpenVPN");
            }
        });
    }

    private void acceptLoop(ServerSocket ss) {
        // Loops until its socket is closed; an accept error after the close is the expected result
        // of stopProxy and is not logged.
        while (!ss.isClosed()) {
            try {
                Socket client = ss.accept();
                sockets.add(client);
                new Thread(() -> handle(client), "injector-client").start();
            } catch (IOException e) {
                if (!ss.isClosed()) {
                    log("Accept failed: " + e.getMessage());
                }
            }
        }
    }

    private void handle(Socket client) {
        Socket server = null;
        try {
            // The client's request head is read even when a payload replaces it, so those bytes
            // are never forwarded by the relay.
            String head = readHead(client.getInputStream());
            if (head == null) {
                throw new IOException("client closed before its request");
            }
            // A non-empty SNI selects TLS on SSL_PORT, and otherwise plain TCP on SSH_PORT is
            // used; an empty or non-numeric port makes parseInt throw, which ends in the catch
            // below and closes the client.
            boolean ssl = sni != null && !sni.isEmpty();
            String port = ssl ? sslPort : sshPort;
            int portNum = Integer.parseInt(port.trim());
            if (ssl) {
                // the SNI goes out as the TLS host name
                SSLSocket s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(new Socket(host, portNum), sni, portNum, true);
                // The socket is registered before the handshake, so stopProxy can close it while
                // startHandshake is still in progress.
                sockets.add(s);
                server = s;
                // An invalid host name in sni makes SNIHostName throw IllegalArgumentException,
                // which the catch of Exception below handles.
                SSLParameters params = s.getSSLParameters();
                params.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                s.setSSLParameters(params);
                s.startHandshake();
                log("SSL connected to " + host + ":" + port + " (SNI " + sni + ")");
            } else {
                server = new Socket(host, portNum);
                sockets.add(server);
                log("Connected to " + host + ":" + port);
            }
            // With an empty payload the client's own head is forwarded unchanged; otherwise the
            // filled template replaces it.
            String request = payload == null || payload.isEmpty()
                    ? head : fillPayload(payload, host, port, front, back, queryEnabled);
            OutputStream serverOut = server.getOutputStream();
            // ISO-8859-1 maps each char from 0 to 255 to a single byte, the same way readHead
            // decoded the head, so the bytes round-trip unchanged.
            serverOut.write(request.getBytes(StandardCharsets.ISO_8859_1));
            serverOut.flush();
            String answer = readHead(server.getInputStream());
            if (answer == null) {
                throw new IOException("server closed before answering");
            }
            int eol = answer.indexOf("\r\n");
            // Only the status line of the reply is logged, for example "HTTP/1.1 200 OK". The
            // reply head is not forwarded; the client always gets the fixed 200 line instead.
            log("Server: " + (eol >= 0 ? answer.substring(0, eol) : answer.trim()));
            OutputStream clientOut = client.getOutputStream();
            clientOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            clientOut.flush();
            // The lambda needs an effectively final copy, because server is assigned more than
            // once.
            Socket srv = server;
            Thread up = new Thread(() -> relay(client, srv), "injector-up");
            up.start();
            // The downstream copy runs on this handler thread and the upstream copy on its own
            // thread; whichever ends first closes both sockets, which stops the other.
            relay(srv, client);
        } catch (Exception e) {
            log("Injector connection failed: " + e.getMessage());
            close(client);
            close(server);
        }
    }

    /**
     * Placeholders are replaced by plain text. For example, with query on, front "a.", back ".b",
     * host "x.com" and port "80", the template "Host: [host]:[port][crlf]" becomes "Host:
     * a.x.com.b:80\r\n"; with query off, [host] is just "x.com".
     */
    public static String fillPayload(String payload, String host, String port, String front, String back,
                                     boolean query) {
        String h = query ? front + host + back : host;
        return payload.replace("[host]", h).replace("[port]", port)
                .replace("[crlf]", "\r\n").replace("[cr]", "\r").replace("[lf]", "\n");
    }

    /** Reads up to and including the blank line; null when the stream ends first. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // last4 keeps the last four bytes read, with older bytes shifted out of the int. It equals
        // 0x0d0a0d0a exactly when those bytes were CR LF CR LF, which ends an HTTP head.
        int last4 = 0;
        int b;
        while ((b = in.read()) != -1) {
            buf.write(b);
            last4 = (last4 << 8) | b;
            if (last4 == 0x0d0a0d0a) {
                return buf.toString("ISO-8859-1");
            }
        }
        // If the stream ends before the blank line, null is returned even when some bytes arrived;
        // handle turns that into an IOException.
        return null;
    }

    private void relay(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            // Each chunk is flushed right away, so small interactive writes are not held back.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // either side closed
        }
        // Both sockets are closed whether the copy ended at EOF or on an error, so the opposite
        // relay thread is released and finishes too.
        close(from);
        close(to);
    }

    private void close(Socket s) {
        if (s == null) {
            return;
        }
        // The socket is removed before it is closed, so the tracking list does not keep closed
        // sockets; closing the same socket a second time is harmless.
        sockets.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Closes the listener and every open stream. */
    public void stopProxy() {
        running = false;
        state = 0;
        // The field is cleared before the close, so onDestroy and a later startProxy both see no
        // listener afterwards.
        ServerSocket ss = listener;
        listener = null;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        List<Socket> open;
        // Iterating a synchronized list requires its lock, and close removes entries itself, so a
        // copy is taken under the lock and the sockets are closed outside it.
        synchronized (sockets) {
            open = new ArrayList<>(sockets);
        }
        for (Socket s : open) {
            close(s);
        }
    }
}
