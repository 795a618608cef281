/* Stand-in for the Microsoft SignalR Java client: a hub connection over server-sent events, speaking
   the school server stand-in's protocol (GET {base}/connect as an event stream, POST {base}/send). */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.transport.ClientTransport;

public class HubConnection {
    private final String baseUrl;
    private final String queryString;
    private final Logger logger;
    private final List<MessageReceivedHandler> handlers = new CopyOnWriteArrayList<MessageReceivedHandler>();
    private volatile ErrorCallback errorCallback;
    private volatile Runnable connectedCallback;
    private volatile String connectionId;
    private Stream stream;

    /** One opened event stream; closed is set when disconnect() ends it on purpose. */
    private static class Stream {
        volatile HttpURLConnection connection;
        volatile boolean closed;
    }

    public HubConnection(String url, String queryString, boolean useDefaultUrl, Logger logger) {
        this.baseUrl = useDefaultUrl ? url + "/signalr" : url;
        this.queryString = queryString == null ? "" : queryString;
        this.logger = logger;
    }

    public HubProxy createHubProxy(String hubName) {
        return new HubProxy(this, hubName);
    }

    /** Adds a handler; every handler gets every message. */
    public void received(MessageReceivedHandler handler) {
        handlers.add(handler);
    }

    /** Sets the callback for connection errors (one, as in the real client). */
    public void error(ErrorCallback callback) {
        errorCallback = callback;
    }

    /** Sets the callback run once the connection id arrives (one, as in the real client). */
    public void connected(Runnable callback) {
        connectedCallback = callback;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /** Opens the event stream on a background thread; the future completes with the connection id event. */
    public SignalRFuture<Void> start(ClientTransport transport) {
        disconnect();
        final SignalRFuture<Void> future = new SignalRFuture<Void>();
        final Stream s = new Stream();
        synchronized (this) {
            stream = s;
        }
        log("Starting " + transport.getName() + " connection to " + baseUrl, LogLevel.Information);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readStream(s, future);
            }
        }, "signalr-stream");
        thread.setDaemon(true);
        thread.start();
        return future;
    }

    /** Closes the event stream and forgets the connection id. */
    public void disconnect() {
        Stream s;
        synchronized (this) {
            s = stream;
            stream = null;
            connectionId = null;
        }
        // Only the local stream is closed; no abort request goes to the server, unlike the real
        // client, whose disconnect also tells the server the connection has ended.
        if (s != null) {
            s.closed = true;
            HttpURLConnection c = s.connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private void readStream(Stream s, SignalRFuture<Void> future) {
        HttpURLConnection c = null;
        try {
            // Unlike the real client, there is no negotiate request and no choice of transport:
            // the stream opens straight at /connect, so the transport passed to start only names
            // the log line.
            c = (HttpURLConnection) new URL(baseUrl + "/connect?" + queryString).openConnection();
            c.setRequestProperty("Accept", "text/event-stream");
            c.setReadTimeout(0);
            s.connection = c;
            if (s.closed) {
                return;
            }
            int code = c.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("Hub connect answered HTTP " + code);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            StringBuilder data = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null && !s.closed) {
                if (line.length() == 0) {
                    if (data.length() > 0) {
                        dispatch(s, data.toString(), future);
                        data.setLength(0);
                    }
                } else if (line.startsWith("data:")) {
                    data.append(data.length() > 0 ? "\n" : "").append(line.substring(line.startsWith("data: ") ? 6 : 5));
                }
            }
            if (!s.closed) {
                // A lost stream ends here with the error callback and nothing more; there is no
                // attempt to reconnect, unlike the real client, which tries to reconnect after a
                // transport failure.
                failed(future, new IOException("Hub stream ended"));
            }
        } catch (Exception e) {
            if (!s.closed) {
                failed(future, e);
            }
        } finally {
            synchronized (this) {
                if (stream == s) {
                    connectionId = null;
                }
            }
            if (c != null) {
                c.disconnect();
            }
            log("Stream closed", LogLevel.Information);
        }
    }

    private void dispatch(Stream s, String data, SignalRFuture<Void> future) {
        log("Received: " + data, LogLevel.Verbose);
        final JsonElement json = JsonParser.parseString(data);
        JsonObject object = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        // The connection id comes from the first stream event holding C, not from a negotiate
        // answer as in the real client, where C is a message cursor.
        if (object.has("C") && !future.isDone()) {
            synchronized (this) {
                if (stream != s) {
                    return;
                }
                connectionId = object.get("C").getAsString();
            }
            future.complete(null);
            final Runnable callback = connectedCallback;
            if (callback != null) {
                Platform.runOnMainThread(callback);
            }
        } else if (object.has("M")) {
            Platform.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (MessageReceivedHandler handler : handlers) {
                        try {
                            handler.onMessageReceived(json);
                        } catch (RuntimeException e) {
                            log("Handler failed: " + e, LogLevel.Critical);
                        }
                    }
                }
            });
        }
    }

    /** A failure before the connection id fails the start future; every failure goes to the error callback. */
    private void failed(SignalRFuture<Void> future, final Throwable error) {
        log("Connection error: " + error, LogLevel.Critical);
        future.fail(error);
        final ErrorCallback callback = errorCallback;
        if (callback != null) {
            Platform.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /** Posts one hub invocation {"H","M","A"} on a background thread; 2xx completes the future. */
    void send(final String body, final SignalRFuture<Void> future) {
        final String id = connectionId;
        if (id == null) {
            future.fail(new IllegalStateException("The hub connection is not connected"));
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(baseUrl + "/send?connectionId=" + id + "&" + queryString).openConnection();
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    OutputStream out = c.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    int code = c.getResponseCode();
                    InputStream in = code / 100 == 2 ? c.getInputStream() : c.getErrorStream();
                    if (in != null) {
                        while (in.read() != -1) {
                            // drain the answer so the connection can be reused
                        }
                        in.close();
                    }
                    // The future completes on any 2xx answer without reading a result, unlike the
                    // real client, which waits for the hub's reply carrying the matching
                    // invocation id.
                    if (code / 100 == 2) {
                        future.complete(null);
                    } else {
                        future.fail(new IOException("Hub send answered HTTP " + code));
                    }
                } catch (Exception e) {
                    future.fail(e);
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
        }, "signalr-send");
        thread.setDaemon(true);
        thread.start();
    }

    private void log(String message, LogLevel level) {
        if (logger != null) {
            logger.log(message, level);
        }
    }
}
