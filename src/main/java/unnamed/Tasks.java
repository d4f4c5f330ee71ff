/*
 * Starts the activity's named worker threads, and gives the last value of a stepped loop so the
 * receipt's pattern loops know where to stop.
 */
package unnamed;

public final class Tasks {

    /** Creates, starts and returns a thread with this name running task. */
    public static WorkerThread startThread(String name, Runnable task) {
        WorkerThread thread = new WorkerThread(task, name);
        thread.start();
        return thread;
    }

    /**
     * The last value of start, start + step, ... that does not pass end (step > 0), or end when
     * start is not below it: (-200, 1080, 220) gives 900.
     */
    public static int progressionLastElement(int start, int end, int step) {
        if (start >= end) {
            return end;
        }
        return end - Math.floorMod(Math.floorMod(end, step) - Math.floorMod(start, step), step);
    }
}
