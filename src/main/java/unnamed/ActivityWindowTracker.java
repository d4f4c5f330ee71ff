/*
 * Keeps layout listeners for each Activity as WindowRecord entries in a copy-on-write list,
 * guarded by a static lock. A context that is not an Activity, or a missing backend, gets an empty
 * LayoutInfo at once. The first listener for an activity makes the backend report that activity's
 * layout. Later listeners for the same activity receive the layout already stored on an earlier
 * record. removeListener drops a consumer's records and tells the backend to forget an activity
 * once no record still refers to it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;

public final class ActivityWindowTracker implements WindowObserver {
    public static volatile ActivityWindowTracker instance;
    public static final ReentrantLock lock = new ReentrantLock();
    public final Backend backend;
    public final CopyOnWriteArrayList listeners;

    public ActivityWindowTracker(WindowBackend backend) {
        this.backend = backend;
        this.listeners = new CopyOnWriteArrayList();
        if (backend != null) {
            // A backend callback is registered only when a backend exists; with none, addListener
            // always answers with defaults.
            backend.registerCallback(new WindowCallback(19, this));
        }
    }

    @Override
    public final void addListener(Context context, LayoutExecutor executor, LayoutConsumer consumer) {
        Activity activity;
        LayoutInfo layoutInfo;
        // unit stays null unless an Activity was fully handled, and then the check at the end
        // delivers the default layout.
        Unit unit = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }
        LayoutDefaults defaults = LayoutDefaults.empty;
        if (activity != null) {
            lock.lock();
            try {
                Backend backend = this.backend;
                if (backend == null) {
                    consumer.accept(new LayoutInfo(defaults));
                    return;
                }
                CopyOnWriteArrayList listeners = this.listeners;
                boolean containsActivity = false;
                // The scan must run before the new record is added; afterwards it would always
                // find that new record.
                if (listeners == null || !listeners.isEmpty()) {
                    Iterator it = listeners.iterator();
                    while (it.hasNext()) {
                        if (((WindowRecord) it.next()).activity.equals(activity)) {
                            containsActivity = true;
                            break;
                        }
                    }
                }
                // The record is stored in both branches, so the listener stays registered even
                // when no layout is known yet.
                WindowRecord windowRecord = new WindowRecord(activity, executor, consumer);
                listeners.add(windowRecord);
                if (containsActivity) {
                    // Hand the new listener the layout already known for this activity.
                    Iterator<WindowRecord> it2 = listeners.iterator();
                    WindowRecord knownRecord = null;
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        WindowRecord next = it2.next();
                        if (activity.equals(next.activity)) {
                            knownRecord = next;
                            break;
                        }
                    }
                    if (knownRecord != null) {
                        layoutInfo = knownRecord.info;
                    } else {
                        layoutInfo = null;
                    }
                    if (layoutInfo != null) {
                        windowRecord.info = layoutInfo;
                        windowRecord.consumer.accept(layoutInfo);
                    }
                } else {
                    // The backend is assumed to be a WindowBackend here.
                    WindowBackend windowBackend = (WindowBackend) backend;
                    Window window = activity.getWindow();
                    IBinder iBinder = null;
                    if (window != null) {
                        WindowManager.LayoutParams attributes = window.getAttributes();
                        if (attributes != null) {
                            iBinder = attributes.token;
                        }
                    }
                    // With a window token the layout can be requested at once; otherwise the
                    // attach listener takes care of it later.
                    if (iBinder != null) {
                        windowBackend.notifyLayout(iBinder, activity);
                    } else {
                        // No window token yet: wait until the decor view is attached.
                        DecorAttachListener attachListener = new DecorAttachListener(windowBackend, activity);
                        activity.getWindow().getDecorView().addOnAttachStateChangeListener(attachListener);
                    }
                }
                unit = Unit.INSTANCE;
            } finally {
                lock.unlock();
            }
        }
        // A non-Activity context gets the default right away and is never stored, so
        // removeListener will find nothing for it later.
        if (unit == null) {
            consumer.accept(new LayoutInfo(defaults));
        }
    }

    @Override
    public final void removeListener(LayoutConsumer consumer) {
        lock.lock();
        try {
            Backend backend = this.backend;
            if (backend != null) {
                // Matches are compared by identity and collected first, then removed in one call
                // with removeAll.
                ArrayList arrayList = new ArrayList();
                Iterator<WindowRecord> it = this.listeners.iterator();
                while (it.hasNext()) {
                    WindowRecord next = it.next();
                    if (next.consumer == consumer) {
                        arrayList.add(next);
                    }
                }
                this.listeners.removeAll(arrayList);
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    Activity activity = ((WindowRecord) it2.next()).activity;
                    CopyOnWriteArrayList listeners = this.listeners;
                    boolean stillTracked = false;
                    if (listeners == null || !listeners.isEmpty()) {
                        Iterator it3 = listeners.iterator();
                        while (true) {
                            if (!it3.hasNext()) {
                                break;
                            } else if (((WindowRecord) it3.next()).activity.equals(activity)) {
                                stillTracked = true;
                                break;
                            }
                        }
                    }
                    // The backend forgets an activity only when no record still points to it. If
                    // two consumers watch one activity, removing one of them keeps it tracked.
                    if (!stillTracked) {
                        ((WindowBackend) backend).removeActivity(activity);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
