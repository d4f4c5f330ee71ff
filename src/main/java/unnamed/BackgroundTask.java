/*
 * Three jobs of MainActivity's worker threads. With an image path it is compressImage: the image is
 * scaled to maxDim into a JPEG in the cache dir and answered with its path. With a recorder it is
 * the recording loop: 16-bit PCM is read while its session is current and appended to
 * audioChunks under audioLock, and on exit the recorder is released if this task wins the flag.
 * With recorded chunks it joins their samples to -1..1 and answers the model's tokens.
 */
package unnamed;

import android.media.AudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import top.dorridor.mhat.MainActivity;

public final class BackgroundTask implements Runnable {
    public final MainActivity activity;
    public String imagePath;
    public int maxDim;
    public MethodResult result;
    public int session;
    public AudioRecord record;
    public AtomicBoolean released;
    public ArrayList chunks;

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

    public BackgroundTask(MainActivity activity, ArrayList chunks, MethodResult result) {
        this.activity = activity;
        this.chunks = chunks;
        this.result = result;
    }

    @Override
    public void run() {
        if (record != null) {
            recordAudio();
            return;
        }
        if (chunks != null) {
            try {
                int count = 0;
                for (Object chunk : chunks) {
                    count += ((short[]) chunk).length;
                }
                float[] samples = new float[count];
                int index = 0;
                for (Object chunk : chunks) {
                    for (short sample : (short[]) chunk) {
                        samples[index++] = sample / 32768.0F;
                    }
                }
                activity.runOnUiThread(new UiRunnable(result, null, activity.runAsrModel(samples)));
            } catch (Throwable e) {
                activity.runOnUiThread(new UiRunnable(result, "recorder", e.getMessage()));
            }
            return;
        }
        File output = new File(activity.getCacheDir(), "mhat-compressed-" + System.currentTimeMillis() + ".jpg");
        if (MainActivity.decodeScaleAndSave(activity, new File(imagePath), output, maxDim)) {
            activity.runOnUiThread(new UiRunnable(result, null, output.getAbsolutePath()));
        } else {
            activity.runOnUiThread(new UiRunnable(result, "picker", "Cannot decode photo"));
        }
    }

    public void recordAudio() {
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
