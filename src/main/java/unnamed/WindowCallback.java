/*
 * What the backend calls with an activity's layout: the layout is stored on that activity's
 * records and handed to each record's consumer through its executor.
 */
package unnamed;

import android.app.Activity;

public final class WindowCallback {
    public final ActivityWindowTracker tracker;

    public WindowCallback(int mode, ActivityWindowTracker tracker) {
        this.tracker = tracker;
    }

    public void onLayoutChanged(Activity activity, LayoutInfo info) {
        for (Object item : tracker.listeners) {
            WindowRecord record = (WindowRecord) item;
            if (record.activity.equals(activity)) {
                record.info = info;
                record.executor.execute(new LayoutDelivery(record.consumer, info));
            }
        }
    }
}
