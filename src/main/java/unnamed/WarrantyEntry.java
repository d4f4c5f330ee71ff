/*
 * A warranty with its expiry at 09:00 on the expiry day.
 */
package unnamed;

import java.util.Calendar;

public final class WarrantyEntry {
    public final String id;
    public final String name;
    public final Calendar expiry;

    public WarrantyEntry(String id, String name, Calendar expiry) {
        this.id = id;
        this.name = name;
        this.expiry = expiry;
    }
}
