/*
 * Display features of a layout; empty is the layout with none.
 */
package unnamed;

public final class LayoutDefaults {
    public static final LayoutDefaults empty = new LayoutDefaults();
}
