/*
 * Mutable holder for a width, a height and a float scale.
 */
package unnamed;

public final class SizeInfo {
    public int width;
    public int height;
    public float scale;
}
