/*
 * Array helpers.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class ArrayUtils {

    /** A sorted list of the array's elements; the array itself is left as it is. */
    public static <T> List<T> sortedWith(T[] array, Comparator<? super T> comparator) {
        T[] copy = array.clone();
        Arrays.sort(copy, comparator);
        return Arrays.asList(copy);
    }
}
