/*
 * Operating modes; DEFAULT unless one is chosen.
 */
package unnamed;

public enum Mode {
    DEFAULT
}
