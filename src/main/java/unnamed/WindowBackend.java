/*
 * The platform side of ActivityWindowTracker, handed in by its caller: it reports activities'
 * layouts to the registered WindowCallback.
 */
package unnamed;

import android.app.Activity;
import android.os.IBinder;

public interface WindowBackend extends Backend {
    void registerCallback(WindowCallback callback);

    /** Starts reporting the layout of activity, whose window has this token. */
    void notifyLayout(IBinder windowToken, Activity activity);

    void removeActivity(Activity activity);
}
