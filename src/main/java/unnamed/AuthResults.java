/*
 * Snapshot of the authenticate requests that one prompt outcome answers.
 */
package unnamed;

import java.util.List;

public final class AuthResults {
    public List pending;
}
