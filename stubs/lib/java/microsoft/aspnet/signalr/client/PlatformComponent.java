/* Stand-in for the Microsoft SignalR Java client: the platform-specific part. */
package microsoft.aspnet.signalr.client;

public interface PlatformComponent {
}
