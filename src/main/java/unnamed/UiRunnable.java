/*
 * UI-thread work of MainActivity. Built with AuthResults it answers every queued authenticate
 * request with the prompt's outcome; built with an activity it sets (enabled) or clears
 * FLAG_SECURE on that activity's window.
 */
package unnamed;

import android.view.WindowManager;

import top.dorridor.mhat.MainActivity;

public final class UiRunnable implements Runnable {
    private final AuthResults results;
    private final boolean value;
    private final MainActivity activity;

    public UiRunnable(AuthResults results, boolean success, int mode) {
        this.results = results;
        this.value = success;
        this.activity = null;
    }

    public UiRunnable(boolean enabled, MainActivity activity) {
        this.results = null;
        this.value = enabled;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (results != null) {
            for (Object result : results.pending) {
                ((MethodResult) result).success(Boolean.valueOf(value));
            }
        } else if (value) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
