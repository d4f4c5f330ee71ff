/*
 * A source of uniform ints in [0, until).
 */
package unnamed;

public interface RandomSource {
    int nextInt(int until);
}
