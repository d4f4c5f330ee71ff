/*
 * Text-joining helpers.
 */
package unnamed;

public final class TextBuilder {

    /** An A1-style cell reference, column letters first: (3, "AB") gives "AB3". */
    public static String join(int rowNumber, String column) {
        return column + rowNumber;
    }

    /** A builder holding prefix, number and suffix, for the caller to go on appending. */
    public static StringBuilder start(String prefix, long number, String suffix) {
        return new StringBuilder().append(prefix).append(number).append(suffix);
    }
}
