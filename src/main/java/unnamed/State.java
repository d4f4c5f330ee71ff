/*
 * A state held by StateHolder.
 */
package unnamed;

public interface State {
}
