/*
 * Scales the camera's warranty photo in place to a 1600 px JPEG and answers its path, or deletes
 * it and answers null when it cannot be decoded.
 */
package unnamed;

import java.io.File;

import top.dorridor.mhat.MainActivity;

public final class WarrantyCameraTask implements Runnable {
    public final File photo;
    public final MainActivity activity;
    public final MethodResult callback;

    public WarrantyCameraTask(File photo, MainActivity activity, MethodResult callback) {
        this.photo = photo;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean saved = MainActivity.decodeScaleAndSave(activity, photo, photo, 1600);
        if (!saved) {
            photo.delete();
        }
        activity.runOnUiThread(new UiRunnable(callback, null, saved ? photo.getAbsolutePath() : null));
    }
}
