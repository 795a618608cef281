/* Stand-in for the Microsoft SignalR Java client: callback run with a future's result. */
package microsoft.aspnet.signalr.client;

public interface Action<V> {
    void run(V obj) throws Exception;
}
