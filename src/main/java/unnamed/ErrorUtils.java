/*
 * Throwing helpers for argument, state and unsupported-operation failures.
 */
package unnamed;

public final class ErrorUtils {

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void unsupported(String message) {
        throw new UnsupportedOperationException(message);
    }

    public static void illegalState() {
        throw new IllegalStateException();
    }
}
