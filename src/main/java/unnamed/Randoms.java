/*
 * The unseeded default random source.
 */
package unnamed;

import java.util.Random;

public final class Randoms extends Random implements RandomSource {
    public static final RandomSource DEFAULT = new Randoms();
}
