// Stand-in for the app's servers: the http/https API hosts (*.example, see the hosts file) and the
// websocket server (wss) on port 8190. Test source root; tests start it in-process, main() runs it alone.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.server.SSLParametersWebSocketServerFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * One dispatcher for every {@code /client/...} endpoint the app calls, replying in the
 * {success, code, msg, data} envelope, plus {@code /files/...} for stored uploads.
 * The client session is the {@code SESSION} cookie; a login token comes in the {@code token} header.
 */
public class StubServer {

    /** PKCS12 file with the self-signed certificate for *.example (and each name the app uses). */
    public static final String KEYSTORE = System.getProperty("stubserver.keystore", "stubs/server-cert.p12");
    public static final String KEYSTORE_PASSWORD = "gongpaipai-stub";
    public static final int HTTP_PORT = 80, HTTPS_PORT = 443, WS_PORT = 8190;
    /** A new account's avatar until the user uploads one: a placeholder picture, served at AVATAR_PATH. */
    static final String AVATAR_FILE = "stubs/server/avatar.png", AVATAR_PATH = "/files/avatar.png";

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final State st = new State();
    final Map<String, Api> routes = new HashMap<>();
    final int httpPort, httpsPort, wsPort;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;
    Chat.Sockets sockets;

    public StubServer() {
        this(HTTP_PORT, HTTPS_PORT, WS_PORT);
    }

    /** Other ports (e.g. free ones in tests); a port of 0 leaves that listener off. */
    public StubServer(int httpPort, int httpsPort, int wsPort) {
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.wsPort = wsPort;
        Accounts.routes(this);
        Groups.routes(this);
        Chat.routes(this);
        Records.routes(this);
    }

    public synchronized void start() throws Exception {
        State.Blob avatar = new State.Blob();
        avatar.contentType = "image/png";
        avatar.bytes = Files.readAllBytes(Paths.get(AVATAR_FILE));
        synchronized (st) {
            st.blobs.put(AVATAR_PATH, avatar);
        }
        pool = Executors.newCachedThreadPool();
        // a loopback address (127.0.0.1 unless stubserver.host names another, as the hosts file does)
        InetAddress lo = InetAddress.getByName(System.getProperty("stubserver.host", "127.0.0.1"));
        if (httpPort > 0) {
            http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
            http.createContext("/", ex -> handle(ex, "http"));
            http.setExecutor(pool);
            http.start();
        }
        SSLContext ssl = null;
        if (httpsPort > 0 || wsPort > 0) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        }
        if (httpsPort > 0) {
            https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", ex -> handle(ex, "https"));
            https.setExecutor(pool);
            https.start();
        }
        if (wsPort > 0) {
            sockets = new Chat.Sockets(this, new InetSocketAddress(lo, wsPort));
            SSLParameters tls12 = ssl.getDefaultSSLParameters();
            // Java-WebSocket's TLS channel can miss a TLSv1.3 client's close, so the websockets keep to TLSv1.2.
            tls12.setProtocols(new String[]{"TLSv1.2"});
            sockets.setWebSocketFactory(new SSLParametersWebSocketServerFactory(ssl, tls12));
            sockets.startAndWait();
        }
        System.out.println("[stub server] http:" + httpPort + " https:" + httpsPort + " ws:" + wsPort);
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (sockets != null) {
            try {
                sockets.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (pool != null) pool.shutdownNow();
        http = null;
        https = null;
        sockets = null;
    }

    /** For tests: the last SMS code sent to a phone (also printed to stdout), or null. */
    public String smsCode(String phone) {
        synchronized (st) {
            return st.lastSms.get(phone);
        }
    }

    /** For tests: lets every SMS code sent so far run out, as five minutes would. */
    public void expireSmsCodes() {
        synchronized (st) {
            for (State.Sms sms : st.sms.values()) sms.expires = 0;
        }
    }

    /**
     * For tests only: marks an order paid, as the payment provider's notice would, and applies it.
     * The server's own code never calls this; WeChat Pay / Alipay orders stay unpaid here.
     */
    public boolean markOrderPaid(String tradeNo) {
        synchronized (st) {
            State.Order o = st.orders.get(tradeNo);
            if (o == null || o.paid) return false;
            Chat.applyPaid(st, o);
            return true;
        }
    }

    /** For tests only: lets time pass for red packets and invitations made so far (their times move back). */
    public void passTime(long millis) {
        synchronized (st) {
            for (State.Packet p : st.packets.values()) p.createdAt -= millis;
            for (State.Invite i : st.invites) i.at -= millis;
        }
    }

    /** For tests: the trade numbers of a user's orders, oldest first (what the payment provider is told). */
    public List<String> orders(String phone) {
        synchronized (st) {
            List<String> l = new ArrayList<>();
            for (State.Order o : st.orders.values()) if (st.users.get(o.uid).phone.equals(phone)) l.add(o.tradeNo);
            return l;
        }
    }

    /** Publishes a notice to every user (the operators' side of notice/pageVo). */
    public long publishNotice(String title, String html, String publisher) {
        synchronized (st) {
            State.Notice n = new State.Notice();
            n.id = st.next();
            n.title = title;
            n.content = html;
            n.nickname = publisher;
            n.createdAt = System.currentTimeMillis();
            st.notices.put(n.id, n);
            return n.id;
        }
    }

    /** Runs all three listeners until killed. Args: [httpPort httpsPort wsPort]. */
    public static void main(String[] args) throws Exception {
        StubServer s = args.length == 3
                ? new StubServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]))
                : new StubServer();
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ dispatch

    interface Api {
        Object call(Req r) throws Exception;
    }

    void on(String path, Api api) {
        routes.put("/client/" + path, api);
    }

    static final class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static final class Part {
        String name, filename, contentType;
        byte[] bytes;
    }

    /** One request: its parameters (query, form, multipart fields and top-level JSON values merged). */
    final class Req {
        String base;
        final Map<String, String> p = new HashMap<>();
        JsonElement json;
        final List<Part> files = new ArrayList<>();
        State.Session session;
        String token;

        String s(String k) {
            return p.get(k);
        }

        String need(String k) throws Fail {
            String v = p.get(k);
            if (v == null || v.trim().isEmpty()) throw new Fail(400, "缺少参数 " + k);
            return v.trim();
        }

        long id(String k) throws Fail {
            try {
                return (long) Double.parseDouble(need(k));
            } catch (NumberFormatException e) {
                throw new Fail(400, "参数 " + k + " 格式错误");
            }
        }

        int num(String k, int def) {
            try {
                return p.containsKey(k) ? (int) Double.parseDouble(p.get(k).trim()) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The logged-in user: by the token header when one is sent, else by the session. */
        State.User user() throws Fail {
            long uid;
            if (token != null && !token.isEmpty()) {
                Long t = st.tokens.get(token);
                if (t == null) throw new Fail(401, "登录已失效，请重新登录");
                uid = t;
                session.uid = uid; // later calls sent without the token (e.g. package orders) use the session
            } else {
                uid = session.uid;
            }
            State.User u = st.users.get(uid);
            if (u == null) throw new Fail(401, "请先登录");
            return u;
        }

        /** Stores an uploaded file and returns it with the URL it is served back at. */
        State.Blob store(Part part) {
            String name = part.filename == null ? "file" : part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
            String path = "/files/" + st.next() + "/" + name;
            State.Blob b = new State.Blob();
            b.url = base + path;
            b.contentType = part.contentType;
            b.bytes = part.bytes;
            st.blobs.put(path, b);
            return b;
        }
    }

    private void handle(HttpExchange ex, String scheme) {
        int status = 200;
        Map<String, Object> env;
        String setCookie = null;
        String path = "";
        try {
            path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").trim();
            if (path.startsWith("/files/")) {
                serveFile(ex, path);
                return;
            }
            Api api = routes.get(path);
            if (api == null) {
                status = 404;
                env = State.map("success", false, "code", 404, "msg", "接口不存在", "data", null);
            } else {
                Req r = parse(ex, scheme);
                Object data;
                synchronized (st) {
                    r.session = st.sessions.get(cookie(ex.getRequestHeaders().getFirst("cookie")));
                    if (r.session == null) {
                        r.session = new State.Session();
                        r.session.id = st.hex(16);
                        st.sessions.put(r.session.id, r.session);
                        setCookie = "SESSION=" + r.session.id + "; Path=/; HttpOnly";
                    }
                    data = api.call(r);
                }
                env = State.map("success", true, "code", 200, "msg", "success", "data", data);
            }
        } catch (Fail f) {
            env = State.map("success", false, "code", f.code, "msg", f.getMessage(), "data", null);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            env = State.map("success", false, "code", 500, "msg", "服务器异常", "data", null);
        }
        System.out.println("[stub server] " + ex.getRequestMethod() + " " + scheme + "://"
                + ex.getRequestHeaders().getFirst("Host") + path + " -> " + env.get("code"));
        try {
            byte[] body = GSON.toJson(env).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (IOException e) {
            ex.close();
        }
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("SESSION")) return kv[1];
        }
        return null;
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        State.Blob b;
        synchronized (st) {
            b = st.blobs.get(path);
        }
        if (b == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        if (b.contentType != null) ex.getResponseHeaders().set("Content-Type", b.contentType);
        ex.sendResponseHeaders(200, b.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b.bytes);
        }
    }

    private Req parse(HttpExchange ex, String scheme) throws IOException, Fail {
        Req r = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = scheme + "://" + (host != null ? host : "127.0.0.1");
        r.token = ex.getRequestHeaders().getFirst("token");
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) form(query, r.p);
        byte[] body = read(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            multipart(body, ex.getRequestHeaders().getFirst("Content-Type").replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), r);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), r.p);
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                try {
                    r.json = JsonParser.parseString(text);
                } catch (com.google.gson.JsonParseException e) {
                    throw new Fail(400, "请求数据格式错误");
                }
                if (r.json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : ((JsonObject) r.json).entrySet()) {
                        if (e.getValue().isJsonPrimitive()) r.p.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        }
        return r;
    }

    private static void form(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // the app's GET builder does not encode its values
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = new byte[Math.max(0, next - 2 - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            Part part = new Part();
            for (String line : head.split("\r\n")) {
                String l = line.toLowerCase();
                if (l.startsWith("content-disposition:")) {
                    part.name = attr(line, "name");
                    part.filename = attr(line, "filename");
                } else if (l.startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            part.bytes = data;
            if (part.filename != null) r.files.add(part);
            else if (part.name != null) r.p.put(part.name, new String(data, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static String attr(String line, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
