/*
 * Accepts the rendered receipts, named mhat-receipt-<millis>.png.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

public final class ReceiptFileFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        // Both tests are case-sensitive, and only the name is checked, never whether it is a file.
        return name.startsWith("mhat-receipt-") && name.endsWith(".png");
    }
}
