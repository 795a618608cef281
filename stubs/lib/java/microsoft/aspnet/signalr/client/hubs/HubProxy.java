/* Stand-in for the Microsoft SignalR Java client: a named hub on a connection. */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubProxy {
    private static final Gson GSON = new Gson();
    private final HubConnection connection;
    private final String hubName;

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    /** Calls a hub method; each argument travels as Gson JSON (field names). */
    public SignalRFuture<Void> invoke(String method, Object... args) {
        JsonArray arguments = new JsonArray();
        for (Object arg : args) {
            arguments.add(GSON.toJsonTree(arg));
        }
        JsonObject body = new JsonObject();
        body.addProperty("H", hubName);
        body.addProperty("M", method);
        body.add("A", arguments);
        SignalRFuture<Void> future = new SignalRFuture<Void>();
        connection.send(body.toString(), future);
        return future;
    }

    /** Server methods arrive through HubConnection.received here, so subscribing needs nothing. */
    public HubProxy subscribe(String eventName) {
        return this;
    }
}
