/*
 * Runs a layout delivery where its consumer wants it.
 */
package unnamed;

public interface LayoutExecutor {
    void execute(Runnable task);
}
