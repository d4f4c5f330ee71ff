/*
 * The fields a TimeValue is built from; the timestamp is 0 until set.
 */
package unnamed;

public final class TimeValueBuilder {
    public long timestampUs;
}
