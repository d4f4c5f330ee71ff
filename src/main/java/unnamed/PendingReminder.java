/*
 * An item and the reminder text to post for it.
 */
package unnamed;

public final class PendingReminder {
    public final Object first;
    public final Object second;

    public PendingReminder(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
