/*
 * An index range first..last, as MainActivity walks its receipt rows.
 */
package unnamed;

public final class IndexRange extends IndexProgression {
    public IndexRange(int first, int last, int step) {
        super(first, last, step);
    }
}
