/*
 * A value cached for a client.
 */
package unnamed;

public interface CachedValue {
}
