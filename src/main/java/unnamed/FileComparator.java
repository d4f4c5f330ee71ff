/*
 * Orders files newest first (by last-modified time), so dropping the first few keeps the newest.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

public final class FileComparator implements Comparator<File> {

    public FileComparator(int mode) {
    }

    @Override
    public int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
