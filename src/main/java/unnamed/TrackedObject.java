/*
 * An object that IdentityCache gives an id. getId is its own id, or null when it has none; a
 * subclass that knows one overrides it.
 */
package unnamed;

public class TrackedObject {
    public Object key;

    public Long getId() {
        return null;
    }
}
