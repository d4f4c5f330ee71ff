/*
 * Assigns stable long ids to media and tracked objects, using a real value when one is available
 * and otherwise a generated negative id. Ids live in WeakHashMaps, so an entry disappears once its
 * key is no longer strongly referenced elsewhere. All state is static and every method is
 * synchronized.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class IdentityCache {
    public static final IdentityCache INSTANCE;

    /**
     * Lazily resolves a reflective getter that may be null, in which case getIdentityHash falls
     * back to a generated id.
     */
    public static final LazyValue methodCache;
    public static final WeakHashMap timestampCache;
    public static final WeakHashMap idCache;
    /**
     * Starts at -1 and only decreases, so the first three new keys get -1, -2 and -3.
     */
    public static long nextId;

    static {
        INSTANCE = new IdentityCache();
        methodCache = new LazyValue(new IdGetterLookup(2));
        timestampCache = new WeakHashMap();
        idCache = new WeakHashMap();
        nextId = -1L;
    }

    /**
     * A non-zero timestamp is recorded and returned as is, while zero counts as unknown and yields
     * a generated id. Because nextIdFor reads the same timestampCache, a key that once had a real
     * timestamp keeps returning it even when its timestamp later reads 0.
     */
    public final synchronized long getCachedTimestamp(MediaEntry media) {
        long ts = media.timestamp;
        if (ts != 0) {
            timestampCache.put(media.key, ts);
            return ts;
        } else {
            return nextIdFor(media.key);
        }
    }

    public final synchronized long getIdentityHash(TrackedObject o) {
        Long cached = (Long) idCache.get(o);
        if (cached == null) {
            long value = 0;
            Method getter = (Method) methodCache.getValue();
            if (getter != null) {
                // Any failure, including a null or non-Long return, is ignored and leaves value at
                // 0.
                try {
                    value = (Long) getter.invoke(o);
                } catch (Exception ignored) {
                }
            }

            // Fall back to a generated id when no usable id was read.
            if (value == 0) {
                value = nextIdFor(o.key);
            }
            cached = value;
            // Cached under the object itself, so later calls return the same id without
            // reflection.
            idCache.put(o, cached);
        }

        return cached;
    }

    // Hands out decreasing negative ids, one per object.
    public final synchronized long nextIdFor(Object media) {
        Long id = (Long) timestampCache.get(media);
        if (id == null) {
            id = nextId;
            nextId--;
            timestampCache.put(media, id);
        }

        return id;
    }

}
