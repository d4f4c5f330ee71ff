/*
 * Media helpers: short keys for numbered fields, and the module's name.
 */
package unnamed;

public final class MediaUtil {
    public static final String INFO = "unnamed.media";

    /** A short key for field number index, in base 36. */
    public static String keyOf(int index) {
        return Integer.toString(index, Character.MAX_RADIX);
    }
}
