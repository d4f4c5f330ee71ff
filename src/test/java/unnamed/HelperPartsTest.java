/*
 * The helper parts in unnamed, each driven through its own public calls with the interfaces
 * supplied as a caller supplies them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelperPartsTest {

    /**
     * This fake backend keeps the callback the tracker registers, so the test can push layouts
     * itself. It also lists each activity it is asked about or told to remove.
     */
    static final class Backend implements WindowBackend {
        WindowCallback callback;
        final List<Activity> asked = new ArrayList<>();
        final List<Activity> removed = new ArrayList<>();

        public void registerCallback(WindowCallback callback) {
            this.callback = callback;
        }

        public void notifyLayout(IBinder windowToken, Activity activity) {
            asked.add(activity);
        }

        public void removeActivity(Activity activity) {
            removed.add(activity);
        }
    }

    @Test
    public void windowTrackerDeliversLayouts() throws Exception {
        Backend backend = new Backend();
        ActivityWindowTracker tracker = new ActivityWindowTracker(backend);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        List<LayoutInfo> first = new ArrayList<>();
        List<LayoutInfo> second = new ArrayList<>();
        LayoutConsumer firstConsumer = first::add;
        LayoutConsumer secondConsumer = second::add;
        // The listener is added before the activity starts. No window token exists yet, so the
        // backend must not be asked.
        tracker.addListener(activity, Runnable::run, firstConsumer);
        assertTrue("no window token yet", backend.asked.isEmpty());
        // Making the activity visible gives it a window. The tracker then asks the backend about
        // this activity exactly once.
        controller.start().resume().visible();
        assertEquals(Arrays.asList(activity), backend.asked);

        LayoutInfo layout = new LayoutInfo(LayoutDefaults.empty);
        // This plays the backend reporting a layout through the callback that the tracker's
        // constructor registered.
        backend.callback.onLayoutChanged(activity, layout);
        assertEquals(Arrays.asList(layout), first);
        // A second listener on the same activity is handed the stored layout at once. The asked
        // count stays 1, so the backend is asked only once per activity.
        tracker.addListener(activity, Runnable::run, secondConsumer);
        assertEquals("a later listener gets the stored layout", Arrays.asList(layout), second);
        assertEquals(1, backend.asked.size());

        // One listener is still attached to the activity, so removing the first must not tell the
        // backend to remove it.
        tracker.removeListener(firstConsumer);
        assertTrue(backend.removed.isEmpty());
        // The test thread holds the static lock, so the removal on the other thread blocks.
        // join(200) times out with that thread alive, and the removal finishes only after unlock.
        ActivityWindowTracker.lock.lock();
        Thread remove = new Thread(() -> tracker.removeListener(secondConsumer));
        remove.start();
        remove.join(200);
        assertTrue("a remove waits for the held lock", remove.isAlive() && backend.removed.isEmpty());
        ActivityWindowTracker.lock.unlock();
        remove.join();
        assertEquals(Arrays.asList(activity), backend.removed);

        // setup() yields an activity that already has a window token, so adding a listener asks
        // the backend immediately, as its second entry.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        tracker.addListener(shown, Runnable::run, second::add);
        assertEquals("a window token asks at once", shown, backend.asked.get(1));

        List<LayoutInfo> empty = new ArrayList<>();
        // Each of two cases delivers one layout straight away: an application context that is not
        // an Activity, and a tracker with a null backend. The second case carries
        // LayoutDefaults.empty as features.
        tracker.addListener(RuntimeEnvironment.getApplication(), Runnable::run, empty::add);
        new ActivityWindowTracker(null).addListener(activity, Runnable::run, empty::add);
        assertEquals(2, empty.size());
        assertSame(LayoutDefaults.empty, empty.get(1).features);
    }

    /**
     * Writes the value, then rewinds to position 0 so that a CREATOR reads from the start.
     */
    private static Parcel written(ParcelableBase value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void parcelablesReadBackWhatTheyWrite() {
        ApiMetadata metadata = new ApiMetadata(new ComplianceOptions(), true);
        assertEquals(metadata, ApiMetadata.CREATOR.createFromParcel(written(metadata)));

        // An int is written first. With skipWriting set, the test expects the data size to be 0
        // afterwards, so the skipped write also takes back what preceded it.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(7);
        ApiMetadata skipped = new ApiMetadata(null, true);
        skipped.skipWriting = true;
        skipped.writeToParcel(parcel, 0);
        assertEquals("the int before it is taken back", 0, parcel.dataSize());

        PendingIntent intent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 3, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
        CredentialResult both = CredentialResult.CREATOR.createFromParcel(written(new CredentialResult(intent, new CredentialResponse())));
        assertEquals(intent, both.pendingIntent);
        assertTrue(both.credentialResponse != null);
        try {
            new CredentialResult(null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void valuesCompareHashAndPrintAllFields() {
        // Only the last argument differs between the equal and unequal cases, so equals covers
        // that field. The expected string fixes the printed type name and the order of all five
        // fields.
        CredentialRequestParams params = new CredentialRequestParams(true, null, "id", null, "n");
        assertEquals(params, new CredentialRequestParams(true, null, "id", null, "n"));
        assertEquals(params.hashCode(), new CredentialRequestParams(true, null, "id", null, "n").hashCode());
        assertNotEquals(params, new CredentialRequestParams(true, null, "id", null, "m"));
        assertNotEquals(params, null);
        assertEquals("GetCredentialRequestParams(useButtonFlow=true, googleIdOptionParams=null, serverClientId=id, hostedDomain=null, nonce=n)",
                params.toString());

        MotionPhotoMetadata photo = new MotionPhotoMetadata(1, 2, 3, 4, 5);
        assertEquals(photo, new MotionPhotoMetadata(1, 2, 3, 4, 5));
        assertEquals(photo.hashCode(), new MotionPhotoMetadata(1, 2, 3, 4, 5).hashCode());
        // Swapping the second and fifth values (2 and 5) must change the hash as well, so the hash
        // depends on field position, unlike an order-blind sum.
        assertNotEquals(photo, new MotionPhotoMetadata(1, 5, 3, 4, 2));
        assertNotEquals(photo.hashCode(), new MotionPhotoMetadata(1, 5, 3, 4, 2).hashCode());
        assertTrue(photo.toString().endsWith("videoStartPosition=4, videoSize=5"));

        TimeValueBuilder builder = new TimeValueBuilder();
        // 5_000_000_000 is beyond int range, so the timestamp survives only if it is kept as a
        // long. Two values built from one builder are equal, and a default builder gives a
        // different one.
        builder.timestampUs = 5_000_000_000L;
        TimeValue time = new TimeValue(builder);
        assertEquals(time, new TimeValue(builder));
        assertEquals(time.hashCode(), new TimeValue(builder).hashCode());
        assertNotEquals(time, new TimeValue(new TimeValueBuilder()));
    }

    @Test
    public void consumerTaskPicksEventByMode() {
        List<String> calls = new ArrayList<>();
        MediaEventListener listener = new MediaEventListener() {
            public void onPrimaryEvent(Object first, Object second, EventContext context, EventCallback callback) {
                calls.add("primary " + first + " " + second + " " + (context != null) + " " + (callback != null));
            }

            public void onSecondaryEvent(Object first, Object second, EventContext context, EventCallback callback) {
                calls.add("secondary " + first + " " + second);
            }
        };
        EventPayload payload = new EventPayload();
        payload.first = "a";
        payload.second = 2;
        // Mode 0 reaches onPrimaryEvent with the context and callback passed through. Mode 4
        // reaches onSecondaryEvent, even with both of them null.
        new ConsumerTask(payload, new EventContext() { }, new EventCallback() { }, 0).accept(listener);
        new ConsumerTask(payload, null, null, 4).accept(listener);
        assertEquals(Arrays.asList("primary a 2 true true", "secondary a 2"), calls);
    }

    @Test
    public void eventDispatcherPostsToRegisteredClient() {
        ClientKey handle = new ClientKey() { };
        List<ConnectionStatus> received = new ArrayList<>();
        Map<ClientKey, ClientEntry> entries = new HashMap<>();
        entries.put(handle, received::add);
        // The owner wraps a main-looper handler and the map of registered entries. onReport only
        // posts, so nothing arrives until the main looper is idled.
        ServiceOwner owner = new ServiceOwner(new Handler(Looper.getMainLooper()), entries);
        ConnectionStatus status = new ConnectionStatus() { };
        new EventDispatcher(owner, null, handle).onReport(status);
        assertTrue("posted, not run inline", received.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(status), received);
        // A report for a key that has no entry is dropped, and the count stays at 1.
        new EventDispatcher(owner, null, new ClientKey() { }).onReport(status);
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
    }

    @Test
    public void identityCacheKeepsRealAndGeneratedIds() {
        // IdentityCache.INSTANCE keeps its state across calls. The first timestamp seen for key
        // "song" (123) stays, even after the entry's own timestamp becomes 0.
        MediaEntry real = new MediaEntry();
        real.key = "song";
        real.timestamp = 123;
        assertEquals(123, IdentityCache.INSTANCE.getCachedTimestamp(real));
        real.timestamp = 0;
        assertEquals("a key keeps its real timestamp", 123, IdentityCache.INSTANCE.getCachedTimestamp(real));
        MediaEntry unknown = new MediaEntry();
        unknown.key = "clip";
        // An entry whose key has no cached timestamp gets a negative generated id, and the same id
        // on later calls.
        long id = IdentityCache.INSTANCE.getCachedTimestamp(unknown);
        assertTrue(id < 0);
        assertEquals(id, IdentityCache.INSTANCE.getCachedTimestamp(unknown));

        TrackedObject plain = new TrackedObject();
        plain.key = "obj";
        // The next generated id is id - 1, so generated ids count down from one shared counter.
        // This expectation holds only because nothing else takes an id in between.
        assertEquals(id - 1, IdentityCache.INSTANCE.getIdentityHash(plain));
        assertEquals(id - 1, IdentityCache.INSTANCE.getIdentityHash(plain));
        TrackedObject known = new TrackedObject() {
            @Override
            public Long getId() {
                return 42L;
            }
        };
        // An object that reports its own id (42) gets that id rather than a generated one.
        assertEquals(42, IdentityCache.INSTANCE.getIdentityHash(known));
    }

    @Test
    public void mapEntryIteratorWalksRemovesAndWritesThrough() {
        // The iterator walks the map in index order a, b, c. setValue returns the old value (1)
        // and writes 10 into index 0.
        IndexedMap map = new IndexedMap();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        MapEntryIterator it = new MapEntryIterator(map);
        Map.Entry entry = (Map.Entry) it.next();
        assertEquals("a=1", entry.toString());
        assertEquals(1, entry.setValue(10));
        assertEquals(10, map.valueAt(0));
        it.next();
        // After remove, the entry handed out earlier can no longer be used, so getKey throws. A
        // second remove without a fresh next throws IllegalStateException.
        it.remove();
        try {
            entry.getKey();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            it.remove();
            fail();
        } catch (IllegalStateException expected) {
        }
        // After removing "b", next yields "c" without skipping it. Two entries remain, and
        // stepping past the end throws NoSuchElementException.
        assertEquals("c", ((Map.Entry) it.next()).getKey());
        assertFalse(it.hasNext());
        assertEquals(2, map.size);
        try {
            it.next();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void continuationResumesThroughRun() {
        List<Object> completed = new ArrayList<>();
        Continuation<Object> completion = new Continuation<Object>() {
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            public void resumeWith(Object result) {
                completed.add(result);
            }
        };
        CoroutineOwner owner = new CoroutineOwner();
        // run returns the suspension marker and does not call the completion. The test then
        // resumes through owner.suspended, and "done" reaches the completion unchanged.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), owner.run(null, completion));
        assertTrue(completed.isEmpty());
        owner.suspended.resumeWith("done");
        assertEquals(Arrays.asList("done"), completed);
    }

    @Test
    public void scopedHandlerRunsOnItsLooper() {
        // A HandlerThread supplies a looper on another thread. Idling that looper runs the posted
        // task, which records Looper.myLooper() to show where it ran.
        HandlerThread thread = new HandlerThread("scoped");
        thread.start();
        List<Looper> ranOn = new ArrayList<>();
        new ScopedHandler(thread.getLooper(), 0).post(() -> ranOn.add(Looper.myLooper()));
        shadowOf(thread.getLooper()).idle();
        assertEquals(Arrays.asList(thread.getLooper()), ranOn);
        thread.quit();
    }
}
