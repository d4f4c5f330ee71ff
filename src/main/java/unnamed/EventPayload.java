/*
 * The two values of a media event.
 */
package unnamed;

public final class EventPayload {
    public Object first;
    public Object second;
}
