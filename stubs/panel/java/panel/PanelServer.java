// Stand-in for the VPN panel server (and the VPN server endpoint): JDK-only HTTP panel plus a TCP payload/echo endpoint.
package panel;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class PanelServer {
    private static final Pattern TOKEN = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|[-\\w]+|[{}\\[\\]]");

    private final Path dataFile;
    private final Path appBuildFile;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ServerSocket vpn;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<String> payloads = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> addresses = new HashMap<>();
    private final String serverPublicKey;

    private PanelServer(int port, Path dataFile, Path appBuildFile) throws Exception {
        this.dataFile = dataFile;
        this.appBuildFile = appBuildFile;
        // The matching private key is dropped and a new pair is made on each start, so, unlike a
        // real WireGuard server, nothing can ever complete a handshake with this public key.
        serverPublicKey = raw(KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic());
        InetAddress lo = InetAddress.getLoopbackAddress();
        vpn = new ServerSocket(0, 50, lo);
        http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        pool.execute(this::acceptLoop);
    }

    public static PanelServer start(int port, Path dataFile, Path appBuildFile) {
        try {
            return new PanelServer(port, dataFile, appBuildFile);
        } catch (Exception e) {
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
            for (Socket s : sockets) s.close();
        } catch (IOException ignored) {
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
        try {
            while (true) {
                Socket s = vpn.accept();
                sockets.add(s);
                pool.execute(() -> serve(s));
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b, last = 0; last != 0x0d0a0d0a; last = (last << 8) | b) {
                if ((b = in.read()) == -1) return;
                head.write(b);
            }
            payloads.add(head.toString(UTF_8));
            s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(UTF_8));
            // After the 200 reply the endpoint echoes every byte back; no VPN protocol runs on it.
            in.transferTo(s.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            sockets.remove(s);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String text = Files.readString(dataFile).replace("{vpn_port}", String.valueOf(vpnPort()))
                    .replace("{panel_host}", "127.0.0.1:" + http.getAddress().getPort());
            Map<?, ?> d = (Map<?, ?>) read(TOKEN.matcher(text));
            String path = ex.getRequestURI().getPath();
            String h = ex.getRequestHeaders().getFirst("Authorization");
            String user = h != null && h.startsWith("Bearer ") ? tokens.get(h.substring(7).trim()) : null;
            Map<?, ?> u = (Map<?, ?>) d.get("AppUpdate");
            Map<?, ?> p = (Map<?, ?>) d.get("Privacy");
            Object answer = switch (path) {
                case "/updater/b8936a70d038b6f292abbd18e9a9ef", "/updater/1a8b602e8ea6fb0c5f8d4fa3fd4c87" -> map("Version",
                        d.get("Version"), "Servers", d.get("Servers"), "Networks", d.get("Networks"), "SSLNetworks", d.get("SSLNetworks"));
                case "/updater/1928fff50dedf6f02194a4fd34acfe", "/api/app-update" -> map("Version",
                        u.get(appBuildFile != null ? "BuildVersion" : "Version"), "Url", baseUrl()
                        + "/download/" + (appBuildFile != null ? appBuildFile.getFileName() : u.get("File")), "Message", u.get("Message"));
                case "/rss/show_news" -> d.get("News");
                case "/api/notice.php" -> map("ok", true, "message", d.get("Notice"));
                case "/api/app_config.php" -> map("ok", true, "Servers", d.get("Servers"));
                case "/api/login.php" -> login(d, body(ex));
                case "/api/session.php" -> user == null ? error(d, "SESSION_EXPIRED") : map("ok", true, "username", user);
                case "/api/account_status.php" -> user == null ? error(d, "SESSION_EXPIRED")
                        : paid.contains(user) ? map("ok", true, "account", account(d, user)) : error(d, "ACCOUNT_EXPIRED");
                case "/api/wireguard.php" -> wireguard(d, user, body(ex));
                default -> null;
            };
            if (answer != null) send(ex, 200, answer);
            else if (path.equals("/wireguard/config")) wgQuick(ex, d);
            else if (path.equals("/privacy")) send(ex, 200, "text/html; charset=utf-8", ("<html><title>" + p.get("title")
                    + "</title><h1>" + p.get("title") + "</h1><p>" + p.get("text") + "</p></html>").getBytes(UTF_8));
            else if (appBuildFile != null && path.equals("/download/" + appBuildFile.getFileName()) && Files.isRegularFile(appBuildFile))
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(appBuildFile));
            else send(ex, 404, error(d, "NOT_FOUND"));
        } catch (Exception e) {
            send(ex, 500, map("ok", false, "error", "SERVER_ERROR", "message", String.valueOf(e)));
        }
    }

    private Object login(Map<?, ?> d, Map<?, ?> body) {
        String user = body.get("username") instanceof String u ? u : "";
        // Any non-empty username and password log in, because the password is never compared with
        // a stored one; each login gets a new token that lives only in memory until endSession or
        // a restart.
        if (user.trim().isEmpty() || !(body.get("password") instanceof String p) || p.isEmpty()) return error(d, "INVALID_CREDENTIALS");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return map("ok", true, "token", token, "account", account(d, user));
    }

    private Object account(Map<?, ?> d, String user) {
        Map<?, ?> a = (Map<?, ?>) d.get("Account");
        int days = paid.contains(user) ? (int) a.get("paid_days") : -(int) a.get("expired_days_ago");
        return map("username", user, "expiry_date", LocalDate.now().plusDays(days).toString(), "plan", a.get("plan"));
    }

    private Object wireguard(Map<?, ?> d, String user, Map<?, ?> body) {
        if (user == null) return error(d, "SESSION_EXPIRED");
        if (!paid.contains(user)) return error(d, "ACCOUNT_EXPIRED");
        boolean found = false;
        for (Object o : (List<?>) d.get("Servers")) {
            Map<?, ?> s = (Map<?, ?>) o;
            found |= s.get("server_id").equals(body.get("server_id")) && ((int) s.get("Protocol") & 2) != 0;
        }
        if (!found) return error(d, "SERVER_NOT_FOUND");
        String key = String.valueOf(body.get("public_key"));
        if (!key.matches("[A-Za-z0-9+/]{43}=?")) return error(d, "INVALID_KEY"); // 32 bytes in base64
        Map<?, ?> w = (Map<?, ?>) d.get("WireGuard");
        return map("ok", true, "config", map("address", address(w, key), "dns", w.get("dns"),
                "server_public_key", serverPublicKey, "endpoint", w.get("endpoint"), "allowed_ips", w.get("allowed_ips")));
    }

    private void wgQuick(HttpExchange ex, Map<?, ?> d) throws Exception {
        String q = ex.getRequestURI().getQuery();
        if (q == null || !("&" + q).matches("(?s).*&version=[^&].*")) {
            send(ex, 400, "text/plain", "missing version\n".getBytes(UTF_8));
            return;
        }
        Map<?, ?> w = (Map<?, ?>) d.get("WireGuard");
        KeyPair client = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        send(ex, 200, "text/plain; charset=utf-8", ("[Interface]\nPrivateKey = " + raw(client.getPrivate())
                + "\nAddress = " + address(w, raw(client.getPublic())) + "\nDNS = " + w.get("dns") + "\n\n[Peer]\nPublicKey = "
                + serverPublicKey + "\nEndpoint = " + w.get("endpoint") + "\nAllowedIPs = " + w.get("allowed_ips") + "\n").getBytes(UTF_8));
    }

    private synchronized String address(Map<?, ?> w, String publicKey) {
        int n = addresses.computeIfAbsent(publicKey, k -> (int) w.get("first_host") + addresses.size());
        return w.get("address_prefix") + String.valueOf(n) + "/32";
    }

    // An X25519 key's encoding ends with its 32 raw bytes.
    private static String raw(Key key) {
        byte[] e = key.getEncoded();
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(e, e.length - 32, e.length));
    }

    private static Map<?, ?> body(HttpExchange ex) throws IOException {
        try {
            return read(TOKEN.matcher(new String(ex.getRequestBody().readAllBytes(), UTF_8))) instanceof Map<?, ?> m ? m : Map.of();
        } catch (RuntimeException e) {
            return Map.of();
        }
    }

    private static Object error(Map<?, ?> d, String code) {
        return map("ok", false, "error", code, "message", ((Map<?, ?>) d.get("Messages")).get(code));
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json(body).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // Minimal JSON: objects, arrays, strings, integers, booleans.
    private static String json(Object o) {
        if (o instanceof String) return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (!(o instanceof Map || o instanceof List)) return String.valueOf(o);
        StringJoiner j = new StringJoiner(",", o instanceof Map ? "{" : "[", o instanceof Map ? "}" : "]");
        if (o instanceof Map) ((Map<?, ?>) o).forEach((k, v) -> j.add(json(k) + ":" + json(v)));
        else for (Object v : (List<?>) o) j.add(json(v));
        return j.toString();
    }

    // The next value; null for a closing bracket.
    private static Object read(Matcher m) {
        m.find();
        String t = m.group();
        if (t.equals("{")) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Object k; (k = read(m)) != null; ) map.put((String) k, read(m));
            return map;
        }
        if (t.equals("[")) {
            List<Object> list = new ArrayList<>();
            for (Object v; (v = read(m)) != null; ) list.add(v);
            return list;
        }
        if (t.equals("}") || t.equals("]")) return null;
        if (t.startsWith("\"")) return t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
        return t.matches("true|false") ? (Object) Boolean.valueOf(t) : Integer.valueOf(t);
    }
}
