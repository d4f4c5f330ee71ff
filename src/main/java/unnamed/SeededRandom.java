/*
 * The XorWow generator (Marsaglia's xorshift with a Weyl sequence) over five state words and an
 * increment that the caller seeds, so one seed always gives the same numbers.
 */
package unnamed;

public final class SeededRandom {
    public int state0;
    public int state1;
    public int state2;
    public int state3;
    public int state4;
    public int increment;

    public int nextInt() {
        int t = state0 ^ (state0 >>> 2);
        state0 = state1;
        state1 = state2;
        state2 = state3;
        int v0 = state4;
        state3 = v0;
        t = (t ^ (t << 1)) ^ v0 ^ (v0 << 4);
        state4 = t;
        increment += 362437;
        return t + increment;
    }

    /** Uniform in [0, until): the top bits for a power of two, else rejection of the biased tail. */
    public int nextIntBelow(int until) {
        if (until <= 0) {
            throw new IllegalArgumentException("bound must be positive");
        }
        if ((until & -until) == until) {
            return (int) ((nextInt() & 0xFFFFFFFFL) >>> (Integer.numberOfLeadingZeros(until) + 1));
        }
        int bits;
        int value;
        do {
            bits = nextInt() >>> 1;
            value = bits % until;
        } while (bits - value + (until - 1) < 0);
        return value;
    }
}
