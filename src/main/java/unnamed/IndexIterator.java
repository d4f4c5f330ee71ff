/*
 * Walks an IndexProgression; nextInt gives the value without boxing.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class IndexIterator implements Iterator<Integer> {
    public final int last;
    public final int step;
    public int next;

    public IndexIterator(int first, int last, int step) {
        this.next = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public boolean hasNext() {
        return next <= last;
    }

    public int nextInt() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int value = next;
        next += step;
        return value;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
