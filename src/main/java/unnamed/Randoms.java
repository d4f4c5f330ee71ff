/*
 * The unseeded default random source.
 */
package unnamed;

import java.util.Random;

public final class Randoms {
    public static final RandomSource DEFAULT = new Random()::nextInt;
}
