/* Part of the school server stand-in: the SignalR hub "imhub" over server-sent events
   (GET /signalr/connect streams events, POST /signalr/send invokes hub methods). */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class Hub {
    private static final String STOP = new String("stop");
    private static final long KEEP_ALIVE_MS = 2000;

    /** One open event stream; pushes wait in its queue for the stream's own thread to write them. */
    private static class Conn {
        final String id = UUID.randomUUID().toString();
        final String uid;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        Conn(String uid) {
            this.uid = uid;
        }
    }

    private final Store store;
    private final Map<String, Conn> conns = new LinkedHashMap<String, Conn>();

    Hub(Store store) {
        this.store = store;
        store.hub = this;
    }

    synchronized boolean isOnline(String uid) {
        for (Conn c : conns.values()) {
            if (c.uid.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    /** Queues the hub event {"H","M","A"} for every connection of uid. */
    synchronized void push(String uid, String method, JsonArray args) {
        // Each streamed event is one bare hub invocation. A SignalR server wraps invocations in
        // the "M" array of a message object, alongside a cursor in "C".
        String event = Store.obj("H", "imhub", "M", method, "A", args).toString();
        for (Conn c : conns.values()) {
            if (c.uid.equals(uid)) {
                c.queue.add(event);
            }
        }
    }

    private synchronized void notifyOthers(String uid, boolean online) {
        JsonArray args = new JsonArray();
        args.add(Store.obj("uid", uid, "ct", online));
        Set<String> others = new HashSet<String>();
        for (Conn c : conns.values()) {
            if (!c.uid.equals(uid)) {
                others.add(c.uid);
            }
        }
        for (String other : others) {
            push(other, "sr_ConnectNotify", args);
        }
    }

    synchronized void close() {
        for (Conn c : conns.values()) {
            c.queue.add(STOP);
        }
    }

    /** /signalr/.../connect and /signalr/.../send, with the access token in the query. */
    void handle(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String uid = store.userOfToken(query.get("access_token"));
        if (uid == null) {
            SchoolServer.json(ex, 401, Store.obj("Message", "此接口需要登陆"));
        } else if (path.endsWith("/connect")) {
            stream(ex, uid);
        } else if (path.endsWith("/send")) {
            SchoolServer.json(ex, 200, invoke(uid, query.get("connectionId"), SchoolServer.body(ex)));
        } else {
            SchoolServer.json(ex, 404, Store.obj("Message", "未知的地址"));
        }
    }

    private void stream(HttpExchange ex, String uid) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        Conn c = new Conn(uid);
        boolean first;
        synchronized (this) {
            first = !isOnline(uid);
            conns.put(c.id, c);
        }
        try {
            write(out, "data: " + Store.obj("C", c.id) + "\n\n");
            if (first) {
                notifyOthers(uid, true);
            }
            while (true) {
                String event = c.queue.poll(KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
                if (event == STOP) {
                    break;
                }
                // The keep-alive comment also finds streams whose client went away: the write fails.
                write(out, event == null ? ": keep-alive\n\n" : "data: " + event + "\n\n");
            }
        } catch (IOException e) {
            // the client closed the stream
        } catch (InterruptedException e) {
            // the server is stopping
        } finally {
            boolean last;
            synchronized (this) {
                conns.remove(c.id);
                last = !isOnline(uid);
            }
            if (last) {
                notifyOthers(uid, false);
            }
            ex.close();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private JsonObject invoke(String uid, String connectionId, String body) {
        synchronized (this) {
            Conn c = connectionId == null ? null : conns.get(connectionId);
            if (c == null || !c.uid.equals(uid)) {
                throw new Store.ApiError(400, "未知的连接");
            }
        }
        // A SignalR server reads the invocation from a form field named data. Here the whole
        // request body is parsed as the JSON invocation.
        JsonObject call = JsonParser.parseString(body).getAsJsonObject();
        JsonArray args = call.has("A") ? call.getAsJsonArray("A") : new JsonArray();
        String method = Store.str(call, "M");
        if ("Send".equalsIgnoreCase(method)) {
            store.sendChat(uid, args.get(0).getAsJsonObject());
        } else if ("SetReaded".equalsIgnoreCase(method)) {
            store.markRead(uid, args.get(0).getAsString());
        } else if ("SetReadedBySids".equalsIgnoreCase(method)) {
            for (String sid : args.get(0).getAsString().split(",")) {
                if (sid.length() > 0) {
                    store.markRead(uid, sid);
                }
            }
        } else {
            throw new Store.ApiError(400, "未知的方法: " + method);
        }
        // A SignalR server answers a hub call with an object holding the invocation id in "I" and
        // any result in "R". Here each successful call gets an empty object.
        return new JsonObject();
    }
}
