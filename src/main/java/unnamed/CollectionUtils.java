/*
 * Collection helpers.
 */
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionUtils {

    /** The elements after the first count. */
    public static <T> List<T> drop(int count, Iterable<T> items) {
        return CollectionsKt.drop(items, count);
    }

    /** A copy of the elements, unaffected by later changes to items. */
    public static <T> List<T> toList(Iterable<T> items) {
        return CollectionsKt.toList(items);
    }
}
