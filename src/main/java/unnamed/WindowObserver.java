/*
 * Delivers window layouts of a context to consumers on their executors.
 */
package unnamed;

import android.content.Context;

public interface WindowObserver {
    void addListener(Context context, LayoutExecutor executor, LayoutConsumer consumer);

    void removeListener(LayoutConsumer consumer);
}
