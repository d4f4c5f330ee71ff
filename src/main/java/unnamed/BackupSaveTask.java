/*
 * Copies the prepared backup file to the document the user chose (request 46) and answers TRUE,
 * or a "backup" error when the copy fails.
 */
package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import top.dorridor.mhat.MainActivity;

public final class BackupSaveTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final File source;
    public final MethodResult callback;

    public BackupSaveTask(MainActivity activity, Uri uri, File source, MethodResult callback) {
        this.activity = activity;
        this.uri = uri;
        this.source = source;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            InputStream input = new FileInputStream(source);
            try {
                OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt");
                try {
                    MathUtils.copyTo(input, output);
                } catch (Throwable e) {
                    Closeables.closeFinally(output, e);
                    throw e;
                }
                Closeables.closeFinally(output, null);
            } catch (Throwable e) {
                Closeables.closeFinally(input, e);
                throw e;
            }
            Closeables.closeFinally(input, null);
        } catch (Exception e) {
            activity.runOnUiThread(new UiRunnable(callback, "backup", e.getMessage()));
            return;
        }
        activity.runOnUiThread(new UiRunnable(callback, null, Boolean.TRUE));
    }
}
