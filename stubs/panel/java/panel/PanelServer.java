// Stand-in for the VPN panel server (and the VPN server endpoint): JDK-only HTTP panel plus a TCP payload/echo endpoint.
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.XECPrivateKey;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;

public class PanelServer {
    private final Path dataFile;
    private final Path appBuildFile;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private final ServerSocket vpn;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<String> payloads = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> addresses = new HashMap<>();
    private final String serverPublicKey;

    private PanelServer(int port, Path dataFile, Path appBuildFile) throws IOException, GeneralSecurityException {
        this.dataFile = dataFile;
        this.appBuildFile = appBuildFile;
        serverPublicKey = keyPair()[1];
        vpn = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        pool.execute(this::acceptLoop);
    }

    public static PanelServer start(int port, Path dataFile, Path appBuildFile) {
        try {
            return new PanelServer(port, dataFile, appBuildFile);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        PanelServer s = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/panel/panel-data.json"),
                args.length > 2 ? Path.of(args[2]) : null);
        System.out.println("panel " + s.baseUrl() + " vpn 127.0.0.1:" + s.vpnPort());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int vpnPort() {
        return vpn.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        try {
            vpn.close();
        } catch (IOException ignored) {
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        pool.shutdownNow();
    }

    public void markPaid(String username) {
        paid.add(username);
    }

    public void endSession(String token) {
        tokens.remove(token);
    }

    public List<String> payloads() {
        return new ArrayList<>(payloads);
    }

    // TCP VPN endpoint: payload head up to the first blank line, then 200, then echo.
    private void acceptLoop() {
        while (true) {
            Socket s;
            try {
                s = vpn.accept();
            } catch (IOException e) {
                return;
            }
            sockets.add(s);
            pool.execute(() -> serve(s));
        }
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            int last = 0;
            while ((b = in.read()) != -1) {
                head.write(b);
                last = (last << 8) | b;
                if (last == 0x0d0a0d0a) break;
            }
            if (b == -1) return;
            payloads.add(head.toString(StandardCharsets.UTF_8));
            out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            sockets.remove(s);
        }
    }

    // HTTP panel
    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, Object> d = data();
            String path = ex.getRequestURI().getPath();
            boolean post = path.equals("/api/login.php") || path.equals("/api/wireguard.php");
            if (!ex.getRequestMethod().equals(post ? "POST" : "GET")) {
                send(ex, 405, error(d, "METHOD_NOT_ALLOWED"));
                return;
            }
            switch (path) {
                case "/updater/b8936a70d038b6f292abbd18e9a9ef":
                case "/updater/1a8b602e8ea6fb0c5f8d4fa3fd4c87":
                    send(ex, 200, map("Version", d.get("Version"), "Servers", d.get("Servers"),
                            "Networks", d.get("Networks"), "SSLNetworks", d.get("SSLNetworks")));
                    break;
                case "/updater/1928fff50dedf6f02194a4fd34acfe":
                case "/api/app-update":
                    Map<?, ?> u = (Map<?, ?>) d.get("AppUpdate");
                    String file = appBuildFile != null ? appBuildFile.getFileName().toString() : (String) u.get("File");
                    send(ex, 200, map("Version", u.get("Version"), "Url", baseUrl() + "/download/" + file, "Message", u.get("Message")));
                    break;
                case "/rss/show_news":
                    send(ex, 200, d.get("News"));
                    break;
                case "/api/notice.php":
                    send(ex, 200, map("ok", true, "message", d.get("Notice")));
                    break;
                case "/api/app_config.php":
                    send(ex, 200, map("ok", true, "Servers", d.get("Servers")));
                    break;
                case "/api/login.php":
                    send(ex, 200, login(d, body(ex)));
                    break;
                case "/api/account_status.php":
                case "/api/session.php":
                    String user = user(ex);
                    if (user == null) send(ex, 200, error(d, "SESSION_EXPIRED"));
                    else if (path.equals("/api/session.php")) send(ex, 200, map("ok", true, "username", user));
                    else if (!paid.contains(user)) send(ex, 200, error(d, "ACCOUNT_EXPIRED"));
                    else send(ex, 200, map("ok", true, "account", account(d, user)));
                    break;
                case "/api/wireguard.php":
                    send(ex, 200, wireguard(d, user(ex), body(ex)));
                    break;
                case "/wireguard/config":
                    wgQuick(ex, d);
                    break;
                case "/privacy":
                    Map<?, ?> p = (Map<?, ?>) d.get("Privacy");
                    sendBytes(ex, 200, "text/html; charset=utf-8", ("<html><title>" + p.get("title") + "</title><h1>"
                            + p.get("title") + "</h1><p>" + p.get("text") + "</p></html>").getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    if (appBuildFile != null && path.equals("/download/" + appBuildFile.getFileName()) && Files.isRegularFile(appBuildFile))
                        sendBytes(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(appBuildFile));
                    else send(ex, 404, error(d, "NOT_FOUND"));
            }
        } catch (Exception e) {
            send(ex, 500, map("ok", false, "error", "SERVER_ERROR", "message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> login(Map<String, Object> d, Map<?, ?> body) {
        String user = body.get("username") instanceof String ? (String) body.get("username") : "";
        String pass = body.get("password") instanceof String ? (String) body.get("password") : "";
        if (user.trim().isEmpty() || pass.isEmpty()) return error(d, "INVALID_CREDENTIALS");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return map("ok", true, "token", token, "account", account(d, user));
    }

    private Map<String, Object> account(Map<String, Object> d, String user) {
        Map<?, ?> a = (Map<?, ?>) d.get("Account");
        boolean isPaid = paid.contains(user);
        LocalDate expiry = isPaid ? LocalDate.now().plusDays(num(a.get("paid_days")))
                : LocalDate.now().minusDays(num(a.get("expired_days_ago")));
        return map("username", user, "expiry_date", expiry.toString(), "plan", a.get("plan"));
    }

    private Map<String, Object> wireguard(Map<String, Object> d, String user, Map<?, ?> body) {
        if (user == null) return error(d, "SESSION_EXPIRED");
        if (!paid.contains(user)) return error(d, "ACCOUNT_EXPIRED");
        Object id = body.get("server_id");
        boolean found = false;
        for (Object o : (List<?>) d.get("Servers")) {
            Map<?, ?> s = (Map<?, ?>) o;
            found |= id != null && id.equals(s.get("server_id")) && s.get("Protocol") != null && (num(s.get("Protocol")) & 2) != 0;
        }
        if (!found) return error(d, "SERVER_NOT_FOUND");
        String key = body.get("public_key") instanceof String ? (String) body.get("public_key") : "";
        try {
            if (Base64.getDecoder().decode(key).length != 32) return error(d, "INVALID_KEY");
        } catch (IllegalArgumentException e) {
            return error(d, "INVALID_KEY");
        }
        Map<?, ?> w = (Map<?, ?>) d.get("WireGuard");
        return map("ok", true, "config", map("address", address(w, key), "dns", w.get("dns"),
                "server_public_key", serverPublicKey, "endpoint", w.get("endpoint"), "allowed_ips", w.get("allowed_ips")));
    }

    private void wgQuick(HttpExchange ex, Map<String, Object> d) throws IOException, GeneralSecurityException {
        String version = null;
        String q = ex.getRequestURI().getQuery();
        for (String part : q == null ? new String[0] : q.split("&")) {
            if (part.startsWith("version=") && part.length() > 8) version = part.substring(8);
        }
        if (version == null) {
            sendBytes(ex, 400, "text/plain", "missing version\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<?, ?> w = (Map<?, ?>) d.get("WireGuard");
        String[] client = keyPair();
        String text = "[Interface]\nPrivateKey = " + client[0] + "\nAddress = " + address(w, client[1]) + "\nDNS = " + w.get("dns")
                + "\n\n[Peer]\nPublicKey = " + serverPublicKey + "\nEndpoint = " + w.get("endpoint")
                + "\nAllowedIPs = " + w.get("allowed_ips") + "\n";
        sendBytes(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String address(Map<?, ?> w, String publicKey) {
        Integer n = addresses.get(publicKey);
        if (n == null) {
            n = num(w.get("first_host")) + addresses.size();
            addresses.put(publicKey, n);
        }
        return w.get("address_prefix") + String.valueOf(n) + "/32";
    }

    // {private, public}, each the 32 raw bytes in base64
    private static String[] keyPair() throws GeneralSecurityException {
        KeyPair kp = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        byte[] pub = kp.getPublic().getEncoded();
        byte[] priv = ((XECPrivateKey) kp.getPrivate()).getScalar().orElseThrow();
        Base64.Encoder b64 = Base64.getEncoder();
        return new String[]{b64.encodeToString(priv), b64.encodeToString(Arrays.copyOfRange(pub, pub.length - 32, pub.length))};
    }

    private String user(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? tokens.get(h.substring(7).trim()) : null;
    }

    private Map<String, Object> data() throws IOException {
        String text = Files.readString(dataFile).replace("{vpn_port}", String.valueOf(vpnPort()))
                .replace("{panel_host}", "127.0.0.1:" + http.getAddress().getPort());
        return cast(new Json(text).value());
    }

    private static Map<?, ?> body(HttpExchange ex) throws IOException {
        try {
            Object o = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            return o instanceof Map ? (Map<?, ?>) o : Map.of();
        } catch (RuntimeException e) {
            return Map.of();
        }
    }

    private static Map<String, Object> error(Map<String, Object> d, String code) {
        return map("ok", false, "error", code, "message", ((Map<?, ?>) d.get("Messages")).get(code));
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        sendBytes(ex, status, "application/json; charset=utf-8", json(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static int num(Object o) {
        return ((Number) o).intValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // Minimal JSON: objects, arrays, strings, numbers, true/false/null.
    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map || o instanceof List) {
            boolean obj = o instanceof Map;
            b.append(obj ? '{' : '[');
            String sep = "";
            for (Object e : obj ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
                b.append(sep);
                sep = ",";
                if (obj) {
                    quote(b, String.valueOf(((Map.Entry<?, ?>) e).getKey()));
                    b.append(':');
                    e = ((Map.Entry<?, ?>) e).getValue();
                }
                write(b, e);
            }
            b.append(obj ? '}' : ']');
        } else if (o instanceof String) {
            quote(b, (String) o);
        } else {
            b.append(o);
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean obj = c == '{';
                char end = obj ? '}' : ']';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == end) {
                    i++;
                    return obj ? m : l;
                }
                while (true) {
                    if (obj) {
                        ws();
                        String k = str();
                        ws();
                        if (s.charAt(i++) != ':') throw bad();
                        m.put(k, value());
                    } else {
                        l.add(value());
                    }
                    ws();
                    char d = s.charAt(i++);
                    if (d == end) return obj ? m : l;
                    if (d != ',') throw bad();
                }
            }
            if (c == '"') return str();
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw bad();
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String str() {
            if (s.charAt(i++) != '"') throw bad();
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                c = s.charAt(i++);
                int k = "btnfr".indexOf(c);
                if (k >= 0) {
                    b.append("\b\t\n\f\r".charAt(k));
                } else if (c == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException bad() {
            return new IllegalArgumentException("bad JSON at " + i);
        }
    }
}
