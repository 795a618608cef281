/* Stand-in for the Microsoft SignalR Java client: a transport kind. */
package microsoft.aspnet.signalr.client.transport;

public interface ClientTransport {
    String getName();
}
