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
    private final MainActivity activity;
    private final Uri uri;
    private final File source;
    private final MethodResult callback;

    public BackupSaveTask(MainActivity activity, Uri uri, File source, MethodResult callback) {
        this.activity = activity;
        this.uri = uri;
        this.source = source;
        this.callback = callback;
    }

    @Override
    public void run() {
        try (InputStream input = new FileInputStream(source);
             OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt")) {
            MathUtils.copyTo(input, output);
        } catch (Exception e) {
            activity.runOnUiThread(() -> callback.error("backup", e.getMessage(), null));
            return;
        }
        activity.runOnUiThread(() -> callback.success(Boolean.TRUE));
    }
}
