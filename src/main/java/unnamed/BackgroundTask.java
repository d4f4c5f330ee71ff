/*
 * Two jobs of MainActivity's worker threads. With an image path it is compressImage: the image is
 * scaled to maxDim into a JPEG in the cache dir and answered with its path. With a recorder it is
 * the recording loop: 16-bit PCM is read while its session is current and appended to
 * audioChunks under audioLock, and on exit the recorder is released if this task wins the flag.
 */
package unnamed;

import android.media.AudioRecord;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import top.dorridor.mhat.MainActivity;

public final class BackgroundTask implements Runnable {
    private final MainActivity activity;
    private String imagePath;
    private int maxDim;
    private MethodResult result;
    private int session;
    private AudioRecord record;
    private AtomicBoolean released;

    public BackgroundTask(String imagePath, MainActivity activity, int maxDim, MethodResult result) {
        this.imagePath = imagePath;
        this.activity = activity;
        this.maxDim = maxDim;
        this.result = result;
    }

    public BackgroundTask(MainActivity activity, int session, AudioRecord record, AtomicBoolean released) {
        this.activity = activity;
        this.session = session;
        this.record = record;
        this.released = released;
    }

    @Override
    public void run() {
        if (record != null) {
            recordAudio();
            return;
        }
        File output = new File(activity.getCacheDir(), "mhat-compressed-" + System.currentTimeMillis() + ".jpg");
        boolean saved = MainActivity.decodeScaleAndSave(activity, new File(imagePath), output, maxDim);
        activity.runOnUiThread(() -> {
            if (saved) {
                result.success(output.getAbsolutePath());
            } else {
                result.error("picker", "Cannot decode photo", null);
            }
        });
    }

    private void recordAudio() {
        short[] buffer = new short[1600];
        try {
            while (activity.recording && activity.sessionId == session) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break;
                }
                synchronized (activity.audioLock) {
                    if (read > 0 && activity.sessionId == session) {
                        activity.audioChunks.add(Arrays.copyOf(buffer, read));
                    }
                }
            }
        } finally {
            if (released.compareAndSet(false, true)) {
                record.release();
            }
        }
    }
}
