/*
 * Receives window layouts.
 */
package unnamed;

public interface LayoutConsumer {
    void accept(LayoutInfo info);
}
