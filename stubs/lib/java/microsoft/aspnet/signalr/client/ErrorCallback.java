/* Stand-in for the Microsoft SignalR Java client: callback run when a future or connection fails. */
package microsoft.aspnet.signalr.client;

public interface ErrorCallback {
    void onError(Throwable error);
}
