/*
 * A media item with its timestamp, 0 when unknown, and the key it is cached under.
 */
package unnamed;

public final class MediaEntry {
    public long timestamp;
    public Object key;
}
