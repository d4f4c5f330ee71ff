/*
 * Closing helper for try/finally paths.
 */
package unnamed;

public final class Closeables {

    /**
     * Closes resource. With a cause, a failure to close is added to it as suppressed so the cause
     * is what the caller rethrows; without one, the failure propagates.
     */
    public static void closeFinally(AutoCloseable resource, Throwable cause) throws Exception {
        if (resource == null) {
            return;
        }
        if (cause == null) {
            resource.close();
            return;
        }
        try {
            resource.close();
        } catch (Throwable e) {
            cause.addSuppressed(e);
        }
    }
}
