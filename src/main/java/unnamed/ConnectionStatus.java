/*
 * A connection status report.
 */
package unnamed;

public interface ConnectionStatus {
}
