/*
 * Waits for an activity's decor view to be attached, then asks the backend for that window's
 * layout once.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public final class DecorAttachListener implements View.OnAttachStateChangeListener {
    public final WindowBackend backend;
    public final Activity activity;

    public DecorAttachListener(WindowBackend backend, Activity activity) {
        this.backend = backend;
        this.activity = activity;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        view.removeOnAttachStateChangeListener(this);
        backend.notifyLayout(view.getWindowToken(), activity);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
