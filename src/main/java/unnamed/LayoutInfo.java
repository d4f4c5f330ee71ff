/*
 * A window layout and its display features.
 */
package unnamed;

public final class LayoutInfo {
    public final LayoutDefaults features;

    public LayoutInfo(LayoutDefaults features) {
        this.features = features;
    }
}
