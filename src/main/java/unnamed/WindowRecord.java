/*
 * One listener of ActivityWindowTracker: its activity, executor and consumer, and the last layout
 * delivered to it.
 */
package unnamed;

import android.app.Activity;

public final class WindowRecord {
    public final Activity activity;
    public final LayoutExecutor executor;
    public final LayoutConsumer consumer;
    public LayoutInfo info;

    public WindowRecord(Activity activity, LayoutExecutor executor, LayoutConsumer consumer) {
        this.activity = activity;
        this.executor = executor;
        this.consumer = consumer;
    }
}
