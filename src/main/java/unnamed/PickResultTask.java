/*
 * Finishes a picked document on a worker thread. Mode 0 copies a picked backup (at most 30 MiB)
 * into the cache dir; mode 1 turns a picked warranty photo into a JPEG under files/warranty; mode
 * 2 does the same for the profile photo file. Each answers the new path.
 */
package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;

import top.dorridor.mhat.MainActivity;

public final class PickResultTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final MethodResult callback;
    public final int mode;

    public PickResultTask(MainActivity activity, Uri uri, MethodResult callback, int mode) {
        this.activity = activity;
        this.uri = uri;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            long now = System.currentTimeMillis();
            File file;
            if (mode == 0) {
                MainActivity.deleteOldFiles(activity.getCacheDir(), "mhat-backup-", 2);
                file = new File(activity.getCacheDir(), "mhat-backup-" + now);
                InputStream input = activity.getContentResolver().openInputStream(uri);
                if (input == null) {
                    throw new Exception("Cannot read backup");
                }
                try {
                    MainActivity.copyStreamLimited(input, file, 31457280L);
                } catch (Throwable e) {
                    Closeables.closeFinally(input, e);
                    throw e;
                }
                Closeables.closeFinally(input, null);
            } else if (mode == 1) {
                file = new File(new File(activity.getFilesDir(), "warranty"), "warranty_" + now + ".jpg");
                activity.copyPickedImage(uri, file, 1600);
            } else {
                file = new File(activity.getFilesDir(), "profile_photo.jpg");
                activity.copyPickedImage(uri, file, 512);
            }
            activity.runOnUiThread(new UiRunnable(callback, null, file.getAbsolutePath()));
        } catch (Exception e) {
            activity.runOnUiThread(new UiRunnable(callback, mode == 0 ? "backup" : "picker", e.getMessage()));
        }
    }
}
