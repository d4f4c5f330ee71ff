/*
 * A source of window layouts.
 */
package unnamed;

public interface Backend {
}
