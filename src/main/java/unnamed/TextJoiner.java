/*
 * Finishes a builder's text.
 */
package unnamed;

public final class TextJoiner {

    /**
     * Appends a then b onto builder itself, changing the caller's builder.
     */
    public static String join(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }
}
