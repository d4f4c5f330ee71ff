/*
 * Crops the shop logo to a square: zoom 1 takes the whole shorter side, zoom 3 a third of it, and
 * the offsets (-1..1) move the square from one edge to the other. The 512 px PNG goes under the
 * files dir and is answered with its path.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import top.dorridor.mhat.MainActivity;

public final class CropLogoTask implements Runnable {
    public final String path;
    public final float zoom;
    public final float offsetX;
    public final float offsetY;
    public final MainActivity activity;
    public final MethodResult result;

    public CropLogoTask(String path, float zoom, float offsetX, float offsetY, MainActivity activity, MethodResult result) {
        this.path = path;
        this.zoom = zoom;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            Bitmap source = MainActivity.loadLogoBitmap(path);
            if (source == null) {
                throw new Exception("Cannot decode photo");
            }
            int width = source.getWidth();
            int height = source.getHeight();
            int side = Math.max(1, (int) (Math.min(width, height) / zoom));
            int left = (int) ((width - side) / 2.0F * (1.0F + offsetX));
            int top = (int) ((height - side) / 2.0F * (1.0F + offsetY));
            Bitmap square = Bitmap.createScaledBitmap(Bitmap.createBitmap(source, left, top, side, side), 512, 512, true);
            File file = new File(activity.getFilesDir(), "shop_logo_" + System.currentTimeMillis() + ".png");
            FileOutputStream stream = new FileOutputStream(file);
            try {
                square.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (Throwable e) {
                Closeables.closeFinally(stream, e);
                throw e;
            }
            Closeables.closeFinally(stream, null);
            activity.runOnUiThread(new UiRunnable(result, null, file.getAbsolutePath()));
        } catch (Exception e) {
            activity.runOnUiThread(new UiRunnable(result, "picker", e.getMessage()));
        }
    }
}
