/*
 * Delivers one status report through its EventDispatcher on the owner's handler thread.
 */
package unnamed;

public final class TaskRunnable implements Runnable {
    public final EventDispatcher dispatcher;
    public final ConnectionStatus status;

    public TaskRunnable(EventDispatcher dispatcher, ConnectionStatus status, int mode, boolean flag) {
        this.dispatcher = dispatcher;
        this.status = status;
    }

    @Override
    public void run() {
        dispatcher.dispatchEvent(status);
    }
}
