/*
 * Number and stream helpers.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

public final class MathUtils {

    public static float coerceIn(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Folds the high and low halves of value into an int, as Long.hashCode does. */
    public static int hashLong(long value) {
        return (int) (value ^ (value >>> 32));
    }

    /** Copies everything from input to output and returns the byte count. */
    public static long copyTo(InputStream input, OutputStream output) throws java.io.IOException {
        return ByteStreamsKt.copyTo(input, output, 8192);
    }
}
