/*
 * A registered client that takes connection status reports.
 */
package unnamed;

public interface ClientEntry {
    void handleStatus(ConnectionStatus status);
}
