/*
 * Looks up TrackedObject's public no-argument getId getter, or gives null when there is none.
 */
package unnamed;

import java.util.function.Supplier;

public final class IdGetterLookup implements Supplier<Object> {

    public IdGetterLookup(int mode) {
    }

    @Override
    public Object get() {
        try {
            return TrackedObject.class.getMethod("getId");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
