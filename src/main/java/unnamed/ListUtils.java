/*
 * List helpers.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListUtils {

    /** A fixed-size list of the given elements. */
    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return Arrays.asList(elements);
    }

    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
