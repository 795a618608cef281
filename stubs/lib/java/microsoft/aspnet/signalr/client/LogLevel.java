/* Stand-in for the Microsoft SignalR Java client: log levels. */
package microsoft.aspnet.signalr.client;

public enum LogLevel {
    Critical, Information, Verbose
}
