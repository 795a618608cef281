/*
 * Holds one SignalR hub connection and its "imhub" proxy for the whole app, reached through
 * getInstance. connect disconnects and rebuilds both only when none exists yet or the url or token
 * differs from the last call. Otherwise it starts the kept connection again. getHubConnection and
 * getChatHub return null until the first connect.
 */
package com.dortatia.rrt.connection;

import com.dortatia.rrt.utils.LogUtil;

import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

/**
 * The one live connection to the message server's hub "imhub". A new connection is made only when the address or
 * the token changes, so the handlers registered on it stay.
 */
public class HubConnectionFactory {

    private static final HubConnectionFactory instance = new HubConnectionFactory();

    /**
     * Sends every SignalR log line to LogUtil at info level, whatever its level.
     */
    private final Logger logger = new Logger() {
        @Override
        public void log(String message, LogLevel level) {
            LogUtil.getLogger().i(message);
        }
    };
    private HubConnection hubConnection;
    private HubProxy chatHub;
    private String url;
    private String token;

    public static HubConnectionFactory getInstance() {
        return instance;
    }

    public SignalRFuture<Void> connect(String url, String token) {
        // url and token must be non-null, since equals is called on them.
        if (hubConnection == null || !url.equals(this.url) || !token.equals(this.token)) {
            disconnect();
            this.url = url;
            this.token = token;
            // The token travels in the query string as access_token.
            hubConnection = new HubConnection(url, "access_token=" + token, true, logger);
            chatHub = hubConnection.createHubProxy("imhub");
        }
        // Every call starts the connection with a new server-sent-events transport, including
        // calls that keep the old connection.
        return hubConnection.start(new ServerSentEventsTransport(logger));
    }

    public HubConnection getHubConnection() {
        return hubConnection;
    }

    public HubProxy getChatHub() {
        return chatHub;
    }

    /**
     * Keeps the connection and proxy objects, so a later connect with the same url and token
     * reuses them.
     */
    public void disconnect() {
        if (hubConnection != null) {
            hubConnection.disconnect();
        }
    }
}
