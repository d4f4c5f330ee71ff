/*
 * Receives connection status reports.
 */
package unnamed;

public interface ReportCallback {
    void onReport(ConnectionStatus status);
}
