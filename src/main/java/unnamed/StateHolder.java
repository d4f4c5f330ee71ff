/*
 * Mutable holder for a single State reference, null until assigned.
 */
package unnamed;

public final class StateHolder {
    public State state;
}
