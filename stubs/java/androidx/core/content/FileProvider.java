/*
 * Stand-in for androidx.core's FileProvider (androidx is not served here). A file under the app's
 * files or cache dir is named content://<authority>/files/<path> or .../cache/<path>, and the
 * provider opens that file in the mode asked for, so an app granted the URI can read (or, for the
 * camera, write) it.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            String[] roots = {"files", "cache"};
            File[] dirs = {context.getFilesDir(), context.getCacheDir()};
            for (int i = 0; i < dirs.length; i++) {
                String dir = dirs[i].getCanonicalPath() + "/";
                if (path.startsWith(dir)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(roots[i]).appendEncodedPath(Uri.encode(path.substring(dir.length()), "/")).build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String root = uri.getPathSegments().get(0);
        File dir = "files".equals(root) ? getContext().getFilesDir() : getContext().getCacheDir();
        File file = new File(dir, uri.getPath().substring(root.length() + 2));
        try {
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + "/")) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives null, unlike androidx's FileProvider, which returns a cursor with the file's
        // display name and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the androidx class derives a MIME type from the file extension.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 0 without deleting; the androidx class deletes the file.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
