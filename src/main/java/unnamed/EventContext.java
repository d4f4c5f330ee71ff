/*
 * Where a media event happened; handed in by the event's sender.
 */
package unnamed;

public interface EventContext {
}
