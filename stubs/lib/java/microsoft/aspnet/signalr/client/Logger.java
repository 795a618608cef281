/* Stand-in for the Microsoft SignalR Java client: log sink. */
package microsoft.aspnet.signalr.client;

public interface Logger {
    void log(String message, LogLevel level);
}
