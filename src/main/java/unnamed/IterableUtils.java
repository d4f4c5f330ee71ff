/*
 * Iterable helpers.
 */
package unnamed;

import java.util.Collection;

public final class IterableUtils {

    /** The size of a collection, else 10; a capacity hint for a list built from it. */
    public static int sizeOrDefault(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
