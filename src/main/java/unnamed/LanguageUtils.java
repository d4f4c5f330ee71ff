/*
 * Language-level helpers.
 */
package unnamed;

public final class LanguageUtils {

    /** Null-safe equality: two nulls are equal, and otherwise a.equals(b) decides. */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
