/*
 * Receives media events, split by ConsumerTask's mode.
 */
package unnamed;

public interface MediaEventListener {
    void onPrimaryEvent(Object first, Object second, EventContext context, EventCallback callback);

    void onSecondaryEvent(Object first, Object second, EventContext context, EventCallback callback);
}
