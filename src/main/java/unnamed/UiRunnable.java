/*
 * UI-thread work of MainActivity. Built with AuthResults it answers every queued authenticate
 * request with the prompt's outcome; built with an activity it sets (enabled) or clears
 * FLAG_SECURE on that activity's window; built with a MethodResult it answers that result for a
 * worker thread.
 */
package unnamed;

import android.view.WindowManager;

import top.dorridor.mhat.MainActivity;

public final class UiRunnable implements Runnable {
    public AuthResults results;
    public boolean value;
    public MainActivity activity;
    public MethodResult result;
    public String errorCode;
    public Object reply;

    public UiRunnable(AuthResults results, boolean success, int mode) {
        this.results = results;
        this.value = success;
    }

    public UiRunnable(boolean enabled, MainActivity activity) {
        this.value = enabled;
        this.activity = activity;
    }

    /** With an error code, reply is the error's message. */
    public UiRunnable(MethodResult result, String errorCode, Object reply) {
        this.result = result;
        this.errorCode = errorCode;
        this.reply = reply;
    }

    @Override
    public void run() {
        if (result != null) {
            if (errorCode == null) {
                result.success(reply);
            } else {
                result.error(errorCode, (String) reply, null);
            }
        } else if (results != null) {
            for (Object pending : results.pending) {
                ((MethodResult) pending).success(Boolean.valueOf(value));
            }
        } else if (value) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
