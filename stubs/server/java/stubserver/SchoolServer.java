/* Stand-in for the app's school server, which can't be had: a small working replacement serving the
   oauth, message and file roles and the SignalR hub on one JDK HttpServer (127.0.0.1, -Dport, default
   8080). State lives in memory, seeded from stubs/server/data.json (-Ddata); answers are computed from
   that state and the request. This file holds the HTTP plumbing, auth, routing and files. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SchoolServer {
    private final Store store;
    private final Hub hub;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private SchoolServer(int port, String dataPath) throws IOException {
        store = new Store(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
        hub = new Hub(store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
    }

    /** Starts a server on port (0 = any free port), seeded from -Ddata or stubs/server/data.json. */
    public static SchoolServer start(int port) {
        try {
            return new SchoolServer(port, System.getProperty("data", "stubs/server/data.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        SchoolServer server = start(Integer.getInteger("port", 8080));
        System.out.println("School server stand-in listening on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        hub.close();
        http.stop(0);
        pool.shutdownNow();
    }

    /** Changes what GET /Version/Latest reports (the installed app is versionCode 1). */
    public void setVersion(int version, int minVersion) {
        store.setVersion(version, minVersion);
    }

    /** Whether the user's push registrations (a sign-in's registrationID header adds one) hold clientId. */
    public boolean hasPushClient(String userId, String clientId) {
        return store.hasPushClient(userId, clientId);
    }

    // ---- plumbing ----

    static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] bytes(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(bytes(ex), StandardCharsets.UTF_8);
    }

    private static JsonObject jsonBody(HttpExchange ex) throws IOException {
        return JsonParser.parseString(body(ex)).getAsJsonObject();
    }

    /** Query or form fields (names case-insensitive); raw UTF-8 read as ISO-8859-1 is re-decoded, %-escapes too. */
    static Map<String, String> form(String raw) {
        Map<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null || raw.isEmpty()) {
            return fields;
        }
        if (raw.matches("[\\x00-\\xff]*") && !raw.matches("[\\x00-\\x7f]*")) {
            raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return fields;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // a lone '%' in raw text
        }
    }

    private static int number(Map<String, String> q, String name) {
        String v = q.get(name);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v.trim());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), p = path.toLowerCase(Locale.ROOT);
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (p.startsWith("/signalr")) {
                hub.handle(ex, p, q);
            } else if (p.equals("/token")) {
                Map<String, String> f = form(body(ex));
                String grant = String.valueOf(f.get("grant_type"));
                if (!grant.equals("password") && !grant.equals("refresh_token")) {
                    // An OAuth 2.0 token endpoint reports this code in an "error" field. Here it
                    // comes back through ApiError, which serve writes as a "Message" field with
                    // status 400.
                    throw new Store.ApiError(400, "unsupported_grant_type");
                }
                JsonObject tokens = grant.equals("password") ? store.login(f.get("username"), f.get("password"))
                        : store.refresh(f.get("refresh_token"));
                String registration = ex.getRequestHeaders().getFirst("registrationID");
                if (registration != null && !registration.isEmpty()) {
                    store.addPushClient(store.userOfToken(tokens.get("access_token").getAsString()), registration);
                }
                json(ex, 200, tokens);
            } else if (p.equals("/version/latest")) {
                json(ex, 200, store.version());
            } else if (p.equals("/fs/api/upload")) {
                upload(ex);
            } else if (p.startsWith("/fs/") && !p.equals("/fs/api/token")) {
                file(ex, path.split("/"));
            } else {
                String auth = ex.getRequestHeaders().getFirst("authorization");
                String me = auth == null ? null : store.userOfToken(auth.replaceFirst("(?i)^bearer\\s*", ""));
                if (me == null) {
                    json(ex, 401, Store.obj("Message", "此接口需要登陆"));
                    return;
                }
                JsonElement answer = route(ex, me, p, q);
                json(ex, answer == null ? 404 : 200, answer == null ? Store.obj("Message", "未知的地址: " + path) : answer);
            }
        } catch (Store.ApiError e) {
            json(ex, e.code, Store.obj("Message", e.getMessage()));
        } catch (RuntimeException e) {
            json(ex, 400, Store.obj("Message", "请求有误: " + e));
        }
    }

    private JsonElement route(HttpExchange ex, String me, String p, Map<String, String> q) throws IOException {
        switch (p) {
            case "/users/detail":
                return store.userInfo(q.containsKey("userId") ? q.get("userId") : me);
            case "/users/changepwd":
                return store.changePassword(me, jsonBody(ex));
            case "/user/delclient":
                store.removePushClient(me, q.get("clientId"));
                return new JsonObject();
            case "/fs/api/token":
                return new JsonPrimitive(store.fileToken(me));
            case "/latest":
                return store.latest(me, number(q, "offset"), number(q, "count"));
            case "/chat/list":
                return store.chatList(me, q.get("sid"), q.get("msgType"), number(q, "offset"), number(q, "count"));
            case "/delete":
            case "/deleteall":
                String sids = q.containsKey("sids") ? q.get("sids") : q.get("sid");
                for (String sid : (sids == null ? "" : sids).split(",")) {
                    if (!sid.isEmpty()) {
                        store.delete(me, sid);
                    }
                }
                return Store.obj("result", true);
            case "/notice/send":
                return store.sendNotice(me, jsonBody(ex));
            case "/contacts":
                return store.contacts(me);
            case "/blog/list":
                return store.blogList(me, q.get("uid"), number(q, "start"));
            case "/blog/detail":
                return store.blogDetail(me, q.get("id"));
            case "/blog/hottags":
                return store.hotTags();
            case "/blog/publish":
                return store.publish(me, jsonBody(ex));
            case "/blog/praise":
                return store.praise(me, q.get("id"));
            case "/blog/delpraise":
                return store.deletePraise(me, q.get("id"));
            case "/blog/sendcomment":
                return store.comment(me, q.get("id"), q.get("content"));
            case "/blog/photowall":
                return store.photoWall(me, q.get("userid"), number(q, "pageIndex"));
            default:
                return null;
        }
    }

    // ---- files ----

    /** Multipart fields: file, bizKey, owner, token (a file token, quoted or not, or an access token). */
    private void upload(HttpExchange ex) throws IOException {
        Map<String, Part> parts = multipart(bytes(ex), String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        String user = store.userOfUploadToken(parts.containsKey("token") ? parts.get("token").text() : null);
        if (user == null) {
            json(ex, 401, Store.obj("Message", "此接口需要登陆"));
        } else if (!parts.containsKey("file")) {
            json(ex, 400, Store.obj("Message", "缺少文件"));
        } else {
            Part f = parts.get("file");
            String owner = parts.containsKey("owner") ? parts.get("owner").text() : user;
            json(ex, 200, Store.obj("id", store.saveFile(f.data, f.type, f.fileName, owner)));
        }
    }

    private static class Part {
        String fileName, type;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]*)");

    private static String find(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }

    private static int indexOf(byte[] data, byte[] key, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - key.length; i++) {
            for (int j = 0; j < key.length; j++) {
                if (data[i + j] != key[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<String, Part>();
        String boundary = find(Pattern.compile("(?i)boundary=\"?([^\";]+)\"?"), contentType);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no CRLF before it; start as if one were there.
        int at = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0) - 2;
        while (boundary.length() > 0 && at >= -2) {
            int start = at + delimiter.length;
            int headersEnd = indexOf(body, blank, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.fileName = find(FILE_NAME, headers);
            part.type = find(TYPE, headers);
            part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            parts.put(find(NAME, headers), part);
            at = next;
        }
        return parts;
    }

    /** /fs/{rtalbums|rtfiles}/.../{id}: stored bytes; /fs/{PlatformAvatar|GroupAvatar}/{size}/{id}, /fs/AppIcons/{id}: stored or drawn. */
    private void file(HttpExchange ex, String[] segments) throws IOException {
        String kind = segments.length > 3 ? segments[2].toLowerCase(Locale.ROOT) : "";
        String id = segments[segments.length - 1];
        Store.StoredFile f = null;
        boolean drawn = true;
        if (kind.equals("rtalbums") || kind.equals("rtfiles")) {
            f = store.file(id);
            drawn = false;
        } else if (kind.equals("platformavatar") && store.users.containsKey(id)) {
            f = store.file(Store.str(store.users.get(id), "avatar"));
        } else if (kind.equals("groupavatar") && store.groups.containsKey(id)) {
            f = store.file(Store.str(store.groups.get(id), "avatar"));
        } else if (!kind.equals("appicons")) {
            drawn = false;
        }
        if (f != null) {
            if (String.valueOf(ex.getRequestURI().getQuery()).contains("dl=true") && f.name != null) {
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.name + "\"");
            }
            send(ex, 200, f.type == null || f.type.isEmpty() ? "application/octet-stream" : f.type, f.data);
        } else if (drawn) {
            send(ex, 200, "image/png", png(kind + "/" + id));
        } else {
            json(ex, 404, Store.obj("Message", "文件不存在"));
        }
    }

    /** A small square PNG whose colour comes from the key. */
    private static byte[] png(String key) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((key.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
