/*
 * A named thread started by Tasks.startThread.
 */
package unnamed;

public final class WorkerThread extends Thread {
    public WorkerThread(Runnable task, String name) {
        super(task, name);
    }
}
