/*
 * Accepts file names that start with the given prefix.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

public final class NameFilter implements FilenameFilter {
    public final String prefix;

    public NameFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
