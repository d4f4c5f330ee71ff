/*
 * Exposes Mode.DEFAULT as a constant that implementers inherit.
 */
package unnamed;

public interface Defaults {
    public static final Mode DEFAULT = Mode.DEFAULT;
}
