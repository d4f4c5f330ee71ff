/*
 * Handler subclass whose constructors pass the looper, and optionally a callback, straight to
 * Handler.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public class ScopedHandler extends Handler {

    public ScopedHandler(Looper looper) {
        super(looper);
    }

    public ScopedHandler(Looper looper, int i) {
        super(looper);
    }

    public ScopedHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }

}
