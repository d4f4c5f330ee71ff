/*
 * Wraps one microsecond timestamp as a value, with equals and hashCode depending on timestampUs
 * alone, so equal timestamps are interchangeable as map keys. Loading the class runs a static
 * block that builds an instance from a fresh TimeValueBuilder and calls MediaUtil.keyOf for 0
 * through 7.
 */
package unnamed;

public class TimeValue {
    public final long timestampUs;

    static {
        new TimeValue(new TimeValueBuilder());
        MediaUtil.keyOf(0);
        MediaUtil.keyOf(1);
        MediaUtil.keyOf(2);
        MediaUtil.keyOf(3);
        MediaUtil.keyOf(4);
        MediaUtil.keyOf(5);
        MediaUtil.keyOf(6);
        MediaUtil.keyOf(7);
    }

    public TimeValue(TimeValueBuilder builder) {
        this.timestampUs = builder.timestampUs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof TimeValue
                && this.timestampUs == ((TimeValue) obj).timestampUs;
    }

    public final int hashCode() {
        long j = this.timestampUs;
        // XOR of the high and low 32-bit halves folds the long into an int, the same fold
        // Long.hashCode uses, before scaling by a fixed factor.
        return ((int) (j ^ (j >>> 32))) * 923521;
    }

}
