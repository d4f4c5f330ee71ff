/*
 * Receives connection status reports and posts them to the owner's handler. Separately, it
 * forwards a status straight to the ClientEntry registered under its handle in owner.entries.
 * cachedValue, listeners and resolved start as null, null and false and are never changed by this
 * class's own code.
 */
package unnamed;

import java.util.Set;

public final class EventDispatcher implements ReportCallback {
    public final ServiceOwner owner;
    public final ClientApi key;
    public final ClientKey handle;
    public CachedValue cachedValue;
    public Set listeners;
    public boolean resolved;


    public EventDispatcher(ServiceOwner owner, ClientApi key, ClientKey handle) {
        this.owner = owner;
        this.cachedValue = null;
        this.listeners = null;
        this.resolved = false;
        this.key = key;
        this.handle = handle;
    }

    /**
     * Silently does nothing when no entry is registered for the handle.
     */
    public final void dispatchEvent(ConnectionStatus event) {
        ClientEntry entry = (ClientEntry) owner.entries.get(this.handle);
        if (entry != null) {
            entry.handleStatus(event);
        }
    }
    @Override
    public final void onReport(ConnectionStatus data) {
        owner.handler.post(new TaskRunnable(this, data, 5, false));
    }
}
