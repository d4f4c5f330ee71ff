/*
 * Adapts one event delivery into an ObjectConsumer. The payload, context, callback and mode are
 * fixed at construction, and accept forwards them to whichever MediaEventListener it receives.
 * Mode 0 selects onPrimaryEvent; every other value selects onSecondaryEvent.
 */
package unnamed;

public final class ConsumerTask implements ObjectConsumer {
    public final int mode;
    public final EventPayload payload;
    public final EventContext context;
    public final EventCallback callback;

    public ConsumerTask(EventPayload payload, EventContext context, EventCallback callback,
            int mode) {
        this.mode = mode;
        this.payload = payload;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void accept(Object obj) {
        // The argument must be a MediaEventListener; anything else makes this cast throw
        // ClassCastException.
        MediaEventListener listener = (MediaEventListener)obj;

        switch (mode) {
            case 0:
                listener.onPrimaryEvent(payload.first, payload.second, context, callback);
                break;
            default:
                listener.onSecondaryEvent(payload.first, payload.second, context, callback);
        }
    }
}
