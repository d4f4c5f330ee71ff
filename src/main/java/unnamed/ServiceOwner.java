/*
 * Owner of the connected clients: its handler's thread, and the ClientEntry of each ClientKey.
 */
package unnamed;

import android.os.Handler;

import java.util.Map;

public final class ServiceOwner {
    public final Handler handler;
    public final Map entries;

    public ServiceOwner(Handler handler, Map entries) {
        this.handler = handler;
        this.entries = entries;
    }
}
