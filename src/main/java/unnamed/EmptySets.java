/*
 * The shared immutable empty string set.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class EmptySets {
    public static final Set<String> EMPTY = Collections.emptySet();
}
