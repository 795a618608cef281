/* Stand-in for the Microsoft SignalR Java client: handler for each raw hub message ({"M":name,"A":[...]}). */
package microsoft.aspnet.signalr.client;

import com.google.gson.JsonElement;

public interface MessageReceivedHandler {
    void onMessageReceived(JsonElement json);
}
