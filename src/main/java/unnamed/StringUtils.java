/*
 * String helpers.
 */
package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

public final class StringUtils {

    /** Replaces every literal occurrence of oldValue. */
    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }

    /** Splits at each literal delimiter, keeping empty parts: "2024-01-" gives [2024, 01, ""]. */
    public static List<String> split(String text, String[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    /** A base-10 int with an optional sign, or null for anything else. */
    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
