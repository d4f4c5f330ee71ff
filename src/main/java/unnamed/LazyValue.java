/*
 * A value computed by its initializer on first use and kept from then on.
 */
package unnamed;

import java.util.function.Supplier;

public final class LazyValue {
    public Supplier<?> initializer;
    public Object value;

    public LazyValue(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    public synchronized Object getValue() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
