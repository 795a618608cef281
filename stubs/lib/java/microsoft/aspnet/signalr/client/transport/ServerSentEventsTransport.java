/* Stand-in for the Microsoft SignalR Java client: the server-sent events transport (the only one this stand-in speaks). */
package microsoft.aspnet.signalr.client.transport;

import microsoft.aspnet.signalr.client.Logger;

public class ServerSentEventsTransport implements ClientTransport {
    public ServerSentEventsTransport(Logger logger) {
    }

    @Override
    public String getName() {
        return "serverSentEvents";
    }
}
