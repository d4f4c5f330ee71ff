/*
 * A small map kept as parallel key and value arrays in insertion order, addressed by position.
 */
package unnamed;

import java.util.Arrays;

public final class IndexedMap {
    public int size;
    public Object[] keys = new Object[4];
    public Object[] values = new Object[4];

    public Object keyAt(int index) {
        return keys[index];
    }

    public Object valueAt(int index) {
        return values[index];
    }

    /** Replaces the value at index and returns the old one. */
    public Object setAt(int index, Object value) {
        Object old = values[index];
        values[index] = value;
        return old;
    }

    /** Removes the entry at index; the later entries move down by one. */
    public Object removeAt(int index) {
        Object old = values[index];
        System.arraycopy(keys, index + 1, keys, index, size - index - 1);
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        keys[size] = null;
        values[size] = null;
        return old;
    }

    /** Sets the value of key, adding the key at the end when it is new; returns the old value. */
    public Object put(Object key, Object value) {
        for (int i = 0; i < size; i++) {
            if (LanguageUtils.isEqual(keys[i], key)) {
                return setAt(i, value);
            }
        }
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        keys[size] = key;
        values[size] = value;
        size++;
        return null;
    }
}
